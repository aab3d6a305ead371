/*
 * Runs the two command-line entry points against the simulated site from Site and checks what they
 * print. It also checks the page copy they leave in the working directory. site fills the site
 * with two items before any test runs. run clears old copies and captures System.out while main
 * runs, then requires exactly one numbered page.html file holding the item title. A direct
 * parseAuction call checks that a running item page without an end is refused with an
 * AuctionException.
 */
package com.auction.search;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

import com.velvitro.Site;

public class FetcherMainTest {

  @BeforeClass
  public static void site() throws Exception {
    Site.start(Site.ACCOUNTS,
        "item | 1001 | EUR | 12,50 | bob | 3 | 600 | - | Nikon F3 camera body",
        "item | 1002 | US $ | 30,00 | - | 0 | 600 | - | Leica M3 rangefinder camera");
  }

  /** Runs the entry point, returns what it printed, and checks the page copy it kept. */
  static String run(boolean global, String url, String title) throws Exception {
    // Removes copies left by earlier runs, so the count after main sees only this run's file.
    for (File old : new File(".").listFiles((dir, name) -> name.endsWith("page.html"))) {
      old.delete();
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    PrintStream old = System.out;
    System.setOut(new PrintStream(out));
    try {
      if (global) {
        EbayAuctionFetcher.main(new String[] {url});
      } else {
        AuctionSearchApp.main(new String[] {url});
      }
    } finally {
      // Restored in finally, so a failing main does not leave System.out captured for later tests.
      System.setOut(old);
    }
    // The copy's name is digits followed by page.html; it is read as ISO-8859-1 to match how the
    // page bytes are kept.
    File[] copies = new File(".").listFiles((dir, name) -> name.matches("\\d+page\\.html"));
    assertTrue(1 == copies.length && new String(Files.readAllBytes(copies[0].toPath()), "ISO-8859-1").contains(title));
    return out.toString();
  }

  @Test
  public void auctionSearchAppPrintsTheParsedAuction() throws Exception {
    String printed = run(false, "http://cgi.ebay.de/ws/eBayISAPI.dll?ViewItem&item=1001", "Nikon F3 camera body");
    assertTrue(printed, printed.contains("title.............: Nikon F3 camera body"));
    // The site's price 12,50 is printed with a decimal point.
    assertTrue(printed, printed.contains("current price.....: 12.50"));
    assertTrue(printed, printed.contains("current bids count: 3"));
  }

  @Test
  public void ebayAuctionFetcherReadsAComItemThroughEbayDe() throws Exception {
    String printed = run(true, "http://cgi.ebay.com/ws/eBayISAPI.dll?ViewItem&item=1002", "Leica M3");
    assertTrue(printed, printed.contains("title.............: Leica M3 rangefinder camera"));
    assertTrue(printed, printed.contains("current price.....: 30.00"));
    // The .com address is printed as the ebay.de address of the same item, which is where it was
    // read.
    assertTrue(printed, printed.contains("auction url.......: http://cgi.ebay.de/ws/eBayISAPI.dll?ViewItem&item=1002"));
    // an ebay.de address is read as it is
    printed = run(true, "http://cgi.ebay.de/ws/eBayISAPI.dll?ViewItem&item=1001", "Nikon F3");
    assertTrue(printed, printed.contains("title.............: Nikon F3 camera body"));
  }

  @Test
  public void runningItemPageWithoutAnEndIsRejected() throws Exception {
    // The page has a title, a price and a bid count but no end time.
    String page = "<html><head><title>eBay: (1003) - Lens</title></head><body><b>EUR\u00a05,00</b><td>0 bids</td></body></html>";
    try {
      new AuctionSearchApp().parseAuction(page, new AuctionItem());
      fail("parsed without an end");
    } catch (AuctionException e) {
      assertTrue(e.getMessage(), e.getMessage().startsWith("Could not read the end of the auction"));
    }
  }
}
