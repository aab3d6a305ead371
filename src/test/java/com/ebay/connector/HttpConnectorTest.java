package com.ebay.connector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.URL;

import org.junit.Test;

import com.velvitro.Site;

public class HttpConnectorTest {

  @Test
  public void pagesGoThroughTheProxyOnceOneIsSet() throws Exception {
    Site.start(Site.ACCOUNTS, "item | 1001 | EUR | 12,50 | bob | 3 | 600 | - | Nikon F3 camera body");
    EbayDeConnector connector = new EbayDeConnector();
    // a host nothing resolves: only a proxy, which sees the full address, can fetch it
    URL item = new URL("http://cgi.ebay.example/ws/eBayISAPI.dll?ViewItem&item=1001");
    HttpConnector.setProxy("localhost", 80);
    try {
      assertEquals("ViewItemActive", connector.getVarValue("pageName", connector.fetchPage(item, "")));
    } finally {
      HttpConnector.setProxy("", 0);
    }
    try {
      connector.fetchPage(item, "");
      fail("fetched without the proxy");
    } catch (IOException unknownHost) {
    }
  }
}
