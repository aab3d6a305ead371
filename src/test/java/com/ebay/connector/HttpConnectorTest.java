/*
 * Exercises EbayDeConnector on page reading, meta refresh, form sending, sign-out and proxy use.
 * pageServer starts a local JDK HttpServer that answers each path from pages, or with a "none"
 * paragraph, and keeps every raw query in queries. This shows exactly what a request carried. The
 * sign-out and proxy tests use the simulated site from Site instead.
 */
package com.ebay.connector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;
import com.velvitro.Site;

public class HttpConnectorTest {

  /** Pages this test serves itself, by path; the raw query of each request is kept. */
  static final Map<String, String> pages = new HashMap<>();
  static final List<String> queries = new ArrayList<>();
  static String local;

  @BeforeClass
  public static void pageServer() throws Exception {
    // Port 0 lets the system pick a free port; local keeps the resulting base address.
    HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
    server.createContext("/", ex -> {
      queries.add(ex.getRequestURI().getRawQuery());
      // Unknown paths get a placeholder page rather than an error, so every request succeeds.
      byte[] page = pages.getOrDefault(ex.getRequestURI().getPath(), "<p>none</p>").getBytes("ISO-8859-1");
      ex.sendResponseHeaders(200, page.length);
      ex.getResponseBody().write(page);
      ex.close();
    });
    server.start();
    local = "http://localhost:" + server.getAddress().getPort();
  }

  @Test
  public void pagesAreReadWholeAndMetaRefreshFollowsRelativeTargetsButNotItself() throws Exception {
    EbayDeConnector connector = new EbayDeConnector();
    // A stream of just over one mebibyte comes back at full length, so reading does not stop at
    // some buffer size.
    assertEquals(1024 * 1024 + 10, connector.readStream(new ByteArrayInputStream(new byte[1024 * 1024 + 10])).length());
    pages.put("/a", "<html><head><meta http-equiv=\"Refresh\" content=\"0; url=/b\" ></head></html>");
    pages.put("/b", "<script>\nvar\n  seen = 1;\nvar pageName = \"B\";\n</script>");
    pages.put("/self", "<meta http-equiv=\"Refresh\" content=\"0; url=/self\" >\nvar pageName = \"Self\";");
    pages.put("/wait", "<meta http-equiv=\"Refresh\" content=\"30\" >\nvar pageName = \"Wait\";");
    // /a refreshes to the relative /b, and pageName is still found after a var statement that
    // spans several lines.
    assertEquals("B", connector.getVarValue("pageName", connector.fetchPage(new URL(local + "/a"), "")));
    // A refresh that points at its own address is not followed, so the page is returned instead of
    // looping.
    assertEquals("Self", connector.getVarValue("pageName", connector.fetchPage(new URL(local + "/self"), "")));
    // A refresh with only a delay and no url leaves the page as it is.
    assertEquals("Wait", connector.getVarValue("pageName", connector.fetchPage(new URL(local + "/wait"), "")));
  }

  @Test
  public void bidFormValuesAreSentEncoded() throws Exception {
    String form = "<form method=\"post\" action=\"" + local + "/bid\" >"
        + "<input type=\"hidden\" name=\"note\" value=\"a b&amp;c=d\" ><input type=\"text\" name=\"maxbid\" value=\"\" ></form>";
    new EbayDeConnector().prepareBid(new String[] {form, ""}, "12,50", "alice", "secret");
    // The hidden value's &amp; arrives as & and is encoded as %26, and the amount 12,50 fills the
    // empty maxbid field as 12%2C50.
    assertEquals("note=a+b%26c%3Dd&maxbid=12%2C50", queries.get(queries.size() - 1));
  }

  @Test
  public void signOutEndsTheSiteSession() throws Exception {
    Site.start(Site.ACCOUNTS, "item | 1001 | EUR | 12,50 | alice | 3 | 600 | - | Nikon F3 camera body");
    EbayDeConnector connector = new EbayDeConnector();
    URL item = new URL("http://cgi.ebay.de/ws/eBayISAPI.dll?ViewItem&item=1001");
    assertTrue(connector.signIn("alice", "secret"));
    // Signed in, the item page names the user as high bidder; after signOut the same fetch shows
    // the plain active page, so the site session itself ended.
    assertEquals("ViewItemHighBidder", connector.getVarValue("pageName", connector.fetchPage(item, "")));
    assertTrue(connector.signOut());
    assertEquals("ViewItemActive", connector.getVarValue("pageName", connector.fetchPage(item, "")));
  }

  @Test
  public void pagesGoThroughTheProxyOnceOneIsSet() throws Exception {
    Site.start(Site.ACCOUNTS, "item | 1001 | EUR | 12,50 | bob | 3 | 600 | - | Nikon F3 camera body");
    EbayDeConnector connector = new EbayDeConnector();
    // a host nothing resolves: only a proxy, which sees the full address, can fetch it
    URL item = new URL("http://cgi.ebay.example/ws/eBayISAPI.dll?ViewItem&item=1001");
    // setProxy is static and takes effect for the connector already created above.
    HttpConnector.setProxy("localhost", 80);
    try {
      assertEquals("ViewItemActive", connector.getVarValue("pageName", connector.fetchPage(item, "")));
    } finally {
      // An empty host and port 0 reset the proxy in finally, so later requests go direct even if
      // the assertion fails.
      HttpConnector.setProxy("", 0);
    }
    try {
      // Without the proxy the unresolvable host makes fetchPage throw an IOException.
      connector.fetchPage(item, "");
      fail("fetched without the proxy");
    } catch (IOException unknownHost) {
    }
  }
}
