/*
 * Checks that CookieManager stores cookies from responses and sends them back as one Cookie
 * request header. The responses come from answer, a connection that never touches the network and
 * lists Set-Cookie values by header index. The sending side comes from sent, which opens a request
 * without connecting, lets applyCookies fill it, and reads the header back.
 */
package com.auction.connector.CookieManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;

public class CookieManagerTest {

  /** An answer carrying the given Set-Cookie headers, without a network. */
  static HttpURLConnection answer(String url, final String... setCookies) throws Exception {
    return new HttpURLConnection(new URL(url)) {
      public String getHeaderFieldKey(int i) {
        // Index 1 is Content-Type, indexes 2 to length+1 are Set-Cookie, and anything past that is
        // null, which ends a header scan; with two cookies, index 3 is the second cookie and index
        // 4 is null.
        return i == 1 ? "Content-Type" : i - 1 <= setCookies.length ? "Set-Cookie" : null;
      }
      public String getHeaderField(int i) {
        return i == 1 ? "text/html" : i - 1 <= setCookies.length ? setCookies[i - 2] : null;
      }
      public void connect() {}
      public void disconnect() {}
      public boolean usingProxy() { return false; }
    };
  }

  static String sent(CookieManager cookies, String url) throws Exception {
    // openConnection only builds the request object, so request properties can still be set and
    // read before any connect.
    HttpURLConnection request = (HttpURLConnection) new URL(url).openConnection();
    cookies.applyCookies(request);
    return request.getRequestProperty("Cookie");
  }

  @Test
  public void oneJarServesEveryHostOfTheDomain() throws Exception {
    CookieManager cookies = new CookieManager();
    cookies.storeCookies(answer("https://signin.ebay.de/x", "session=abc; path=/", "lang=de"));
    cookies.storeCookies(answer("https://signin.ebay.de/x", "session=def; path=/"));
    String header = sent(cookies, "http://cgi.ebay.de/item");
    // the later cookie of the same name replaces the first; attributes are not sent
    assertEquals(2, header.split("; ").length);
    assertEquals(true, header.contains("session=def"));
    assertEquals(true, header.contains("lang=de"));
    // Cookies from signin.ebay.de reach cgi.ebay.de but not cgi.ebay.com, where no Cookie header
    // is set at all.
    assertNull(sent(cookies, "http://cgi.ebay.com/item"));
  }

  @Test
  public void secureCookiesGoOnlyOverHttps() throws Exception {
    CookieManager cookies = new CookieManager();
    cookies.storeCookies(answer("https://signin.ebay.de/x", "token=t1; secure", "id=7; Secure; path=/"));
    // Over plain http every stored cookie is secure, so the header is set but empty, unlike the
    // absent header for the other domain; both "secure" and "Secure" count.
    assertEquals("", sent(cookies, "http://cgi.ebay.de/item"));
    String header = sent(cookies, "https://signin.ebay.de/item");
    assertEquals(true, header.contains("token=t1") && header.contains("id=7"));
  }
}
