package com.lanrolin.asig.main;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ProtocolManagerTest {

	static String request(String accessCode, String functionCode, String paramDoc) {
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

	@Test
	public void badRequestsGiveTheirCodes() {
		assertTrue(ProtocolManager.call(request("nosuch", "AnyFunction1", "")).contains("<returnCode>-101</returnCode>"));
		assertTrue(ProtocolManager.call(request("sample", null, "")).contains("<returnCode>-102</returnCode>"));
		assertTrue(ProtocolManager.call("not xml").contains("<returnCode>-100</returnCode>"));
	}
}
