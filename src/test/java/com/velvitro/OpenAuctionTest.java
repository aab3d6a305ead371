/*
 * Tests opening auctions by typed address. Rows appear with parsed columns, and bad or unsupported
 * addresses raise an error dialog. Rows count down, refresh from the site on request, and are
 * removed through the table's popup menu. The class starts the site with three items: an open euro
 * item with bids, an open dollar item with none, and one that the table shows as ended. open,
 * refused, cell and menu are reused by the other tests.
 */
package com.velvitro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Rectangle;
import java.net.URL;

import javax.swing.JDialog;
import javax.swing.JTextField;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ebay.connector.EbayDeConnector;

public class OpenAuctionTest {

  /**
   * The item page prefix; tests append the item number.
   */
  static final String ITEM = "http://cgi.ebay.de/ws/eBayISAPI.dll?ViewItem&item=";

  @BeforeClass
  public static void site() throws Exception {
    Site.start(Site.ACCOUNTS,
        "item | 1001 | EUR | 12,50 | bob | 3 | 600 | 20,00 | Nikon F3 camera body",
        "item | 1002 | US $ | 30,00 | - | 0 | 600 | - | Leica M3 rangefinder camera",
        "item | 1004 | EUR | 45,00 | bob | 7 | -60 | - | Olympus OM-1 camera");
  }

  /** Types the address into the address bar and presses Go, as the user does. */
  static void open(BidAgentMainFrame frame, String address) throws Exception {
    // The first text field in the content panel is the address bar.
    Gui.first(frame.contentPanel, JTextField.class).setText(address);
    Gui.click(Gui.button(frame.contentPanel, "Go"));
  }

  /** Opening the address gives an error dialog with this text; closes it. */
  static void refused(BidAgentMainFrame frame, String address, String message) throws Exception {
    open(frame, address);
    final JDialog error = Gui.window(JDialog.class, "Address error");
    String text = "";
    // The label texts are joined with "|" after each one. Prefixing one more "|" lets the message
    // match the start of any label, including the first.
    for (javax.swing.JLabel label : Gui.all(error.getContentPane(), javax.swing.JLabel.class)) {
      text += label.getText() + "|";
    }
    // For example, labels "This auction site is not supported" and "OK" give "This auction site is
    // not supported|OK|". With the "|" prefix, that contains "|This auction site is not
    // supported".
    assertTrue(text, ("|" + text).contains("|" + message));
    Gui.click(Gui.button(error.getContentPane(), "OK"));
    Gui.waitFor("dialog closed", () -> !error.isShowing());
  }

  static String cell(BidAgentMainFrame frame, int row, int column) {
    // String.valueOf turns a null cell into "null"; every cell is compared as text.
    return String.valueOf(frame.auctionTablePanel.auctionTable.getValueAt(row, column));
  }

  static String menu(BidAgentMainFrame frame, int row, String item) throws Exception {
    Rectangle r = frame.auctionTablePanel.auctionTable.getCellRect(row, 0, true);
    // Gui.click is enough here because these items open no modal dialog.
    Gui.click(Gui.popup(frame.auctionTablePanel.auctionTable, r.x + 5, r.y + 5, item));
    return item;
  }

