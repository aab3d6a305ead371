package com.ixrora.core;

import com.d.FormParser;

import java.util.HashMap;

public class RemoteCall {
  Object[] args = null;
  String name = null;
  String primary = null;
  String secondary = null;

  /**
   * buildQueryString returns at least two strings; the first and second are kept.
   */
  public RemoteCall(Object[] args, String name) {
    this.args = args;
    this.name = name;
    String[] parameters = FormParser.buildQueryString(args);
    primary = parameters[0];
    secondary = parameters[1];
  }

  public String getPrimary() {
    return primary;
  }

  public String getSecondary() {
    return secondary;
  }

  /**
   * Assumes args[0] is a HashMap; any other type throws ClassCastException.
   */
  public HashMap getParams(){
    return (HashMap)args[0];
  }

  public String getMethod(){
    return (String)((HashMap)args[0]).get("method");
  }

  public String getName() {
    return name;
  }

  public Object[] getArgs(){
    return args;
  }

}
