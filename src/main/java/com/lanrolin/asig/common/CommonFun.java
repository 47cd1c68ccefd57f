/*
 * Static, stateless helpers that turn values into text and back. The toString overloads accept
 * null, and toInt parses decimal or "0x" hexadecimal text with a fallback default. Other helpers
 * escape text for XML, flatten a map into a one-level XML document, convert between hex and binary
 * strings and shift a Date by seconds.
 */
package com.lanrolin.asig.common;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

public class CommonFun {

	public static String toString(Integer iValue)
	{
		if(iValue==null)
		{
			return "";
		}
		else
		{
			return iValue.toString();
		}
	}
	public static String toString(int iValue)
	{
		return Integer.toString(iValue);
	}
	public static String toString(long lValue)
	{
		return Long.toString(lValue);
	}
	public static String toString(StringBuffer sb)
	{
		if(sb==null)
		{
			return "";
		}
		else
		{
			return sb.toString();
		}
	}
	
	/**
	 * Uses the CDATA mode rather than entity escaping.
	 */
	public final static String XMLCharTransfer(String text) {
		return XMLCharTransfer(text,false);
	}
	/**
	 * Null or empty text comes back unchanged. With bElement true, each special character,
	 * carriage return and line feed becomes an entity reference. Otherwise the text is kept as is
	 * and is wrapped in a CDATA section only if it holds <, >, " or &, so "a<b" gives
	 * "<![CDATA[a<b]]>".
	 */
	public final static String XMLCharTransfer(String text, boolean bElement) {
		if (text == null || text.length() == 0) {
			return text;
		}
		
		char[] c = text.toCharArray();
		StringBuffer sb = new StringBuffer();
		char ch;
		if(bElement) {
			for (int i = 0; i < c.length; i++) {
				ch = c[i];
				if (ch == '<') {
					sb.append("&lt;");
				} else if (ch == '>') {
					sb.append("&gt;");
				} else if (ch == '\"') {
					sb.append("&quot;");
				} else if (ch == '&') {
					sb.append("&amp;");
				} else if (ch == '\r') {
					sb.append("&#xd;");
				} else if (ch == '\n') {
					sb.append("&#xa;");
				} else {
					sb.append(ch);
				}
			}
		} else {
			boolean bSpecial = false;
			for (int i = 0; i < c.length; i++) {
				ch = c[i];
				if (ch == '<') {
					bSpecial = true;
					break;
				} else if (ch == '>') {
					bSpecial = true;
					break;
				} else if (ch == '\"') {
					bSpecial = true;
					break;
				} else if (ch == '&') {
					bSpecial = true;
					break;
				}
			}
			if (bSpecial) {
				sb.append("<![CDATA[");
			}
			sb.append(text);
			if (bSpecial) {
				sb.append("]]>");
			}
		}
		return sb.toString();
	}
	
	/**
	 * Copies every source entry into desMap, replacing the value under an equal key; the result is
	 * 0 whether or not either map is null.
	 */
	public static int joinMap(Map desMap, Map srcMap) {
		if(desMap == null || srcMap == null) {
			return 0;
		}
	    
	    Iterator iter = srcMap.keySet().iterator();
	    while(iter.hasNext()){
	    	String key = iter.next().toString();
	    	desMap.put(key,srcMap.get(key));
	    }
	    return 0;
	}

	/**
	 * Writes an XML declaration, a root element and one child per key, holding its value in CDATA
	 * mode. An entry whose value is not a String fails the cast and is left out; any other
	 * failure, such as a null map, yields an empty string.
	 */
	public static String toXmlStringFromMap(Map inMap) {
		String xml = "";
		try {
			StringBuffer sb = new StringBuffer();
			sb.append("<?xml version=\"1.0\"  encoding=\"GBK\"?>");
			sb.append("<root>");
			
			Iterator iter = inMap.keySet().iterator();
		    while(iter.hasNext()){
		    	String key = iter.next().toString();
		    	try {
			    	String sValue = (String)inMap.get(key);
			    	
			    	sb.append("<" + key + ">");
			    	sb.append(CommonFun.XMLCharTransfer(sValue));
			    	sb.append("</" + key + ">");
		    	}	catch (Exception ex) {
		    	}
		    }	
			
			sb.append("</root>");
			xml = sb.toString();
		}
		catch (Exception ex) {
		}
    	return xml;
	}

