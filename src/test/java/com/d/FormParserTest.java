/*
 * Checks FormParser's static helpers on hand-written HTML. parseForms returns one array per form:
 * a map of the form's attributes, then a map from tag name to a list of attribute maps.
 * buildQueryString turns that array into a full URL and a bare query. parseAttributes reads one
 * tag's attributes and returns where it stopped, and printForm writes a form to System.out. PAGE
 * holds an upper-case form and a lower-case post form with hidden, untyped, text and submit
 * inputs.
 */
package com.d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Test;

public class FormParserTest {

  static final String PAGE = "<html><body>"
      + "<FORM name=\"first\" action=\"http://a.example/one\" >"
      + "<input type=\"hidden\" name=\"a\" value=\"1\" ></form>"
      + "<form NAME=\"bid\" method=post action=\"http://b.example/bid\" >"
      + "<b>Bid</b>"
      + "<input type=\"hidden\" name=\"item\" value=\"1001\" >"
      + "<input name=\"untyped\" value=\"x\" >"
      + "<input type=\"text\" name=\"maxbid\" >"
      + "<input type=\"submit\" name=\"go\" value=\"Go\" >"
      + "</form></body></html>";

  @Test
  public void formsKeepTheirAttributesAndTagsWithAttributes() {
    ArrayList forms = FormParser.parseForms(PAGE, "form");
    // the upper-case <FORM is not a match, so only the lower-case form is found
    assertEquals(1, forms.size());
    Object[] form = (Object[]) forms.get(0);
    HashMap attribs = (HashMap) form[0];
    // The attribute written NAME is stored under "name", so attribute names are lower-cased even
    // though the tag match is not.
    assertEquals("bid", attribs.get("name"));
    assertEquals("post", attribs.get("method"));
    assertEquals("http://b.example/bid", attribs.get("action"));
    HashMap tags = (HashMap) form[1];
    // <b> has no attributes and is skipped; the four inputs are kept in order
    assertNull(tags.get("b"));
    ArrayList inputs = (ArrayList) tags.get("input");
    assertEquals(4, inputs.size());
    // The hidden item input comes first, so the list keeps page order.
    assertEquals("1001", ((HashMap) inputs.get(0)).get("value"));
    // The text input has no value attribute, so its map holds no value rather than an empty
    // string.
    assertNull(((HashMap) inputs.get(2)).get("value"));
  }

  @Test
  public void queryStringSkipsUntypedAndSubmitInputs() {
    Object[] form = (Object[]) FormParser.parseForms(PAGE, "form").get(0);
    String[] query = FormParser.buildQueryString(form);
    // Only the hidden and text inputs are sent, the missing maxbid value becomes an empty string,
    // and the URL is the action, "?" and the query.
    assertEquals("http://b.example/bid?item=1001&maxbid=", query[0]);
    assertEquals("item=1001&maxbid=", query[1]);
  }

  @Test
  public void tagAfterAnUnquotedValueAndNamesAfterABareOneAreKeptAndSentEncoded() {
    Object[] form = (Object[]) FormParser.parseForms("<form action=\"http://b.example/bid\" >"
        + "<input type=\"hidden\" name=\"a\" value=1><input type=\"checkbox\" checked name=\"c\" value=\"x y&z=\u00e4\" >"
        + "</form>", "form").get(0);
    // The unquoted value=1 ends at its bracket, so the next input is still read; the bare checked
    // attribute does not stop name and value after it. The value is form-encoded as UTF-8: space
    // becomes +, & becomes %26 and ä becomes %C3%A4.
    assertEquals("a=1&c=x+y%26z%3D%C3%A4", FormParser.buildQueryString(form)[1]);
  }

  @Test
  public void unquotedValueEndsAtTheClosingBracket() {
    HashMap attribs = new HashMap();
    // Parsing starts at index 0, and attribute names are stored lower-cased.
    int end = FormParser.parseAttributes("HTTP-EQUIV=Refresh content=\"0; url=x\" >rest", attribs, 0);
    assertEquals("Refresh", attribs.get("http-equiv"));
    assertEquals("0; url=x", attribs.get("content"));
    // The returned index points at the closing bracket itself, not past it.
    assertEquals('>', "HTTP-EQUIV=Refresh content=\"0; url=x\" >rest".charAt(end));
  }

  @Test
  public void printFormShowsTheLastForm() {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    PrintStream old = System.out;
    System.setOut(new PrintStream(out));
    try {
      // Lower-casing <FORM makes both forms match, and the printed output describes the later one.
      FormParser.printForm(PAGE.replace("<FORM", "<form"), "form");
    } finally {
      System.setOut(old);
    }
    String text = out.toString();
    assertTrue(text, text.contains("form action: http://b.example/bid"));
    assertTrue(text, text.contains("type=text name=maxbid value=null"));
    assertTrue(text, text.contains("url: http://b.example/bid?item=1001&maxbid="));
  }
}
