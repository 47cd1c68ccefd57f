/*
 * Implemented by configured handler classes, each turning request XML into a response string.
 */
package com.lanrolin.asig.main;

public interface IAsigOther
{
  public String executeXML(String xmlStr);
}
