/*
 * Turns a result-set XML string into an HTML table. ParseXML extracts the field names and a flat
 * list of row values. formatData writes a header row from the names and one table row per group of
 * values, escaping each cell with escapeXml. The names must be parsed before the rows, because
 * ParseXML reads the field count that parseFieldNames sets.
 */
package com.lanrolin.ccatstep.common.util;

import java.util.Iterator;
import java.util.Vector;

/**
 * 将XML结果集格式化为HTML表格
 */
public class AsigFormatData {
	
	
	private String xmlData = "";
	
	public AsigFormatData(String xmlData) {
		this.xmlData = xmlData;
	}

	
	public String formatData() {
		StringBuffer sb = new StringBuffer();
		
		ParseXML parseXml = new ParseXML(xmlData);
		// This call must come first: it fills the field list and count that parseRowData walks.
		Vector fieldNames = parseXml.parseFieldNames();
		Vector vParseRowData = parseXml.parseRowData();
		
		int fieldNamesSize = fieldNames.size();
		
		sb.append("<table border=\"1\">");
		sb.append("<tr>");
		String field = "";
		for (Iterator itField = fieldNames.iterator(); itField.hasNext();) {
			field = (String) itField.next();
			sb.append("<th scope=\"col\">").append(escapeXml(field)).append("</th>");
		}
		sb.append("</tr>");
		
		int parseRowDataSize = vParseRowData.size();
		// Rows are taken as values divided by field count; missing attributes come as "". Zero
		// fields give no rows.
		for(int i=0; i < (fieldNamesSize == 0 ? 0 : parseRowDataSize / fieldNamesSize); i++) {
			sb.append("<tr>");
			String value = "";
			for(int j =0;j < fieldNamesSize;j++) {
				value = (String)vParseRowData.elementAt(i*fieldNamesSize + j);
				sb.append("<td>").append(escapeXml(value)).append("</td>");
			}
			sb.append("</tr>");
		}
		sb.append("</table>");
		return sb.toString();
	}
	
	
	/**
	 * Escapes one character at a time, so an existing entity such as &amp; is escaped again.
	 */
	private static String escapeXml(String string) {
		// Null stays null, and StringBuffer.append then writes the text "null". The names and
		// values ParseXML returns here are never null.
		if (string == null) {
			return null;
		}
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < string.length(); i++) {
			char ch = string.charAt(i);
			if (ch == '&') {
				sb.append("&amp;");
			} else if (ch == '<') {
				sb.append("&lt;");
			} else if (ch == '>') {
				sb.append("&gt;");
			}
			else if (ch == '\"') {
				sb.append("&quot;");
			} else {

 				sb.append(ch);
			}
					}
		return sb.toString();
	}
	
	/**
	 * Formats a sample result set with five fields and seven rows and prints the HTML.
	 */
	public static void main(String[] args) {
		String xmlData = "<?xml version=\"1.0\"  encoding=\"GBK\"?><SERVICE><EXPAND TOTALROWS=\"7\"/><RESULTSET><FIELDS><FIELD NAME=\"PARENT_ID\"/><FIELD NAME=\"OFFICE_ID\"/><FIELD NAME=\"OFFICE_NAME\"/><FIELD NAME=\"PATH\"/><FIELD NAME=\"DESCRIPT\"/></FIELDS><ROWDATA><ROW  PARENT_ID=\"-1\" OFFICE_ID=\"0\" OFFICE_NAME=\"泰安局\" PATH=\"\" DESCRIPT=\"\" /><ROW  PARENT_ID=\"0\" OFFICE_ID=\"801\" OFFICE_NAME=\"泰山局\" PATH=\"\" DESCRIPT=\"\" /><ROW  PARENT_ID=\"0\" OFFICE_ID=\"802\" OFFICE_NAME=\"岱岳局\" PATH=\"\" DESCRIPT=\"\" /><ROW  PARENT_ID=\"0\" OFFICE_ID=\"803\" OFFICE_NAME=\"新泰局\" PATH=\"\" DESCRIPT=\"\" /><ROW  PARENT_ID=\"0\" OFFICE_ID=\"804\" OFFICE_NAME=\"肥城局\" PATH=\"\" DESCRIPT=\"\" /><ROW  PARENT_ID=\"0\" OFFICE_ID=\"805\" OFFICE_NAME=\"东平局\" PATH=\"\" DESCRIPT=\"\" /><ROW  PARENT_ID=\"0\" OFFICE_ID=\"806\" OFFICE_NAME=\"宁阳局\" PATH=\"\" DESCRIPT=\"\" /></ROWDATA></RESULTSET></SERVICE>";
		AsigFormatData data = new AsigFormatData(xmlData);
		String result = data.formatData();
		System.out.println("return: \n" + result);
	}

}
