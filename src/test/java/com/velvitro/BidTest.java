/*
 * Drives one full bid through the user interface against a site process seeded with a single item.
 * The test logs in, opens the item, and works the modal bid dialog through several refused entries
 * to a confirmed limit. It then waits for the bid to be sent, for the win to be logged and for the
 * auction to end, and checks the row's text and colour at each stage. bidDialog answers one dialog
 * at a time, and background reads a row's colour as the table would paint it.
 */
package com.velvitro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Rectangle;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class BidTest {

  /** Fills the bid dialog (or its error repeat, titled with the error) and presses OK. */
  static void bidDialog(String title, String whole, String hundredths) throws Exception {
    JDialog dialog = Gui.window(JDialog.class, title);
    List<JTextField> fields = Gui.all(dialog.getContentPane(), JTextField.class);
    fields.get(0).setText(whole);
    fields.get(1).setText(hundredths);
    Gui.click(Gui.button(dialog.getContentPane(), "OK"));
    Gui.waitFor("dialog closed", () -> !dialog.isShowing());
  }

  /**
   * prepareRenderer touches Swing state, so it runs on the event thread. The selection is cleared
   * first because a selected row is painted in the selection colour, not its status colour. The
   * one-element array carries the colour out of the lambda.
   */
  static Color background(JTable table, int row) throws Exception {
    Color[] color = new Color[1];
    SwingUtilities.invokeAndWait(() -> {
      table.clearSelection();
      color[0] = table.prepareRenderer(table.getCellRenderer(row, 0), row, 0).getBackground();
    });
    return color[0];
  }

  @Test
  public void confirmedBidIsSentBeforeTheEndAndTheRowTurnsWon() throws Exception {
    Site.start(Site.ACCOUNTS, "item | 1001 | EUR | 12,50 | bob | 3 | 22 | 20,00 | Nikon F3 camera body");
    final BidAgentMainFrame frame = Gui.start();
    Gui.login("alice", "secret");
    Gui.waitFor("logged in", () -> frame.statusPanel.loginStatusLabel.getText().contains("logged in"));
    final JTable table = frame.auctionTablePanel.auctionTable;
    OpenAuctionTest.open(frame, OpenAuctionTest.ITEM + "1001");
    Gui.waitFor("row", () -> table.getRowCount() == 1);

    // the bid dialog is modal: open it without waiting for it to close
    Rectangle r = table.getCellRect(0, 0, true);
    // Gui.click would sit in invokeAndWait until the modal dialog closed, so only the menu lookup
    // is synchronous and doClick is queued.
    SwingUtilities.invokeLater(Gui.popup(table, r.x + 5, r.y + 5, "Bid on this auction")::doClick);
    // "twelve" is not a number, so the dialog comes back titled with the whole-numbers error.
    bidDialog("Bid on this auction", "twelve", "50");
    // hundredths beyond 99 are refused too
    bidDialog("Please enter whole numbers only", "12", "505");
    // 12,50 equals the current price, so this entry is refused and the next dialog carries the
    // price error.
    bidDialog("Please enter whole numbers only", "12", "50");
    bidDialog("The max bid must be above the current price", "25", "0");
    // 25,00 passes both checks and leads to a yes/no confirmation before anything is sent.
    JDialog confirm = Gui.window(JDialog.class, "Confirm your bid");
    Gui.click(Gui.button(confirm.getContentPane(), "Yes"));
    Gui.waitFor("limit", () -> "25.00 Euro".equals(OpenAuctionTest.cell(frame, 0, AuctionTablePanel.COL_MAX_BID)));
    assertEquals("5.0 seconds", OpenAuctionTest.cell(frame, 0, AuctionTablePanel.COL_BID_IN_LAST));
    // While the confirmed bid waits, the row is painted in Color.BLUE.darker(); it turns green
    // only after the win.
    assertEquals(Color.BLUE.darker(), background(table, 0));

    // These waits follow the program's order: the confirmation countdown is logged, then the win,
    // then the time-left cell reads "ended".
    Gui.waitFor("confirm countdown", () -> LoginTest.log(frame).contains("Bid placed, confirming in"));
    Gui.waitFor("bid result", () -> LoginTest.log(frame).contains("Nikon F3 camera body</a> won!!!"));
    Gui.waitFor("auction end", () -> "ended".equals(OpenAuctionTest.cell(frame, 0, AuctionTablePanel.COL_TIME_LEFT)));
    // bob's hidden maximum of 20,00 is beaten by one step
    assertEquals("20.50 Euro", OpenAuctionTest.cell(frame, 0, AuctionTablePanel.COL_CURR_PRICE));
    assertEquals("alice", OpenAuctionTest.cell(frame, 0, AuctionTablePanel.COL_HIGH_BIDDER));
    assertEquals(Color.GREEN, background(table, 0));
    frame.dispose();
  }
}
