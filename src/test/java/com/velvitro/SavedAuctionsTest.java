/*
 * Checks how saved auctions survive a restart. Saving splits the open auctions between a shared
 * file and the logged-in user's own file, and auctions carrying a bid go to the user's file. A new
 * start reopens the shared auctions at once, and the user's own ones, with their bid, only after
 * that user logs in. The pending bid is injected as the bid dialog would send it, saved, cancelled
 * with the closing frame, and resumed by the next start until it wins.
 */
package com.velvitro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.swing.JTable;

import org.junit.Test;

import com.auction.search.AuctionSearchApp;
import com.velvitro.event.DataEvent;

public class SavedAuctionsTest {

  static String read(File file) throws Exception {
    // Reads the whole file and decodes it as UTF-8.
    return new String(Files.readAllBytes(file.toPath()), "UTF-8");
  }

  @Test
  public void exitSavesTheAuctionsAndTheNextStartReopensThemAndResumesTheBid() throws Exception {
    File dir = new File(System.getProperty("user.home"), "bidnobble");
    File shared = new File(dir, "bidnobble.xml");
    File alices = new File(dir, "alice_bidnobble.xml");
    // Files left by earlier runs are deleted first, so only this test's auctions can be reopened.
    shared.delete();
    alices.delete();
    Site.start(Site.ACCOUNTS,
        "item | 1001 | EUR | 12,50 | bob | 3 | 600 | - | Nikon F3 camera body",
        "item | 1002 | EUR | 30,00 | - | 0 | 20 | - | Leica M3 rangefinder camera");
    final String nikon = OpenAuctionTest.ITEM + "1001";
    final String leica = OpenAuctionTest.ITEM + "1002";
    final BidAgentMainFrame frame = Gui.start();
    Gui.login("alice", "secret");
    Gui.waitFor("logged in", () -> frame.statusPanel.loginStatusLabel.getText().contains("logged in"));
    OpenAuctionTest.open(frame, nikon);
    Gui.waitFor("row", () -> frame.auctionTablePanel.auctionTable.getRowCount() == 1);
    OpenAuctionTest.open(frame, leica);
    Gui.waitFor("rows", () -> frame.auctionTablePanel.auctionTable.getRowCount() == 2);
    // what the bid dialog sends once the user confirms 31,00 in the last 2 seconds
    frame.onBidPlaced(new DataEvent(frame.auctionTablePanel, leica, 2000, new int[] {31, 0}));
    Gui.waitFor("bid pending", () -> "31,00".equals(bidOf(frame, leica))
        && LoginTest.log(frame).contains("Bid placed, confirming in"));

    BidAgentMainFrameTest.saveSettings(frame);
    // The saved XML escapes & in the address as &amp;, so the expected text is escaped the same
    // way.
    assertTrue(read(shared).contains("<url>" + nikon.replace("&", "&amp;") + "</url>"));
    // The auction with a bid is absent from the shared file; it is written only to the user's
    // file.
    assertFalse(read(shared).contains("item=1002"));
    String own = read(alices);
    assertTrue(own, own.contains("<url>" + leica.replace("&", "&amp;") + "</url>"));
    assertTrue(own, own.contains("<bidamount>31,00</bidamount>") && own.contains("<bidinlast>2000</bidinlast>"));
    // the program ends here; its pending bid goes with it
    frame.auctionEngine.cancelBid(leica);
    frame.dispose();

    final BidAgentMainFrame next = Gui.start();
    final JTable table = next.auctionTablePanel.auctionTable;
    Gui.waitFor("shared auction reopened", () -> table.getRowCount() == 1);
    assertEquals("Nikon F3 camera body", OpenAuctionTest.cell(next, 0, AuctionTablePanel.COL_TITLE));
    // The shared auction comes back with no limit, so its max-bid cell is empty.
    assertEquals("", OpenAuctionTest.cell(next, 0, AuctionTablePanel.COL_MAX_BID));
    Gui.login("alice", "secret");
    // The user's own auction is read only after login, which brings the row count to two.
    Gui.waitFor("own auction back", () -> table.getRowCount() == 2);
    assertEquals("31.00 Euro", OpenAuctionTest.cell(next, 1, AuctionTablePanel.COL_MAX_BID));
    Gui.waitFor("bid placed", () -> LoginTest.log(next).contains("Leica M3 rangefinder camera</a> won!!!"));
    // fetchAuctionByUrl reads the item from the site directly, showing the resumed bid really
    // reached it.
    assertEquals("alice", new AuctionSearchApp().fetchAuctionByUrl(leica).getBidder());
    next.dispose();
  }

  static String bidOf(BidAgentMainFrame frame, String url) {
    // An address not in the table yields an empty amount rather than a lookup on a missing key.
    return frame.auctionTablePanel.auctionItems.containsKey(url)
        ? ((com.auction.search.AuctionItem) frame.auctionTablePanel.auctionItems.get(url)).getBidAmount() : "";
  }
}
