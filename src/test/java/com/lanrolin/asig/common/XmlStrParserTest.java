/*
 * Two checks on XmlStrParser: cursor movement along backslash-separated paths, and a
 * save-then-open round trip of non-ASCII text through a temporary file.
 */
package com.lanrolin.asig.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.File;

import org.junit.Test;

/**
 * The cursor rules of the parser that every access's config and request go through.
 */
public class XmlStrParserTest {

	@Test
	public void cursorsOnTheRootOnABackslashPathAndAfterAMiss() {
		XmlStrParser xp = new XmlStrParser();
		xp.openFromString("<root><T><ROW>1</ROW><ROW>2</ROW></T></root>");
		assertEquals("root", xp.getElement(0).getName());
		// The path starting with a backslash is resolved below the root and leaves the cursor on
		// the ROW list, which getElement(1) then indexes as the second ROW.
		assertEquals("ROW", xp.getChildNodeList("\\T\\ROW").getName());
		assertEquals("2", xp.getElement(1).getText());
		xp.getNodeList("root\\T");
		// After moving to root\T, asking for an absent child gives null, and the following
		// setNodeText returns false.
		assertNull(xp.getChildNode("X"));
		assertFalse(xp.setNodeText("v"));
	}

	@Test
	public void aSavedFileReadsBackInItsDeclaredCharset() throws Exception {
		XmlStrParser xp = new XmlStrParser();
		xp.openFromString("<root><name>张三</name></root>");
		File f = File.createTempFile("asig", ".xml");
		f.deleteOnExit();
		xp.saveToFile(f.getPath());
		XmlStrParser back = new XmlStrParser();
		assertEquals(0, back.open(f.getPath()));
		assertEquals("张三", back.getNodeValue("root\\name"));
	}
}
