/*
 * Reads a result-set XML string with JDOM. parseFieldNames collects the NAME attributes of the
 * children of RESULTSET/FIELDS and stores them with their count. parseRowData walks the children
 * of RESULTSET/ROWDATA and reads those attributes in the same order. Each call parses the string
 * again. If parseRowData runs before parseFieldNames, fieldCount is 0 and no values are produced.
 */
package com.lanrolin.ccatstep.common.util;

import java.io.StringReader;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * 用于解析AsigFormatData.java类中的XML字符串
 */

public class ParseXML {
	
	private String xml;
	private Vector fieldNames ;
	private int fieldCount;
	
	public ParseXML() {
		
	}
	
	public ParseXML(String xml) {
		this.xml = xml;
	}
	
	/**
	 * 返回查询的字段
	 */
	final Vector parseFieldNames() {
		// A new vector on each call, so repeated calls do not accumulate names.
		fieldNames = new Vector();
		SAXBuilder builder = new SAXBuilder();
		// 不解析外部实体
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		StringReader xmlString = new StringReader(xml);
		try {
			Document document = builder.build(xmlString);
			Element rootElement = document.getRootElement();
			Element resultSet = rootElement.getChild("RESULTSET");
			Element fieldsTag = resultSet.getChild("FIELDS");
			List fields = fieldsTag.getChildren();
			String fieldName;
			for (Iterator it = fields.iterator(); it.hasNext();) {
				Element field = (Element)it.next();
				fieldName = field.getAttributeValue("NAME");
				// Fields without NAME are skipped, so fieldCount counts only named fields and the
				// columns line up with the values parseRowData reads.
				if(fieldName!=null) {
					fieldNames.add(fieldName);
				}
				
			}
			fieldCount = fieldNames.size();
		}
		catch (JDOMException e) {
			// A missing RESULTSET or FIELDS element causes a NullPointerException, which is
			// rethrown unchecked, the same as a parse error.
			throw new RuntimeException(e);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return fieldNames;
	}
	
	/**
	 * 返回分析的xml数据
	 */
	final Vector parseRowData() {
		Vector vRows = new Vector();
		SAXBuilder builder = new SAXBuilder();
		// 不解析外部实体
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		StringReader xmlString = new StringReader(xml);
		try {
			Document document = builder.build(xmlString);
			Element rootElement = document.getRootElement();
			Element resultSet = rootElement.getChild("RESULTSET");
			Element rowDataTag = resultSet.getChild("ROWDATA");
			// No ROWDATA element, or no rows in it, gives an empty vector and so a table with only
			// a header.
			if(rowDataTag==null)
				return vRows;
			List rowData = rowDataTag.getChildren();
			if(rowData.size()<=0)
				return vRows;
			String value;
			for (Iterator it = rowData.iterator(); it.hasNext();) {
				Element row = (Element)it.next();
				for(int i=0;i < fieldCount;i++) {
					// Values are added in field order. A missing attribute adds "", so every row
					// contributes one value per field.
					value = row.getAttributeValue((String)fieldNames.get(i));
					vRows.add(value == null ? "" : value);
				}
			}
		} catch (JDOMException e) {
			// Unlike parseFieldNames, errors here are only printed, and the values gathered before
			// the failure are returned. A missing RESULTSET ends up here as an empty result.
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return vRows;
	}

}
