/*
 * Checks how AuctionItem renders its remaining time as words and itself as an XML element.
 * setTimeLeft counts milliseconds from now, so each value adds half a second to stay on the same
 * whole second while the calls run.
 */
package com.auction.search;

import static org.junit.Assert.assertEquals;

import java.util.Date;

import org.junit.Test;

public class AuctionItemTest {

  @Test
  public void timeLeftTextNamesEachUnitInSingularOrPlural() {
    AuctionItem item = new AuctionItem();
    // the extra half second absorbs the time since the item was made
    item.setTimeLeft(700000500L);
    assertEquals("1 week 1 day 2 hours 26 mins 40 secs", item.getTimeLeftText());
    item.setTimeLeft((3600 + 60 + 1) * 1000L + 500);
    assertEquals("1 hour 1 min 1 sec", item.getTimeLeftText());
    item.setTimeLeft(2 * 86400 * 1000L + 500);
    // Zero units are left out, so only the days part remains, with its trailing space.
    assertEquals("2 days ", item.getTimeLeftText());
  }

  @Test
  public void timeLeftTextOfEndedAndInactiveItems() {
    AuctionItem item = new AuctionItem();
    // A fresh item with no time set reads "ended".
    assertEquals("ended", item.getTimeLeftText());
    // an end that lies more than a second back
    item.setTimeLeft(1);
    try {
      Thread.sleep(1100);
    } catch (InterruptedException e) {
    }
    // An end already passed reads "0 secs"; only the fresh item above reads "ended".
    assertEquals("0 secs", item.getTimeLeftText());
  }

  @Test
  public void xmlLinePrefersThePageAddressAndEscapesAmpersands() {
    AuctionItem item = AuctionItem.forUrl("http://cgi.ebay.de/ws/eBayISAPI.dll?ViewItem&item=1");
    item.setBidEnd(new Date(1234567890000L));
    // With no page address set, the url element holds the address given to forUrl; the end is
    // written as epoch milliseconds and & becomes &amp;.
    assertEquals("<auction>\n  <url>http://cgi.ebay.de/ws/eBayISAPI.dll?ViewItem&amp;item=1</url>\n"
        + "  <bidamount></bidamount>\n  <bidinlast></bidinlast>\n"
        + "  <endtime>1234567890000</endtime>\n</auction>",
        item.toXml("", "  ").replace(System.getProperty("line.separator"), "\n"));
    item.setPageUrl("http://cgi.ebay.com/x?a=1&b=2");
    item.setBidAmount("12,50");
    item.setBidInLast("5000");
    // The first argument indents the auction element and the second adds to each child, so
    // children start with four spaces.
    String xml = item.toXml("  ", "  ");
    assertEquals(true, xml.contains("    <url>http://cgi.ebay.com/x?a=1&amp;b=2</url>"));
    assertEquals(true, xml.contains("<bidamount>12,50</bidamount>"));
    assertEquals(true, xml.contains("<bidinlast>5000</bidinlast>"));
  }
}
