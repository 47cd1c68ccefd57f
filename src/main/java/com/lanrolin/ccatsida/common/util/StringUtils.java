/*
 * Static text helpers: XML escaping, literal substring replacement with an optional limit,
 * current-time formatting, fixed-pattern date parsing, and null-to-empty conversions.
 */
package com.lanrolin.ccatsida.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 字符串工具类.
 */
public class StringUtils {

    /**
     * The private constructor leaves the class usable only through its static methods.
     */
    private StringUtils() {
    }

    /**
     * 转义XML特殊字符 & < > " ,null返回"".
     */
    public static String escapeForXML(String text) {
        if (text == null) {
            return "";
        }
        StringBuffer sb = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '&') {
                sb.append("&amp;");
            } else if (c == '<') {
                sb.append("&lt;");
            } else if (c == '>') {
                sb.append("&gt;");
            } else if (c == '"') {
                // Single quotes are not in this list and pass through unchanged.
                sb.append("&quot;");
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * 按原文替换所有出现的find.
     */
    public static String replace(String text, String find, String with) {
        return replace(text, find, with, -1);
    }

    /**
     * 按原文替换前max个出现的find,max小于0时全部替换.
     */
    public static String replace(String text, String find, String with, int max) {
        // An empty find returns the text untouched, because indexOf("") would match at every
        // position without advancing. max 0 also means no replacement.
        if (text == null || find == null || find.length() == 0 || with == null || max == 0) {
            return text;
        }
        StringBuffer sb = new StringBuffer(text.length());
        int start = 0;
        int pos = text.indexOf(find);
        while (pos >= 0) {
            // The search resumes after the replaced match, so inserted text is never rescanned.
            // For example, replacing "a" with "aa" in "aa" gives "aaaa".
            sb.append(text.substring(start, pos)).append(with);
            start = pos + find.length();
            // The pre-decrement counts replacements, so max 2 stops after the second one. A
            // negative max moves further from zero with each match and does not stop the loop.
            if (--max == 0) {
                break;
            }
            pos = text.indexOf(find, start);
        }
        sb.append(text.substring(start));
        return sb.toString();
    }

    /**
     * 按格式返回当前时间.
     */
    public static String getToday(String pattern) {
        // A new SimpleDateFormat is made per call, which avoids sharing that non-thread-safe
        // class. An invalid pattern throws IllegalArgumentException.
        return new SimpleDateFormat(pattern).format(new Date());
    }

    public static String nullToEmptyOfObject(Object obj) {
        return obj == null ? "" : obj.toString();
    }

    public static String nullToEmptyOfStr(String str) {
        return str == null ? "" : str;
    }

    /**
     * 解析"yyyy-MM-dd HH:mm:ss",失败返回null.
     */
    public static Date strToDate(String str) {
        if (str == null) {
            return null;
        }
        try {
            // parse reads from the start of the string and ignores trailing text. In its default
            // lenient mode it rolls out-of-range fields over instead of failing.
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(str);
        } catch (ParseException e) {
            return null;
        }
    }
}
