/*
 * Exercises ProtocolManager.call with requests built by request, which omits accessCode or
 * functionCode when either is null. call and request are also used by other test classes. The
 * tests cover the sample access, the config's parameter rename and function list, function map
 * names, error codes, per-call state of an operation object, and lookups during concurrent config
 * reloads.
 */
package com.lanrolin.asig.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;

public class ProtocolManagerTest {

	static String request(String accessCode, String functionCode, String paramDoc) {
		// paramDoc is inserted raw, so callers pass element markup rather than escaped text.
		return "<root>" + (accessCode == null ? "" : "<accessCode>" + accessCode + "</accessCode>")
				+ (functionCode == null ? "" : "<functionCode>" + functionCode + "</functionCode>")
				+ "<paramDoc>" + paramDoc + "</paramDoc></root>";
	}

	public static String call(String accessCode, String functionCode, String paramDoc) {
		return ProtocolManager.call(request(accessCode, functionCode, paramDoc));
	}

	@Test
	public void sampleCallReturnsOptResult() {
		String reply = ProtocolManager.call(request("sample", "AnyFunction1", "<text>hi</text>"));
		assertTrue(reply, reply.contains("<returnCode>0</returnCode>"));
		assertTrue(reply, reply.contains("<optResult>1</optResult>"));
	}

	@Test
	public void configFileRenamesParameterAndExpandsFunctionList() {
		// AnyFunction1 reads StringBufferParameter from the key "text" only through the rename.
		String reply = ProtocolManager.call(request("sample", "AnyFunction1", "<StringBufferParameter>hi</StringBufferParameter>"));
		assertTrue(reply, reply.contains("<returnCode>-107</returnCode>"));
		// AnyFunctionAll runs AnyFunction1, AnyFunction2 and AnyFunctionN; an unknown name in the
		// list would make the call -102.
		reply = ProtocolManager.call(request("sample", "AnyFunctionAll",
				"<StringBufferParameter>hi</StringBufferParameter><IntParameter>5</IntParameter><CharParameter>x</CharParameter>"));
		assertTrue(reply, reply.contains("<returnCode>0</returnCode>"));
		reply = ProtocolManager.call(request("sample", "AnyFunction3", "<text>hi</text>"));
		assertTrue(reply, reply.contains("<returnCode>-102</returnCode>"));
	}

	@Test
	public void functionMapNameSelectsAccessAndFunction() {
		String reply = ProtocolManager.call(request(null, "sampleFunction", "<text>hi</text>"));
		assertTrue(reply, reply.contains("<returnCode>0</returnCode>"));
		assertTrue(reply, reply.contains("<optResult>1</optResult>"));
	}

	/**
	 * Builds a message map as an operation receives it: functionCode as a StringBuffer and,
	 * optionally, a paramDoc map.
	 */
	private static Map msg(Map paramDoc) {
		Map msg = new HashMap();
		msg.put("functionCode", new StringBuffer("callFunFor1StringParam"));
		if (paramDoc != null)
			msg.put("paramDoc", paramDoc);
		return msg;
	}

	@Test
	public void anOperationKeepsNothingOfItsEarlierCalls() {
		BaseOperation op = ProtocolManager.getInstance().getOperationClass("wsLocal");
		// Without a paramDoc, the wsLocal operation returns -105.
		assertEquals(-105, op.call(msg(null)));
		Map noFunction = new HashMap();
		noFunction.put("asigAccessCode", "main");
		// The first call names an access but no function, so it leaves an error message in its own
		// map.
		Map first = msg(noFunction);
		op.call(first);
		assertNotNull(first.get("errorMessage"));
		Map query = new HashMap();
		query.put("function", "executeQuery");
		query.put("StringParameter1", "select ID from ASIG_DEMO where ID = 1");
		Map second = msg(query);
		// A second call on the same operation object succeeds with no error, showing that nothing
		// from the first call carried over.
		assertEquals(0, op.call(second));
		assertNull(second.get("errorMessage"));
		// The call does not change the caller's paramDoc map.
		assertEquals("main", noFunction.get("asigAccessCode"));
		// The first map's resultDoc holds the code -105 under the key retunCode.
		assertEquals("-105", ((Map) first.get("resultDoc")).get("retunCode"));
	}

	@Test
	public void operationsAreFoundWhileTheConfigReloads() throws Exception {
		final AtomicBoolean stop = new AtomicBoolean();
		// Reloads the config in a tight loop while the main thread does 2000 lookups, each of
		// which must return an operation.
		Thread reloader = new Thread() {
			public void run() {
				while (!stop.get())
					ProtocolManager.getInstance().reLoadCfg();
			}
		};
		reloader.start();
		try {
			for (int i = 0; i < 2000; i++)
				assertNotNull(ProtocolManager.getInstance().getOperationClass("sample"));
		} finally {
			stop.set(true);
			// join waits for the reloader to stop, so it does not keep reloading during later
			// tests.
			reloader.join();
		}
	}

	@Test
	public void badRequestsGiveTheirCodes() {
		// The expected codes are -101 for an unknown access, -102 for a missing function and -100
		// for text that is not XML.
		assertTrue(ProtocolManager.call(request("nosuch", "AnyFunction1", "")).contains("<returnCode>-101</returnCode>"));
		assertTrue(ProtocolManager.call(request("sample", null, "")).contains("<returnCode>-102</returnCode>"));
		assertTrue(ProtocolManager.call("not xml").contains("<returnCode>-100</returnCode>"));
	}
}