  @Test
  public void openedAuctionsShowRowsThatCountDownRefreshAndDelete() throws Exception {
    final BidAgentMainFrame frame = Gui.start();
    // Cancelling login leaves the program logged out; opening auctions needs no session.
    Gui.login(null, null);
    final javax.swing.JTable table = frame.auctionTablePanel.auctionTable;
    // An address without a scheme is still accepted.
    open(frame, "cgi.ebay.de/ws/eBayISAPI.dll?ViewItem&item=1001");
    Gui.waitFor("first row", () -> table.getRowCount() == 1);
    assertEquals("Nikon F3 camera body", cell(frame, 0, AuctionTablePanel.COL_TITLE));
    assertEquals("bob", cell(frame, 0, AuctionTablePanel.COL_HIGH_BIDDER));
    assertEquals("3", cell(frame, 0, AuctionTablePanel.COL_PLACED_BIDS));
    assertEquals("12.50 Euro", cell(frame, 0, AuctionTablePanel.COL_CURR_PRICE));
    // an ebay.com address is read through ebay.de and keeps its own currency
    open(frame, "http://cgi.ebay.com/ws/eBayISAPI.dll?ViewItem&item=1002");
    Gui.waitFor("second row", () -> table.getRowCount() == 2);
    // The price shows the item's own currency, "30.00 USD", though the page is read through the
    // other site.
    assertEquals("30.00 USD", cell(frame, 1, AuctionTablePanel.COL_CURR_PRICE));
    assertEquals("http://cgi.ebay.com/ws/eBayISAPI.dll?ViewItem&item=1002", cell(frame, 1, AuctionTablePanel.COL_URL));
    open(frame, ITEM + "1004");
    Gui.waitFor("third row", () -> table.getRowCount() == 3);
    assertEquals("ended", cell(frame, 2, AuctionTablePanel.COL_TIME_LEFT));
    Gui.waitFor("finished logged", () -> LoginTest.log(frame).contains("Auction finished"));

    open(frame, "   ");
    // Go reads the field on its own thread: let it read the blank before the next address
    Thread.sleep(500);
    refused(frame, "www.example.com", "This is not an auction address");
    refused(frame, "http://cgi.ebay.it/ws/eBayISAPI.dll?ViewItem&item=1001", "This auction site is not supported");
    // the EUR item read as an ebay.com item has no US $ price
    refused(frame, "http://cgi.ebay.com/ws/eBayISAPI.dll?ViewItem&item=1001", "No price found in the currency US $");
    // an item the site doesn't have is logged as not loaded, and no longer counts as loading
    open(frame, ITEM + "9999");
    Gui.waitFor("load error logged", () -> LoginTest.log(frame).contains("Could not load auction <a href=\"" + ITEM + "9999\">"));
    // The loading counter must fall back to zero after the failed load; the spaces are part of the
    // label text.
    Gui.waitFor("nothing loading", () -> frame.statusPanel.loadingLabel.getText().equals(" Loading: 0 "));
    // The failed item adds no row, so the count stays at three.
    assertEquals(3, table.getRowCount());

    // The time-left text is read once, and any change proves the countdown is ticking.
    final String left = cell(frame, 0, AuctionTablePanel.COL_TIME_LEFT);
    Gui.waitFor("count down", () -> !left.equals(cell(frame, 0, AuctionTablePanel.COL_TIME_LEFT)));

    // another bidder bids at the site; updating the row shows it
    EbayDeConnector bob = new EbayDeConnector();
    assertTrue(bob.signIn("bob", "hunter2"));
    assertTrue(bob.placeBid(bob.fetchPage(new URL(ITEM + "1002"), ""), "35,00", "bob", "hunter2", ITEM + "1002"));
    menu(frame, 1, "Update this auction");
    Gui.waitFor("bob's bid", () -> "bob".equals(cell(frame, 1, AuctionTablePanel.COL_HIGH_BIDDER)));
    // The placed-bids count goes from 0 to 1 with that single bid.
    assertEquals("1", cell(frame, 1, AuctionTablePanel.COL_PLACED_BIDS));

    // Deleting through row 0's menu removes the first item, so the dollar item moves up to row 0.
    menu(frame, 0, "Delete selected");
    Gui.waitFor("row deleted", () -> table.getRowCount() == 2);
    assertEquals("Leica M3 rangefinder camera", cell(frame, 0, AuctionTablePanel.COL_TITLE));
    // Only the ended item is removed; the open one stays.
    menu(frame, 0, "Delete finished");
    Gui.waitFor("finished deleted", () -> table.getRowCount() == 1);
    assertEquals("Leica M3 rangefinder camera", cell(frame, 0, AuctionTablePanel.COL_TITLE));
    menu(frame, 0, "Delete all");
    Gui.waitFor("all deleted", () -> table.getRowCount() == 0);
    // a secure address is opened as typed
    open(frame, "https://signin.ebay.de/ws/eBayISAPI.dll?ViewItem&item=1001");
    Gui.waitFor("secure row", () -> table.getRowCount() == 1);
    assertEquals("Nikon F3 camera body", cell(frame, 0, AuctionTablePanel.COL_TITLE));
    frame.dispose();
  }
}