	public static String toString(Date date,String formatString) {
		String s_date = "";
		if (date == null) {
			return s_date;
		}

		SimpleDateFormat sd = new SimpleDateFormat(formatString);
		s_date = sd.format(date);
		return s_date;
	}
	
	public static int toInt(StringBuffer sb,int iDefaultValue) {
		if (sb == null) {
			return iDefaultValue;
		}
		String s = sb.toString();
		return toInt(s,iDefaultValue);
	}

	/**
	 * A "0x" prefix, checked only on strings longer than two characters, sends the text to
	 * hexStringToInt, so "0x1F" gives 31. "0x" alone and any non-decimal text give the default.
	 */
	public static int toInt(String s,int iDefaultValue) {
		if (s == null) {
			return iDefaultValue;
		}

		if (s.equals("")) {
			return iDefaultValue;
		}

		if (s.length() > 2) {
			if (s.substring(0, 2).equalsIgnoreCase("0x")) {
				return hexStringToInt(s, iDefaultValue);
			}
		}

		int iValue = -1;
		try {
			iValue = Integer.parseInt(s, 10);
		} catch (NumberFormatException ex) {
			iValue = iDefaultValue;
		}
		return iValue;
	}

	public static int toInt(Integer iValue,int iDefaultValue) {
		if(iValue==null)
		{
			return iDefaultValue;
		}
		else
		{
			return iValue.intValue();
		}	
	}

	public static int hexStringToInt(String s,int iDefaultValue) {
		if (s == null) {
			return iDefaultValue;
		}

		if (s.equals("")) {
			return iDefaultValue;
		}

		if (s.length() > 2) {
			if (s.substring(0, 2).equalsIgnoreCase("0x")) {
				s = s.substring(2);
			}
		}

		// The leading zero leaves the value unchanged. Parsing is unsigned, so "FFFFFFFF"
		// overflows int and returns the default.
		String strValue = "0" + s;
		int iValue = -1;
		try {
			iValue = Integer.parseInt(strValue, 16);
		} catch (NumberFormatException ex) {
			iValue = iDefaultValue;
		}
		return iValue;
	}

	/**
	 * Each hex digit becomes four bits by prefixing zeros and keeping the last four, so "1A" gives
	 * "00011010". Null or odd-length input gives null.
	 */
	public static String hexString2binaryString(String hexString) {
		if (hexString == null || hexString.length() % 2 != 0)
			return null;
		String bString = "", tmp = "";
		for (int i = 0; i < hexString.length(); i++) {
			try {

				tmp = "0000"
						+ Integer.toBinaryString(Integer.parseInt(hexString
								.substring(i, i + 1), 16));
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			bString += tmp.substring(tmp.length() - 4);
		}
		return bString;
	}

	/**
	 * Reads four bits per hex digit, weighted 8, 4, 2 and 1, so "00011010" gives "1a". The length
	 * must be a non-zero multiple of 8, or the result is null.
	 */
	public static String binaryString2hexString(String bString) {
		if (bString == null || bString.equals("") || bString.length() % 8 != 0)
			return null;
		StringBuffer tmp = new StringBuffer();
		int iTmp = 0;
		for (int i = 0; i < bString.length(); i += 4) {
			iTmp = 0;
			for (int j = 0; j < 4; j++) {
				try {

					iTmp += Integer.parseInt(bString
							.substring(i + j, i + j + 1)) << (4 - j - 1);
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
			tmp.append(Integer.toHexString(iTmp));
		}
		return tmp.toString();
	}
	
    /**
     * Changes and returns the given date. Multiplying by 1000L keeps the millisecond offset in
     * long arithmetic, so large second counts do not overflow int.
     */
    public static Date addSecond(Date date,int second){    
        date.setTime(date.getTime() + second * 1000L);    
        return date;    
    }    	
}
