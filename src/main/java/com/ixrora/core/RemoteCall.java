/*
 * Keeps the arguments and referer of one remote call, and at construction stores element 0 of
 * FormParser.buildQueryString(args) as the URL and element 1 as the post data. The first argument
 * is read as a HashMap whose "method" entry names the call.
 */
package com.ixrora.core;

import com.d.FormParser;

import java.util.HashMap;

public class RemoteCall {
  Object[] args = null;
  String referer = null;
  String url = null;
  String postData = null;

  public RemoteCall(Object[] args, String referer) {
    this.args = args;
    this.referer = referer;
    String[] parameters = FormParser.buildQueryString(args);
    url = parameters[0];
    postData = parameters[1];
  }

  public String getUrl() {
    return url;
  }

  public String getPostData() {
    return postData;
  }

  public HashMap getParams(){
    return (HashMap)args[0];
  }

  public String getMethod(){
    return (String)((HashMap)args[0]).get("method");
  }

  public String getReferer() {
    return referer;
  }

  public Object[] getArgs(){
    return args;
  }

}
