/*
 * Plain holder pairing an access code with a function string through getters and setters, without
 * any checks.
 */
package com.lanrolin.asig.main;

public class FunctionMap
{
  private String accessCode;
  private String function;

  public String getAccessCode()
  {
    return this.accessCode;
  }

  public String getFunction() {
    return this.function;
  }

  public void setAccessCode(String accessCode) {
    this.accessCode = accessCode;
  }

  public void setFunction(String function) {
    this.function = function;
  }
}
