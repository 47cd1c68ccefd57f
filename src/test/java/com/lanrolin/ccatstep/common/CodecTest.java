/*
 * Round-trips XML with non-ASCII text through RtsGZIP and RtsEncodeDecodeV6914, and checks that
 * damaged input decodes to empty text.
 */
package com.lanrolin.ccatstep.common;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CodecTest {
	private static final String TEXT = "<?xml version=\"1.0\"?><RTS_MSG><ITEM KEY=\"OPERNAME\" VALUE=\"李四\"/></RTS_MSG>";

	@Test
	public void bothCodecsRoundTrip() {
		assertEquals(TEXT, RtsGZIP.decode(RtsGZIP.encode(TEXT)));
		assertEquals(TEXT, RtsEncodeDecodeV6914.decode(RtsEncodeDecodeV6914.encode(TEXT)));
	}

	@Test
	public void damagedFrameDecodesToEmpty() {
		byte[] frame = RtsBase64.decode(RtsEncodeDecodeV6914.encode(TEXT));
		// Overwrites a byte near the end of the decoded frame; decode must return empty text for
		// it and for input that is not base64.
		frame[frame.length - 5] = '#';
		assertEquals("", RtsEncodeDecodeV6914.decode(RtsBase64.encodeBytes(frame)));
		assertEquals("", RtsEncodeDecodeV6914.decode("not base64 !"));
	}
}
