package com.lanrolin.ccatsida.common.database;

import java.sql.Timestamp;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * 公共的记录<br>
 * <p>Title: CommonRecord </p>
 * <p>Description:存储数据表中的一条记录</p>
 * (1)根据字段名称 返回字段 属性
 * (2)根据字段名称 返回值
 * (3)根据字段名称 返回值属性
 * (4)根据字段位置 返回字段名称
 * (5)根据字段位置 返回字段属性
 * (6)根据字段位置 返回值 
 */

public class CommonRecord {
    /**
     * Keyed by the name given to addField. Name lookups upper-case their argument, so a field must
     * be stored under an upper-case key to be found.
     */
    private  Hashtable  fieldMap;
    /**
     * A view of fieldMap's values, taken on the first positional lookup. Being a Hashtable view,
     * it reflects later adds and removes.
     */
    private Collection fieldValues;
    
    public CommonRecord() {
    	//里面定义字段 属性
        fieldMap = new Hashtable();
    }
    /**
     * A linear scan over all fields. If two fields share a position, the one met first in the
     * Hashtable's unspecified order wins. An unknown position returns null, and callers
     * dereference it, so they throw NullPointerException.
     */
    private Field findFieldByPos(int pos) {
        if (fieldValues == null) {
            fieldValues = fieldMap.values();
        }
        for (Iterator iter = fieldValues.iterator();
             iter.hasNext(); ) {
            Field aField = (Field)iter.next();
            if (aField.getPos() == pos) {
                return aField;
            }
        }
        return null;
    }
    public String getColName(int pos) {
        Field aField = this.findFieldByPos(pos);
        return aField.getName();
    }
    /**
     * 向记录里增加字段
     * @param  field 所增加字段属性
     */
    public void addField( Field field){
        // A field with the same name replaces the earlier one.
        this.fieldMap.put(field.getName(),field);  
    }
    /**
     * 向记录里增加字段
     * @param  name 所增加字段属性对应的 名称
     * @param  field 所增加字段属性
     */
    public void addField( String name,Field field){
        // The key may differ from field.getName(). Lookups by name use the key.
        this.fieldMap.put(name,field);  
    }
    /**
     * 向记录里增加字段
     * @param  name 字段名称
     * @param  fieldType 字段类型
     * @param  fieldValue 字段对应的值
     * @param  pos 字段在记录中的位置
     */
    public void addField( String name,int fieldType,Object fieldValue,int pos){
        this.fieldMap.put(name, new Field(name,fieldType,fieldValue,pos));    
    }
    /**
     * 向记录里删除字段
     * @param  name 字段名称
     */
    public void removeField(String name){
        this.fieldMap.remove(name);
    }
    /**
     * 取得字段数目
     * @return 字段数目
     */
    public int getFieldCount(){    
    	return this.fieldMap.size();
    }
    /**
     * 根据字段名称 取得字段类型
     * @param 字段名称 
     * @return 字段类型编号
     */
    public int getType(String name){ 	
    	name = name.toUpperCase();
    	// An unknown name gives null here, and the next line throws NullPointerException.
    	Field field = (Field)fieldMap.get(name);
    	return field.getType();
    }
    /**
     * 根据字段名称 取得字段对应的值
     * @param 字段名称 
     * @return 对应的值
     */
    public Object  getValue(String name){
    	name = name.toUpperCase();
		Field aField = (Field)fieldMap.get(name);
		// A null value is returned as null without any conversion.
		if(aField.getValue()!=null){
			return aField.getValue();
		}
		else{
			return null;
		}
	}
    /**
     * 根据字段名称 取得字段对应的值
     * @param 字段名称 
     * @return 字段对应的值 java.sql.Timestamp型
     */
    public Timestamp  getDate(String name){
    	name = name.toUpperCase();
		Field aField = (Field)fieldMap.get(name);
		if(aField.getValue()!=null){
			// A direct cast: a stored value of another type throws ClassCastException.
			return (Timestamp)aField.getValue();
		}
		else{
			return null;
		}
	}
    /**
     * 根据字段名称 取得字段对应的值
     * @param 字段名称 
     * @return 字段对应的值 String型
     */
    public String  getString(String name){
    	name = name.toUpperCase();
		Field aField = (Field)fieldMap.get(name);
		if(aField.getValue()!=null){
			return aField.getValue().toString();
		}
		else{
			return null;
		}
	}
    /**
     * 根据字段名称 取得字段对应的值
     * @param 字段名称 
     * @return 字段对应的值 Integer型
     */
    public Integer  getInt(String name){
    	name = name.toUpperCase();
		Field aField = (Field)fieldMap.get(name);
		if(aField.getValue()!=null){
			// Parses the trimmed text form, so " 42 " gives 42, while "4.5" throws
			// NumberFormatException.
			return Integer.valueOf(aField.getValue().toString().trim());
		}
		else{
			return null;
		}
	}
    /**
     * 根据字段名称 取得字段对应的值
     * @param 字段名称 
     * @return 字段对应的值 Float型
     */
    public Float getFloat(String name){
    	name = name.toUpperCase();
		Field aField = (Field)fieldMap.get(name);
		if(aField.getValue()!=null){
			// No conversion is done, so an Integer stored here throws ClassCastException.
			return (Float)aField.getValue();
		}
		else{
			return null;
		}
	}
    /**
     * 根据字段名称 取得字段对应的值
     * @param 字段名称 
     * @return 字段对应的值 Double型
     */
    public Double getDouble(String name){
    	name = name.toUpperCase();
		Field aField = (Field)fieldMap.get(name);
		if(aField.getValue()!=null){
			return (Double)aField.getValue();
		}
		else{
			return null;
		}
	}
    /**
     * 根据字段名称 取得字段对应的值
     * @param 字段名称 
     * @return 字段对应的值 long型
     */
    public Long getLong(String name){
    	name = name.toUpperCase();
		Field aField = (Field)fieldMap.get(name);
		if(aField.getValue()!=null){
			return (Long)aField.getValue();
		}
		else{
			return null;
		}
	}
    /**
     * 根据字段在记录中的位置 取得字段的类型
     * @param 字段在记录中的位置 
     * @return 字段类型编号
     */
    public int getType(int pos){ 
        Field aField = this.findFieldByPos(pos);
        return aField.getType();
    }
    /**
     * 根据字段在记录中的位置 取得字段对应的值
     * @param 字段在记录中的位置 
     * @return 字段对应的值
     */
    public Object getValue(int pos) {
        Field aField = this.findFieldByPos(pos);
        if(aField.getValue()!=null){
			return aField.getValue();
		}
		else{
			return null;
		}
    }
    /**
     * 根据字段在记录中的位置 取得字段对应的值
     * @param 字段在记录中的位置 
     * @return 字段对应的值java.sql.Timestamp型
     */
    public Timestamp getDate(int pos) {
        Field aField = this.findFieldByPos(pos);
        if(aField.getValue()!=null){
			return (Timestamp)aField.getValue();
		}
		else{
			return null;
		}
    }
    /**
     * 根据字段在记录中的位置 取得字段对应的值
     * @param 字段在记录中的位置 
     * @return 字段对应的值String型
     */
    public String getString(int pos){ 
        Field aField =this.findFieldByPos(pos);
        if(aField.getValue()!=null){
        	// Unlike getString(String), this casts instead of calling toString, so a non-String
        	// value throws ClassCastException.
        	return (String)aField.getValue();
		}
		else{
			return null;
		}
    }
    /**
     * 根据字段在记录中的位置 取得字段对应的值
     * @param 字段在记录中的位置 
     * @return 字段对应的值Integer型
     */
    public Integer getInt(int pos){ 
        Field aField = this.findFieldByPos(pos);
        if(aField.getValue()!=null){
        	return Integer.valueOf(aField.getValue().toString().trim());
		}
		else{
			return null;
		}
    }
    /**
     * 根据字段在记录中的位置 取得字段对应的值
     * @param 字段在记录中的位置 
     * @return 字段对应的值Float型
     */
    public Float getFloat(int pos){
    	Field aField = this.findFieldByPos(pos);
    	if(aField.getValue()!=null){
			return (Float)aField.getValue();
		}
		else{
			return null;
		}
    }
    /**
     * 根据字段在记录中的位置 取得字段对应的值
     * @param 字段在记录中的位置 
     * @return 字段对应的值Double型
     */
    public Double getDouble(int pos){
    	Field aField = this.findFieldByPos(pos);
    	if(aField.getValue()!=null){
			return (Double)aField.getValue();
		}
		else{
			return null;
		}
    }
    /**
     * 根据字段在记录中的位置 取得字段对应的值
     * @param 字段在记录中的位置 
     * @return 字段对应的值Long型
     */
    public Long getLong(int pos){
    	Field aField = this.findFieldByPos(pos);
    	if(aField.getValue()!=null){
			return (Long)aField.getValue();
		}
		else{
			return null;
		}
    }

}
