package com.lanrolin.asig.common;

import java.util.Properties;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.TextMessage;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Expected order: construct with JNDI properties, call openQueue, then sendJms/RcvJms, then close.
 */
public class RcvSndJms {

	private Context context = null;
	private QueueConnectionFactory connectionFactory = null;
    private QueueConnection connection = null ;
    private QueueSession session = null ;
    private Queue queue = null;
	private QueueSender sender = null;
	private QueueReceiver receiver = null;

	
	

	/**
	 * Naming failures are only printed. context then stays null, and openQueue later returns -1.
	 */
	public RcvSndJms(Properties prop) {

		try  {

			context = new InitialContext(prop);
			
			 


		} catch (NamingException e)  {
			
			e.printStackTrace();

		} 

		catch (Exception e)  {
			e.printStackTrace();
		} 
		
		return ;
	}

	/**
	 * Returns 0 when the message was sent, -1 when sending failed.
	 */
	public int sendJms(String msg)
	{
		try
		{

			TextMessage txtMessage = session.createTextMessage();
			txtMessage.setText(msg);

			sender.send(txtMessage);

		}
		catch (JMSException e)
		{
			e.printStackTrace();
			return -1 ;
		}
		catch (Exception e) {
			e.printStackTrace();
			return -1 ;
		}

		return 0 ;
	}

	public String RcvJms()
	{
		String msg = null ;
		
		try
		{
			// receive() has no timeout, so this blocks until a message arrives. It returns null on
			// a JMSException or a message that is not text.
			Message amsg = receiver.receive();
			
			msg = ((TextMessage)amsg).getText();
			
		}
		catch (JMSException e)
		{
			e.printStackTrace();
		}
		catch (ClassCastException e)
		{
			e.printStackTrace();
		}
	    
		return msg;
	}

	public int close()
	{
		try
		{

			// The session is closed before its connection; the connection is closed even when that fails.
			try { if (session != null) session.close() ; }
			finally { if (connection != null) connection.close() ; }

		}
		catch (JMSException e)
		{
			e.printStackTrace();

		}	
		catch (Exception e) {
			e.printStackTrace();
		}

		return 0 ;
	}

	public int openQueue(String connectionName,String queueName)
	{
		try
		{

			// Sender and receiver share one queue, so RcvJms can read messages this instance sent.
			// The non-transacted AUTO_ACKNOWLEDGE session acknowledges each message on receipt.
			// Failures are printed, and -1 is returned.
			connectionFactory = (QueueConnectionFactory)context.lookup(connectionName);
			connection = connectionFactory.createQueueConnection() ;            
			connection.start() ;	
   
			session = connection.createQueueSession(false,QueueSession.AUTO_ACKNOWLEDGE);



			queue=(Queue)context.lookup(queueName);
			sender = session.createSender(queue);
			receiver = session.createReceiver(queue);

		}	
		catch (NamingException e)  {
			e.printStackTrace();
			return -1 ;
		} 
		catch (JMSException e)  {
			e.printStackTrace();
			return -1 ;
		} 
		catch (Exception e) {
			e.printStackTrace();
			return -1 ;
		}
		   
		return 0 ;
	}

}
