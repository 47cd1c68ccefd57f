/*
 * Calls SOAP operations through one shared Axis Call that carries a WS-Security UsernameToken
 * header built from the stored credentials. A constructor or initiate stores the credentials, and
 * optionally a timeout or service and port names. It then creates the Service and runs initCall,
 * which builds that header and the Call. Each call method reuses the Call: it clears the
 * parameters, sets the operation name and types, and invokes. Failures come back as XML-tagged
 * text rather than exceptions. When service and port names are set, CallFunction goes through
 * WebDynamicInvokerOld by service, port and operation instead.
 */
package com.lanrolin.asig.soap;

import com.lanrolin.asig.common.CommonFun;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.xml.namespace.QName;
import javax.xml.rpc.ParameterMode;
import javax.xml.rpc.ServiceException;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import org.apache.axis.client.Call;
import org.apache.axis.client.Service;
import org.apache.axis.encoding.XMLType;
import org.apache.axis.message.SOAPHeaderElement;
import org.apache.axis.soap.MessageFactoryImpl;
import org.apache.axis.wsdl.symbolTable.Parameters;

/**
* 
* An implement of the interface IWebServiceClient .
* 
* 依赖于Apache Axis —— javax.xml.rpc包.
* 
* @see             			javax.xml.rpc
*/

public class WebServiceClient implements IWebServiceClient
{
	/**
	 * Endpoint URL. initCall replaces it only with a usable argument, so a later initiate with an
	 * empty URL keeps the earlier address.
	 */
	protected String webService_address;
	private String username = "";
	private String password = "";
	private Service service = null;
	private Call call = null;
	/**
	 * Timeout in seconds. At 0, initCall leaves the Call's own timeout in place.
	 */
	private int timeout = 0;
	/**
	 * When both this and portName are non-empty, CallFunction takes the WebDynamicInvokerOld path
	 * instead of the shared Call.
	 */
	private String serviceName;
	private String portName;
	
	/**
	 * 
	 * @param aUrl 		Web Service URL 	
	 * @param aUsername 	Login user name.
	 * @param aPassword	Login password.
	 */
	public WebServiceClient(String aUrl, String aUsername, String aPassword) 
	{
		// Credentials are stored first because initCall writes them into the security header.
		setCredentials(aUsername, aPassword);
		
		service = new Service();
		
		initCall(aUrl);
	}
	
	public WebServiceClient(String aUrl, String aUsername, String aPassword, String serviceName, String portName) 
	{
		setCredentials(aUsername, aPassword);
		
		this.serviceName= serviceName;
		this.portName= portName;
		
		service = new Service();
		
		initCall(aUrl);
	}

	public WebServiceClient(String aUrl, String aUsername, String aPassword, int aTimeOutSec) 
	{
		// The timeout is stored before initCall, which reads it when it configures the Call.
		timeout = aTimeOutSec;
		setCredentials(aUsername, aPassword);
		
		service = new Service();
		
		initCall(aUrl);
	}

	/**
	 * Leaves service and call null, so one of the initiate methods has to run before any call
	 * method, since they all use call directly.
	 */
	public WebServiceClient() 
	{
	}
	
	/**
	 * Returns 0 even when initCall has only printed an error. Fields not set here, such as timeout
	 * and the service and port names, keep any earlier values.
	 */
	@Override
	public int initiate(String aUrl, String aUsername, String aPassword) 
	{
		setCredentials(aUsername, aPassword);
		
		service = new Service();
		
		initCall(aUrl);
		
		return 0;
	}
	
	@Override
	public int initiate(String aUrl, String aUsername, String aPassword, String serviceName, String portName) 
	{
		setCredentials(aUsername, aPassword);
		
		this.serviceName= serviceName;
		this.portName= portName;
		
		service = new Service();
		
		initCall(aUrl);
		
		return 0;
	}

	@Override
	public int initiate(String aUrl, String aUsername, String aPassword, int aTimeOutSec) 
	{
		timeout = aTimeOutSec;
		
		setCredentials(aUsername, aPassword);
		
		service = new Service();
		
		initCall(aUrl);
		
		return 0;
	}
	
