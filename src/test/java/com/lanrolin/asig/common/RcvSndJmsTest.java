/*
 * Each test builds a fresh RcvSndJms from the same JNDI properties; openQueue and sendJms report 0
 * for success and -1 for failure.
 */
package com.lanrolin.asig.common;

import static org.junit.Assert.assertEquals;

import java.util.Properties;

import org.junit.Test;

/**
 * A queue on an embedded ActiveMQ broker, reached through ActiveMQ's JNDI factory.
 */
public class RcvSndJmsTest {

	private static Properties prop() {
		Properties prop = new Properties();
		prop.setProperty("java.naming.factory.initial", "org.apache.activemq.jndi.ActiveMQInitialContextFactory");
		// The broker is in-VM and non-persistent, so queue contents do not outlive the JVM.
		prop.setProperty("java.naming.provider.url", "vm://asig?broker.persistent=false&broker.useJmx=false");
		// The JNDI name asigQueue maps to the physical queue asig.test. noSuchQueue has no such
		// entry, so opening it returns -1 and the later send also fails.
		prop.setProperty("queue.asigQueue", "asig.test");
		return prop;
	}

	@Test
	public void textSentOnAQueueIsReceived() {
		RcvSndJms jms = new RcvSndJms(prop());
		assertEquals(0, jms.openQueue("QueueConnectionFactory", "asigQueue"));
		assertEquals(0, jms.sendJms("消息 1"));
		assertEquals("消息 1", jms.RcvJms());
		jms.close();
	}

	@Test
	public void aQueueThatCannotBeOpenedAndASendOnItAreReported() {
		RcvSndJms jms = new RcvSndJms(prop());
		assertEquals(-1, jms.openQueue("QueueConnectionFactory", "noSuchQueue"));
		assertEquals(-1, jms.sendJms("消息 2"));
		jms.close();
	}
}
