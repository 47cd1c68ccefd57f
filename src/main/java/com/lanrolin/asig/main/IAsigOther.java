package com.lanrolin.asig.main;

public abstract interface IAsigOther
{
  public abstract String executeXML(String paramString);
}
