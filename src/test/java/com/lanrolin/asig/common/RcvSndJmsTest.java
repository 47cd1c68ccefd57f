package com.lanrolin.asig.common;

import static org.junit.Assert.assertEquals;

import java.util.Properties;

import org.junit.Test;

/**
 * A queue on an embedded ActiveMQ broker, reached through ActiveMQ's JNDI factory.
 */
public class RcvSndJmsTest {

	@Test
	public void textSentOnAQueueIsReceived() {
		Properties prop = new Properties();
		prop.setProperty("java.naming.factory.initial", "org.apache.activemq.jndi.ActiveMQInitialContextFactory");
		prop.setProperty("java.naming.provider.url", "vm://asig?broker.persistent=false&broker.useJmx=false");
		prop.setProperty("queue.asigQueue", "asig.test");
		RcvSndJms jms = new RcvSndJms(prop);
		jms.openQueue("QueueConnectionFactory", "asigQueue");
		jms.sendJms("消息 1");
		assertEquals("消息 1", jms.RcvJms());
		jms.close();
	}
}
