/*
 * Pages ASIG_DEMO through DAOPageManager and checks the HTML page navigation it and CommBOBean
 * render.
 */
package com.lanrolin.ccatsida.common.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DAOPageManagerTest {

	@Test
	public void readsOnePageAndRendersItsNavigation() throws Exception {
		// With 2 per page and page 2, five rows give three pages, the page starts at ID 3, and
		// both previous and next links appear.
		DAOPageManager pm = new DAOPageManager(2, 2, "list.jsp", "kind=demo", "SELECT ID, NAME FROM ASIG_DEMO ORDER BY ID", null);
		ResultWrap page = pm.ReadSQLList();
		assertEquals(2, page.length());
		assertEquals("3", page.getRecord(0).getValue("ID").toString());
		assertEquals(5, pm.getTotal());
		assertEquals(3, pm.getPageTotal());
		String foot = pm.getFootPage();
		assertTrue(foot, foot.contains("上一页</font>") && foot.contains("下一页</font>"));
		assertTrue(foot, foot.contains("<option >1</option><option selected>2</option><option >3</option>"));
		assertEquals("kind=demo&Page=2", pm.getNowpagestr());
	}

	@Test
	public void theFirstPageLinkPostsToTheAction() {
		// The first-page link must set the form action to list.do, select option 0 and submit.
		String foot = new CommBOBean().getNoFormNameFootPage(30, 10, 2, "list.do");
		assertTrue(foot, foot.contains("action='list.do';document.forms[0].Page.options[0].selected = 'selected'; document.forms[0].submit();\">首页"));
	}
}
