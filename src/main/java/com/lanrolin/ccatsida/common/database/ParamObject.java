/*
 * Holds one procedure or statement parameter for the DAOs: its name, a JDBC type code, a tag and a
 * value. The DAOs read these objects from maps in key order.
 */
package com.lanrolin.ccatsida.common.database;

public class ParamObject
{
  private String name;
  private int type;
  /**
   * The DAOs bind tag 0 as an input, register tag 1 as an output, and do both for tag 2.
   */
  private int tag;
  private Object value;

  public ParamObject()
  {
  }

  public ParamObject(String name, int type, int tag_str, Object value)
  {
    this.name = name;
    this.type = type;
    this.tag = tag_str;
    this.value = value;
  }

  public int getType()
  {
    return this.type;
  }

  public void setType(int type)
  {
    this.type = type;
  }

  public Object getValue()
  {
    return this.value;
  }

  public void setValue(Object value)
  {
    this.value = value;
  }

  public int getTag()
  {
    return this.tag;
  }

  public void setTag(int tag_str)
  {
    this.tag = tag_str;
  }

  public String getName()
  {
    return this.name;
  }

  public void setName(String name)
  {
    this.name = name;
  }

  public static void main(String[] args)
  {
  }
}
