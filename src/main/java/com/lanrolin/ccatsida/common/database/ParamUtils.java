/*
 * Builds the parameter maps the DAOs expect, with a ParamObject stored under each Integer key from
 * 1 to n. Values come either from an array or from Properties looked up by name. A null types
 * array makes every parameter VARCHAR, and a null tags array makes every parameter an input.
 */
package com.lanrolin.ccatsida.common.database;

import java.sql.Types;
import java.util.Hashtable;
import java.util.Properties;

public class ParamUtils {
	/**
	 * values decides the count, so names, and types and tags when they are not null, must be at
	 * least as long as values.
	 */
	public static Hashtable buildParams(String[] values, String[] names, int[] types, int[] tags) {
		Hashtable params = new Hashtable();
		for (int i = 0; i < values.length; ++i)
		{
			String value = values[i];
			String name = names[i];
			int type = (types == null) ? Types.VARCHAR : types[i];
			int tag = (tags == null) ? 0 : tags[i];
			params.put(new Integer(i + 1),
					new ParamObject(name, type, tag, value));
		}
		return params;
	}

	public static Hashtable buildParams(Properties prop, String[] names, int[] types, int[] tags) {
		Hashtable params = new Hashtable();
		for (int i = 0; i < names.length; ++i) {
			String name = names[i];
			int type = (types == null) ? Types.VARCHAR : types[i];
			int tag = (tags == null) ? 0 : tags[i];
			// A name missing from prop gets an empty-string value rather than null.
			String value = prop.getProperty(name, "");

			params.put(new Integer(i + 1), 
					new ParamObject(name, type, tag, value));
		}
		return params;
	}

	public static Hashtable buildParams(Properties prop, String[] names, int[] types){
		return buildParams(prop, names, types, null);
	}

	public static Hashtable buildParams(Properties prop, String[] names){
		return buildParams(prop, names, null, null);
	}
}
