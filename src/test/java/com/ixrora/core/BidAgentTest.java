/*
 * Tests BidAgent against the simulated site and reads the results from the log panel, the table
 * and the site itself. site clears the agent's saved data, seeds six items and drops old AppState
 * observers, then builds the log, agent and table. Every test then logs in first. Log text is
 * polled as HTML with whitespace collapsed. Site state is read through a fresh AuctionSearchApp
 * fetch, so it reflects what the site holds rather than the agent's copy.
 */
package com.ixrora.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.io.File;
import java.net.URL;

import javax.swing.JEditorPane;
import javax.swing.JTable;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.auction.search.AuctionItem;
import com.auction.search.AuctionSearchApp;
import com.ixrora.core.net.AppState;
import com.ixrora.view.ActivityLogPanel;
import com.velvitro.AuctionTablePanel;
import com.velvitro.Gui;
import com.velvitro.Site;

/** The agent joined to the auction table and the log as the main window joins them. */
public class BidAgentTest {

  static final String ITEM = "http://cgi.ebay.de/ws/eBayISAPI.dll?ViewItem&item=";
  static ActivityLogPanel log;
  static BidAgent agent;
  static AuctionTablePanel table;

  @BeforeClass
  public static void site() throws Exception {
    // listFiles gives null when the directory is missing, so the ternary falls back to an empty
    // array; clearing it keeps saved auctions from earlier runs out of the agent.
    for (File saved : new File(BidAgent.dataDir).listFiles() == null ? new File[0] : new File(BidAgent.dataDir).listFiles()) {
      saved.delete();
    }
    Site.start(Site.ACCOUNTS,
        "item | 2001 | EUR | 12,50 | bob | 3 | 40 | - | Pentax lens cap",
        "item | 2002 | EUR | 12,50 | bob | 3 | 20 | 20,00 | Nikon F3 camera body",
        "item | 2003 | EUR | 5,00 | - | 0 | 40 | - | Olympus OM-1 camera",
        "item | 2004 | EUR | 5,00 | - | 0 | 600 | - | Leica M3 rangefinder camera",
        "item | 2005 | EUR | 7,00 | - | 0 | 600 | - | Zeiss lens",
        "item | 2006 | EUR | 5,00 | - | 0 | 600 | - | Minolta flash");
    // Observers left by earlier tests in the same JVM are dropped before the new panels are built.
    AppState.getInstance().deleteObservers();
    log = new ActivityLogPanel();
    agent = new BidAgent();
    table = new AuctionTablePanel();
    agent.addAuctionListener(table);
    agent.addLoginListener(table);
  }

  @Before
  public void login() {
    // Runs before every test, since one test ends the site session behind the agent.
    assertTrue(agent.login("alice", "secret"));
  }

  static String log() {
    return Gui.text(Gui.first(log, JEditorPane.class)).replaceAll("\\s+", " ");
  }

  /** The item as the site shows it now. */
  static AuctionItem atSite(String id) throws Exception {
    return new AuctionSearchApp().fetchAuctionByUrl(ITEM + id);
  }

  static void open(String id) throws Exception {
    agent.startAuction(ITEM + id, "", "");
  }

  @Test
  public void amountBelowOrAtThePriceIsNotBid() throws Exception {
    open("2001");
    // below the price the agent gives up before asking the site
    agent.placeBid(ITEM + "2001", 2000, new int[] {12, 0});
    Gui.waitFor("overbid", () -> log().contains("Already overbid on <a href=\"" + ITEM + "2001\">"));
    // at the price the site refuses it
    agent.placeBid(ITEM + "2001", 2000, new int[] {12, 50});
    Gui.waitFor("refused", () -> log().contains("Error while bidding, probably overbid, on <a href=\"" + ITEM + "2001\">"));
    // connectors[0] is the EbayConnector, whose settings keep the error text the site returned.
    assertEquals("The amount is too small", ((com.ebay.connector.EbayConnector) agent.connectors[0]).settings.getProperty("ERROR"));
    // The refused bid leaves the site's leader and price unchanged.
    assertEquals("bob", atSite("2001").getBidder());
    assertEquals("12.50", atSite("2001").getCurrentPrice());
  }

  @Test
  public void outbidKeepsTheHigherMaximumAndTheRowTurnsLost() throws Exception {
    open("2002");
    agent.placeBid(ITEM + "2002", 2000, new int[] {15, 0});
    // The log reports "won!!!" once the site accepts the bid, even though the site below still
    // shows the other bidder ahead.
    Gui.waitFor("accepted", () -> log().contains("Nikon F3 camera body</a> won!!!"));
    AuctionItem item = atSite("2002");
    assertEquals("bob", item.getBidder());
    // The other bidder's higher maximum lifts the price to 15.50, and the bid count goes from 3 to
    // 4.
    assertEquals("15.50", item.getCurrentPrice());
    assertEquals("4", item.getBidCount());
    final JTable rows = Gui.first(table, JTable.class);
    int row = 0;
    // The row is found by title because row order in the table is not fixed.
    while (!"Nikon F3 camera body".equals(rows.getValueAt(row, 0))) {
      row++;
    }
    final int nikon = row;
    // The time column turns to "ended" once the auction's end has passed.
    Gui.waitFor("end", () -> "ended".equals(rows.getValueAt(nikon, 1)));
    Color[] color = new Color[1];
    // The renderer is asked on the event thread, and the one-element array lets the lambda hand
    // its colour back; red marks the lost auction.
    javax.swing.SwingUtilities.invokeAndWait(() -> color[0] = rows.prepareRenderer(rows.getCellRenderer(nikon, 0), nikon, 0).getBackground());
    assertEquals(Color.RED, color[0]);
  }

