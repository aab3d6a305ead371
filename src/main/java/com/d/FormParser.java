/*
 * Extracts forms from raw HTML text by string scanning and turns one into a GET URL and a POST
 * body. parseForms splits the page on the opening tag and reads the form's own attributes with
 * parseAttributes. It then gathers every nested tag that has attributes into a map from the
 * lowercased tag name to a list of attribute maps. Each form becomes a two-element Object array of
 * those two maps, the shape buildQueryString and printForm read.
 */
package com.d;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;

public class FormParser {
  // Parse forms <tag></tag>
  public static ArrayList parseForms(String html, String tag) {
    // The split pattern is a regular expression, and element 0 is the text before the first
    // opening tag, so the loop starts at 1.
    String[] buf = html.split("<" + tag); 
    ArrayList forms = new ArrayList();
    
    for (int i = 1; i < buf.length; i++) {
      if (!buf[i].startsWith("/")) {
        // Only text up to the first closing tag is kept; without one, the text up to the next
        // opening tag is used.
        String form = buf[i].split("</" + tag + ">")[0].trim();      
        
        HashMap tags = new HashMap();
        HashMap attribs = new HashMap();        
        
        // idx ends on the '>' that closes the form's opening tag.
        int idx = parseAttributes(form, attribs, 0);
        idx = form.indexOf("<", idx + 1);
        while (idx > 0) {
          int s = form.indexOf(">", idx);
          // A tag with no space before its '>', such as </td> or <br>, has no attributes and is
          // skipped.
          if (form.indexOf(" ", idx) > s || -1 == form.indexOf(" ", idx))
            idx = form.indexOf("<", idx + 1);
          else {
            String tagname = form.substring(idx + 1, form.indexOf(" ", idx));                             
            HashMap tmpattribs = new HashMap();
            // Parsing starts just past '<' plus the tag name, at the space before the first
            // attribute.
            idx = parseAttributes(form, tmpattribs, idx +  tagname.length() + 1);
            idx = form.indexOf("<", idx + 1);
            
            ArrayList tmptags = (ArrayList) tags.get(tagname.toLowerCase());
            if (null == tmptags) {
              tmptags = new ArrayList();
              tags.put(tagname.toLowerCase(), tmptags);
            }
            tmptags.add(tmpattribs);
          }
        }        
        forms.add(new Object[] {attribs, tags});        
      }
    }
    return forms;
  }
  
  /**
   * Reads name=value pairs from idx until '>'. Names are lowercased; values are double-quoted or
   * run to the next space or '>'. A bare name such as checked is dropped. Returns the index of the
   * closing '>'. Input without a closing '>' throws StringIndexOutOfBoundsException.
   */
  public static int parseAttributes(String form, HashMap attribs, int idx) {
    boolean isClosed = false;
    StringBuffer sb = new StringBuffer();
    
    while (false == isClosed) {        
      switch (form.charAt(idx)) {
      case '>':
        isClosed = true;
        break;
      case '=':
        idx++;
        // Example: for action="/a"> the stored value is /a, and idx moves past the closing quote
        // onto '>'.
        if ('\"' == form.charAt(idx)) {
          int s = form.indexOf('\"', idx + 1);
          attribs.put(sb.toString().toLowerCase(), form.substring(idx + 1, s));
          idx = s + 1;
          sb.delete(0, sb.length());
        } else {
          int s = form.indexOf(' ', idx + 1);
          
          // An unquoted value that ends at '>' closes the tag, and idx is left on that '>' so it
          // becomes the returned index.
          if (-1 == s || form.indexOf('>', idx + 1) < s) {
            s = form.indexOf('>', idx);
            isClosed = true;
          }
          
          attribs.put(sb.toString().toLowerCase(), form.substring(idx, s));
          idx = isClosed ? s : s + 1;
          sb.delete(0, sb.length());
        }
        break;
      case '\"':
        // A quote reached outside an '=' step pairs the pending name with the quoted text.
        int s = form.indexOf('\"', idx + 1);
        attribs.put(sb.toString().toLowerCase(), form.substring(idx + 1, s));
        idx = s + 1;
        sb.delete(0, sb.length());
        break;
      case ' ':
        idx++;
        // a bare name ends at the space, unless '=' comes next
        if (sb.length() > 0 && !form.substring(idx, form.indexOf('>', idx) + 1).trim().startsWith("="))
          sb.delete(0, sb.length());
        break;                
      default:
        sb.append(form.charAt(idx++));
      }            
    }            
    return idx;
  }
  
  /**
   * Expects one entry from parseForms, and the form must contain an input tag with attributes,
   * else inputs is null and the loop throws NullPointerException. Example: action /a with a text
   * input q=x, a hidden input id without a value and a submit input gives /a?q=x&id= and q=x&id=.
   */
  public static String[] buildQueryString(Object[] buf) {
    String url = "", postdata = "";
    HashMap attribs = (HashMap) buf[0];
    url = attribs.get("action") + "?";    
    ArrayList inputs = (ArrayList) ((HashMap) buf[1]).get("input");
    
    for (int j = 0; j < inputs.size(); j++) {
      HashMap input = (HashMap) inputs.get(j);
      String type = (String) input.get("type");
      
      if (null != type && !type.equals("submit")) {
        // Names and values are URL-encoded; a missing value is written as an empty string.
        String field = URLEncoder.encode(String.valueOf(input.get("name")), StandardCharsets.UTF_8) + "="
            + URLEncoder.encode((null == input.get("value")) ? "" : input.get("value").toString(), StandardCharsets.UTF_8);
        url += (url.endsWith("?") ? "" : "&") + field;
        postdata += (postdata.equals("") ? "" : "&") + field;
      }
    }    
    
    return new String[] {url, postdata};
  }
  
  public static void printForm(String html, String form) {  
    ArrayList forms = parseForms(html, form);   
    // Only the last form found is printed; a page without the tag gives an empty list, and get(-1)
    // throws.
    Object[] buf = (Object[]) forms.get(forms.size() - 1);          
    String url = "", postdata = "";
    HashMap attribs = (HashMap) buf[0];
    System.out.println("form method: " + attribs.get("method"));
    System.out.println("form action: " + attribs.get("action"));
    url = attribs.get("action") + "?";    
    
    ArrayList inputs = (ArrayList) ((HashMap) buf[1]).get("input");        
    System.out.println("\ninput fields:");
    
    for (int j = 0; j < inputs.size(); j++) {
      HashMap input = (HashMap) inputs.get(j);
      String type = (String) input.get("type");
      
      if (null != type && !type.equals("submit")) {
        System.out.println("   type=" + type + " name=" + input.get("name") + " value=" + input.get("value"));
        // Unlike buildQueryString, names and values are appended here without URL encoding.
        url += (url.endsWith("?") ? "" : "&") + input.get("name") + "=" + ((null == input.get("value")) ? "" : input.get("value"));
      } 
    }
    
    System.out.println("\nurl: " + url);
  }
}
