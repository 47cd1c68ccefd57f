/*
 * Tests that AsigFormatData turns result-set XML into an HTML table, with one header cell per
 * FIELD and one table row per ROW.
 */
package com.lanrolin.ccatstep.common.util;

import static org.junit.Assert.assertEquals;

import com.lanrolin.asig.main.AsigService;

import org.junit.Test;

public class AsigFormatDataTest {

	@Test
	public void resultSetBecomesATable() {
		// Runs a live query, so this test passes only if the ASIG_DEMO table holds rows 1 and 2
		// with these names.
		String xml = new AsigService().executeQuery("select ID, NAME from ASIG_DEMO where ID <= 2 order by ID");
		assertEquals("<table border=\"1\"><tr><th scope=\"col\">ID</th><th scope=\"col\">NAME</th></tr>"
				+ "<tr><td>1</td><td>张三</td></tr><tr><td>2</td><td>李四</td></tr></table>", new AsigFormatData(xml).formatData());
	}

	@Test
	public void aMissingValueKeepsItsCell() {
		// Row 1 has no B attribute yet still gets an empty td, so each row keeps one cell per
		// FIELD.
		assertEquals("<table border=\"1\"><tr><th scope=\"col\">A</th><th scope=\"col\">B</th></tr>"
				+ "<tr><td>1</td><td></td></tr><tr><td>2</td><td>x</td></tr></table>",
				new AsigFormatData("<SERVICE><RESULTSET><FIELDS><FIELD NAME=\"A\"/><FIELD NAME=\"B\"/></FIELDS>"
						+ "<ROWDATA><ROW A=\"1\"/><ROW A=\"2\" B=\"x\"/></ROWDATA></RESULTSET></SERVICE>").formatData());
	}
}