  @Test
  public void bidFailsWhenTheSiteSessionEndedBeforeBidTime() throws Exception {
    open("2003");
    // the site forgets the session; the agent still counts itself logged in
    agent.connectors[0].fetchPage(new URL("http://signin.ebay.de/ws/eBayISAPI.dll?SignOut"), "");
    agent.placeBid(ITEM + "2003", 2000, new int[] {6, 0});
    Gui.waitFor("failed", () -> log().contains("Error while bidding, probably overbid, on <a href=\"" + ITEM + "2003\">"));
    // The failed bid never reached the site, so its count stays 0.
    assertEquals("0", atSite("2003").getBidCount());
  }

  @Test
  public void bidPlacedSecondsBeforeTheEndIsConfirmedAtOnce() throws Exception {
    open("2006");
    // six seconds left: less than the confirm delay and the two seconds of the bid time
    ServerClock clock = ServerClock.getInstance();
    ((AuctionItem) agent.auctionsByUrl.get(ITEM + "2006")).setBidEnd(
        new java.util.Date(clock.getTimeIn("ebay.de") - clock.getZoneOffset("ebay.de") + 6000));
    agent.placeBid(ITEM + "2006", 2000, new int[] {6, 0});
    Gui.waitFor("accepted", () -> log().contains("Minolta flash</a> won!!!"));
    assertEquals("alice", atSite("2006").getBidder());
  }

  @Test
  public void cancelOrDeleteStopsAPendingBid() throws Exception {
    open("2004");
    agent.placeBid(ITEM + "2004", 2000, new int[] {6, 0});
    // bidThreads maps each item address to the thread waiting to place its bid.
    Thread waiting = (Thread) agent.bidThreads.get(ITEM + "2004");
    final AuctionItem item = (AuctionItem) agent.auctionsByUrl.get(ITEM + "2004");
    // The bid amount, written with a comma, shows when the bid has been registered.
    Gui.waitFor("bid under way", () -> "6,00".equals(item.getBidAmount()));
    assertTrue(waiting.isAlive());
    agent.cancelBid(ITEM + "2004");
    waiting.join(5000);
    // cancelBid ends the waiting thread within five seconds and clears the item's bid amount.
    assertFalse(waiting.isAlive());
    Gui.waitFor("cancel logged", () -> log().contains("Cancel bidding on <a href=\"" + ITEM + "2004\">"));
    assertEquals("", item.getBidAmount());

    agent.placeBid(ITEM + "2004", 2000, new int[] {6, 0});
    waiting = (Thread) agent.bidThreads.get(ITEM + "2004");
    // Removing the auction stops its bid thread and drops it from both bidThreads and
    // auctionsByUrl.
    agent.notifyAuctionRemoved(ITEM + "2004");
    waiting.join(5000);
    assertFalse(waiting.isAlive());
    assertTrue(agent.bidThreads.isEmpty());
    assertFalse(agent.auctionsByUrl.containsKey(ITEM + "2004"));
  }

  @Test
  public void zoneCorrectionRestartsPendingBids() throws Exception {
    open("2005");
    agent.placeBid(ITEM + "2005", 2000, new int[] {8, 0});
    final Thread first = (Thread) agent.bidThreads.get(ITEM + "2005");
    // 3600000 ms is one hour, logged as "1 hours added"; the pending bid thread is replaced by a
    // new one.
    ServerClock.getInstance().setUserOffset(3600000L);
    try {
      Gui.waitFor("restart", () -> first != agent.bidThreads.get(ITEM + "2005") && !first.isAlive());
      Gui.waitFor("offset logged", () -> log().contains("Time zone offset: 1 hours added"));
      Gui.waitFor("restart logged", () -> log().contains("Update bidding on <a href=\"" + ITEM + "2005\">"));
    } finally {
      // The offset and the pending bid are reset in finally so later tests neither inherit the
      // hour nor a waiting thread.
      ServerClock.getInstance().setUserOffset(0);
      agent.cancelBid(ITEM + "2005");
    }
  }

  @Test
  public void findAuctionListsTheMatchingItems() throws Exception {
    String text = agent.findAuction("lens").toString();
    // "lens" matches two titles; prices keep the non-breaking space the site writes between
    // currency and amount.
    assertTrue(text, text.startsWith("count = 2\n"));
    assertTrue(text, text.contains("item=2001\">Pentax lens cap </a> price: EUR\u00a012,50 bids: 3"));
    assertTrue(text, text.contains("item=2005\">Zeiss lens </a> price: EUR\u00a07,00 bids: 0"));
    // the first two rows are fetched as auctions
    assertTrue(text, text.contains("title.............: Pentax lens cap"));
    assertTrue(text, text.contains("title.............: Zeiss lens"));
    // A search with no match still answers, with a count of 0.
    assertTrue(agent.findAuction("zeppelin").toString().startsWith("count = 0\n"));
  }
}