	/**
	 * Replaces both values when either is null: for example ("joe", null) gives "anonymity" and
	 * "credentials", not "joe".
	 */
	private void setCredentials(String aUsername, String aPassword) 
	{
		if (aUsername == null || aPassword == null) 
		{
			username = "anonymity";
			password = "credentials";
		} 
		else 
		{
			username = aUsername;
			password = aPassword;
		}
	}

	// Escapes markup characters so credentials cannot alter the header XML.
	private static String escapeXml(String text)
	{
		// The ampersand is replaced first; otherwise the ampersands inside "&lt;" and "&gt;" would
		// be escaped again.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/**
	 * 初始化Web Service参数，务必要做相应调整来适应Web Service
	 * 但是大部分情况下，应该也基本如此.
	 */
	private void initCall(String aUrl) 
	{
		// A null, empty or literal "null" URL keeps the previous address. On a fresh instance that
		// address is null, so new URL below throws and the exception is only printed.
		if (aUrl != null && !aUrl.equals("") && !aUrl.equals("null"))
			webService_address = aUrl;

		// The envelope exists only to be parsed into a SOAPMessage, so that its wsse:Security
		// element can be taken out as a ready-made SOAPHeaderElement.
		final String xml = 
			"<SOAP-ENV:Envelope                                                                           \r\n" +
			"  xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\"                               \r\n" +
			"  xmlns:xsi=\"http://www.w3.org/1999/XMLSchema-instance\"                                    \r\n" +
			"  xmlns:xsd=\"http://www.w3.org/1999/XMLSchema\">                                            \r\n" +
			"\t<SOAP-ENV:Header>                                                                         \r\n" +
			"\t\t<wsse:Security\txmlns:wsse=\"http://schemas.xmlsoap.org/ws/2003/06/secext\">          \r\n" +
			"\t\t\t<wsse:UsernameToken xmlns:wsu=\"http://schemas.xmlsoap.org/ws/2003/06/utility\"   \r\n" +
			"\t\t\t\t\t\t\t\twsu:Id=\"usernametoken_1333053009993038516\">                 \r\n" +
			"\t\t\t\t<wsse:Username>" + escapeXml(username) + "</wsse:Username>                               \r\n" +
			"\t\t\t\t<wsse:Password>" + escapeXml(password) + "</wsse:Password>                               \r\n" +
			"\t\t\t</wsse:UsernameToken>                                                             \r\n" +
			"\t\t</wsse:Security>                                                                      \r\n" +
			"\t</SOAP-ENV:Header>                                                                        \r\n" +
			"</SOAP-ENV:Envelope>";
		
		//Attach Security Header Block 	
		MimeHeaders headers = new MimeHeaders();
		// The same credentials are also set as MIME headers on the parsed message.
		headers.setHeader("Username",username);
		headers.setHeader("Password",password);
		SOAPMessage msg = null;
		try 
		{
			// getBytes uses the platform default charset. A parse failure returns before a Call is
			// created, so call keeps its prior value, which is null on first use.
			msg = new MessageFactoryImpl().createMessage(headers, new ByteArrayInputStream(xml.getBytes()));
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
			return;
		} 
		catch (SOAPException e) 
		{
			e.printStackTrace();
			return;
		} 
		catch (Exception e) 
		{
			e.printStackTrace();		
			return;
		}		
		
		SOAPHeaderElement securityInfo = null;
		try 
		{
			Iterator iterator = msg.getSOAPPart().getEnvelope().getHeader().getChildElements();
			// Takes the first child the header iterator yields and casts it. A failed cast or an
			// empty iterator is caught below and returns without building a Call.
			securityInfo = (SOAPHeaderElement) (iterator.next());
		} 
		catch (SOAPException e) 
		{
			e.printStackTrace();
			return;
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			return;
		}
		
		try 
		{
			// Each initCall creates a new Call, so parameters and headers from an earlier setup
			// are dropped.
			call = (Call) service.createCall();
			call.setTargetEndpointAddress(new URL(webService_address));
			//如果Web服务需要身份验证 
			call.setUsername(username);
			call.setPassword(password);
			
			//Attach Security Header Block 	
			call.addHeader(securityInfo);

			// Only a positive timeout is applied; zero or less keeps the Call's default. The
			// timeout is in seconds, the Call's in milliseconds.
			if (timeout > 0)
				call.setTimeout(new Integer(timeout * 1000));
		} 
		catch (ServiceException e) 
		{
			e.printStackTrace();
		} 
		catch (MalformedURLException e) 
		{
			e.printStackTrace();
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}

	@Override
	public String callFunFor1StringParam(String aFunName, String aParam) 
	{
		// Each call method shares this Call, so earlier parameters are cleared first; without
		// this, addParameter would append to the previous operation's list.
		call.removeAllParameters();
		Object res = null;
		// Operations are addressed in the fixed namespace "WebService", and the parameter name
		// inputXml must match what the service expects.
		call.setOperationName(new QName("WebService", aFunName));
		call.addParameter("inputXml", XMLType.SOAP_STRING, ParameterMode.IN);
		call.setReturnType(XMLType.SOAP_STRING);

		try 
		{
			// The argument array order must match the addParameter order.
			res = (String) call.invoke(new Object[] { aParam });
		}
		catch (RemoteException e) 
		{
			e.printStackTrace();
			// Errors come back as text in a tag naming the exception kind, with the exception text
			// passed through CommonFun.XMLCharTransfer, so callers inspect the string rather than
			// catch anything.
			return "<WebServiceClientRemoteException>"+ CommonFun.XMLCharTransfer(e.toString())+ "</WebServiceClientRemoteException>";
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			return "<WebServiceClientException>"+ CommonFun.XMLCharTransfer(e.toString())+ "</WebServiceClientException>";
		}
		
		// A null reply from the service is returned as null.
		return (String) res;
	}
	
	@Override
	public String callFunFor2StringParam(String aFunName, String aParam1, String aParam2) 
	{
		// Same flow as callFunFor1StringParam, with parameters strPa1 and strPa2 in that order.
		call.removeAllParameters();

		Object res = null;

		call.setOperationName(new QName("WebService", aFunName));

		call.addParameter("strPa1", XMLType.SOAP_STRING, ParameterMode.IN);
		call.addParameter("strPa2", XMLType.SOAP_STRING, ParameterMode.IN);
		call.setReturnType(XMLType.SOAP_STRING);
		
		try 
		{
			res = (String) call.invoke(new Object[] { aParam1, aParam2 });
		} 
		catch (RemoteException e) 
		{
			e.printStackTrace();
			return "<WebServiceClientRemoteException>"+ CommonFun.XMLCharTransfer(e.toString())+ "</WebServiceClientRemoteException>";
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			return "<WebServiceClientException>"+ CommonFun.XMLCharTransfer(e.toString())+ "</WebServiceClientException>";
		}
		
		return (String) res;
	}
	
	@Override
	public String callFunFor1IntParam(String aFunName, int aParam) 
	{
		call.removeAllParameters();

		Object res = null;

		call.setOperationName(new QName("WebService", aFunName));

		// The int is sent as SOAP_INT and boxed before invoke, while the reply is still read as a
		// string.
		call.addParameter("iPa", XMLType.SOAP_INT, ParameterMode.IN);
		call.setReturnType(XMLType.SOAP_STRING);
		
		try 
		{
			res = (String) call.invoke(new Object[] { new Integer(aParam) });
		} 
		catch (RemoteException e) 
		{
			e.printStackTrace();
			return "<WebServiceClientRemoteException>"+ CommonFun.XMLCharTransfer(e.toString())+ "</WebServiceClientRemoteException>";
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			return "<WebServiceClientException>"+ CommonFun.XMLCharTransfer(e.toString())+ "</WebServiceClientException>";
		}
		
		return (String) res;
	}
	
	@Override
	public String callFunFor1String2IntParam(String aFunName, String strPa1, int iPa1, int iPa2) 
	{
		// Parameters are registered as strPa1, iPa1 and iPa2, and the Object array below follows
		// that same order.
		call.removeAllParameters();
		Object res = null;
		call.setOperationName(new QName("WebService", aFunName));
		
		call.addParameter("strPa1", XMLType.SOAP_STRING, ParameterMode.IN);
		call.addParameter("iPa1", XMLType.SOAP_INT, ParameterMode.IN);
		call.addParameter("iPa2", XMLType.SOAP_INT, ParameterMode.IN);
		
		call.setReturnType(XMLType.SOAP_STRING);
		
		try 
		{
			res = (String) call.invoke(new Object[] { strPa1,new Integer(iPa1), new Integer(iPa2) });
		} 
		catch (RemoteException e) 
		{
			e.printStackTrace();
			return "<WebServiceClientRemoteException>"+ CommonFun.XMLCharTransfer(e.toString())+ "</WebServiceClientRemoteException>";
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			return "<WebServiceClientException>"+ CommonFun.XMLCharTransfer(e.toString())+ "</WebServiceClientException>";
		}
		
		return (String) res;
	}
	
	@Override
	public String callFunFor2String2IntParam(String aFunName, String aParam1, String aParam2, int aParam3, int aParam4) 
	{
		// Two strings then two ints, registered and passed in the same order: strPa1, strPa2,
		// iPa1, iPa2.
		call.removeAllParameters();
		Object res = null;
		call.setOperationName(new QName("WebService", aFunName));
		
		call.addParameter("strPa1", XMLType.SOAP_STRING, ParameterMode.IN);
		call.addParameter("strPa2", XMLType.SOAP_STRING, ParameterMode.IN);
		call.addParameter("iPa1", XMLType.SOAP_INT, ParameterMode.IN);
		call.addParameter("iPa2", XMLType.SOAP_INT, ParameterMode.IN);
		
		call.setReturnType(XMLType.SOAP_STRING);
		
		try 
		{
			res = (String) call.invoke(new Object[] { aParam1, aParam2,new Integer(aParam3), new Integer(aParam4) });
		} 
		catch (RemoteException e) 
		{
			e.printStackTrace();
			return "<WebServiceClientRemoteException>"+ CommonFun.XMLCharTransfer(e.toString())+ "</WebServiceClientRemoteException>";
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			return "<WebServiceClientException>"+ CommonFun.XMLCharTransfer(e.toString())+ "</WebServiceClientException>";
		}
		
		return (String) res;
	}
	
	/**
	 * aParamList 参数为个格式的要求列表(Key部分的Map)<br>
	 *  	Key			   Description  		<br>
	 *      name           参数  名称  	    <br>
	* 		type           参数  类型 		<br>
	* 		value          参数  值  	    <br>
	 * @return 直接调用出错时为1，否则为0
	 */
	@Override
	public int CallFunction(String aFunName, List aParamList,StringBuffer aResultBuf) 
	{		
		// Each list entry must be a Map with name, type and value. TransferSoapParam converts it,
		// so that parameters[i] lines up with the i-th addParameter.
		call.removeAllParameters();
		
		Object[] parameters = new Object[0];
		
		call.setOperationName  ( new QName("WebService", aFunName));
		
		// A null or empty list invokes with an empty argument array.
		if ( aParamList != null && aParamList.size() > 0 )
		{	
			parameters = new Object[aParamList.size()];
		
			for ( int i = 0; i < aParamList.size(); i++ )
			{				
				Map sourParamMap = (Map) aParamList.get(i);
				
				Map destParamMap = new HashMap();
				
				//参数类型转换处理
				TransferSoapParam( sourParamMap,destParamMap );
				
				String name = (String) destParamMap.get("name");
				QName type  = (QName) destParamMap.get("type");
				Object value = destParamMap.get("value");
				call.addParameter( name,type, ParameterMode.IN);
				parameters[i] = value;
			}
		}
		
		// Both names non-empty sends this branch through WebDynamicInvokerOld rather than the
		// Call.
		if ( serviceName != null && portName != null && 
			!serviceName.equals("") && !portName.equals("") )
		{
			WebDynamicInvokerOld invoker = null;
			Map invoke = null;
			Vector param = null;
			Vector vinvoke = new Vector();
			int i;
			try
			{
				invoker = new WebDynamicInvokerOld(webService_address);

				// enumParameters looks up the operation's parameter list by service, port and
				// operation, and its size decides how many values are read from aParamList.
				Parameters parameter = invoker.enumParameters(serviceName, portName, aFunName);
				
				param =  parameter.list;
				int size = param.size();
				
				for(i=0;i<size;i++)
				{
					// The raw "value" entries from aParamList are passed, not the
					// TransferSoapParam conversions. aParamList needs at least as many entries as
					// the operation has parameters; otherwise get(i) throws and the catch below
					// reports it.
					vinvoke.addElement(((Map)aParamList.get(i)).get("value"));
				}

				invoke = invoker.invoke(serviceName, portName, aFunName, vinvoke);
				for (Iterator it = invoke.keySet().iterator();it.hasNext();)
				{
					// Only the first entry the key iterator yields is appended, because the break
					// ends the loop after one; an empty map appends nothing.
					aResultBuf.append(invoke.get(it.next().toString()).toString());
					break;
				}
				return 0;
			}			
			catch(Exception e)
			{
				e.printStackTrace();
				aResultBuf.append("<WebServiceClientRemoteException>"+ CommonFun.XMLCharTransfer(e.toString()));
				// The checks follow creation order, so the hint names the first step that produced
				// nothing: invoker, then parameter list, then result. Errors in this branch still
				// reach the final return 0.
				if (invoker == null)
					aResultBuf.append("[错误原因:可能是URL错误]");
				else if (param == null)
					aResultBuf.append("[错误原因:可能是serviceName或portName或functionName错误]");
				else if (invoke == null)
					aResultBuf.append("[错误原因:可能是远端服务异常]");
				aResultBuf.append("</WebServiceClientRemoteException>");
			}
		}
		else						//Use <code>org.apache.axis.client.Service</code>.
		{
			// In the Call path the reply is always read as a string, whatever the parameter types.
			call.setReturnType(XMLType.SOAP_STRING);
			
			Object res = null;
			
			try
			{
				res = (String) call.invoke(parameters);
			}
			catch (RemoteException e) 
			{
				e.printStackTrace();
				aResultBuf.append("<WebServiceClientRemoteException>"+ CommonFun.XMLCharTransfer(e.toString())+ "</WebServiceClientRemoteException>");
				
				// Returning 1 marks a failed direct call, and the buffer holds the tagged error
				// text.
				return 1;
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
				aResultBuf.append("<WebServiceClientException>"+ CommonFun.XMLCharTransfer(e.toString())+ "</WebServiceClientException>");
				
				return 1;
			}
			
			String result = ((String) res);
			// A null reply appends the text "null", as StringBuffer.append does for a null String.
			aResultBuf.append(result);
		}
		
		return 0;
	}
	
	
	/**
	 * 对产生SOAP参数所提供的跳转定义处理
	 * 对于不同的数据格式，产生的SOAP参数类型也不同，所以此函数重新过滤定义
	 */
	public void TransferSoapParam(Map aSourParamMap,Map aDestParamMap)
	{
		// Copies every source entry, then overrides type with an Axis XML type and, for numbers
		// and booleans, parses value. For example, type "integer" with value "42" gives SOAP_INT
		// and Integer 42. Type names match ignoring case, and unknown types become SOAP_STRING
		// with the value unchanged.
		String strType = (String) aSourParamMap.get("type");
		String strValue = (String) aSourParamMap.get("value");
		
		aDestParamMap.putAll(aSourParamMap);
		// A null type or an unparsable value throws inside this try. The exception is only
		// printed, and the destination keeps what was already written, for example type SOAP_INT
		// with the source string "abc" still as its value.
		try
		{	
			if ( strType.equalsIgnoreCase("String") )
			{
				aDestParamMap.put("type",XMLType.SOAP_STRING);		
				return ;
			}
			if ( strType.equalsIgnoreCase("Integer") )
			{
				aDestParamMap.put("type",XMLType.SOAP_INT);
				aDestParamMap.put("value",new Integer(strValue));
				return ;
			}
			if ( strType.equalsIgnoreCase("Boolean") )
			{
				aDestParamMap.put("type",XMLType.SOAP_BOOLEAN);		
				// new Boolean yields true only for "true" in any letter case; any other text,
				// including null, gives false.
				aDestParamMap.put("value",new Boolean(strValue));
				return ;
			}
			if ( strType.equalsIgnoreCase("Double") )
			{
				aDestParamMap.put("type",XMLType.SOAP_DOUBLE);		
				aDestParamMap.put("value",new Double(strValue));
				return ;
			}
			aDestParamMap.put("type",XMLType.SOAP_STRING);
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
	}
}
