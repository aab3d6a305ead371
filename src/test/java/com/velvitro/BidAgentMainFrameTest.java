/*
 * Checks BidAgentMainFrame's View toggles, its saved window layout and the address field's popup
 * menu. Gui.start and Gui.login open a frame as the program does at start. saveSettings calls the
 * frame's private save step through reflection. The first test clears the package preferences
 * before and after, so the second frame reads only what the first one saved.
 */
package com.velvitro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Rectangle;
import java.lang.reflect.Method;
import java.util.prefs.Preferences;

import javax.swing.JMenu;
import javax.swing.JMenuBar;

import org.junit.Test;

public class BidAgentMainFrameTest {

  static void saveSettings(BidAgentMainFrame frame) throws Exception {
    // what the window's close and File > Exit do before the program ends
    Method save = BidAgentMainFrame.class.getDeclaredMethod("saveSettings");
    // setAccessible is needed because saveSettings is private.
    save.setAccessible(true);
    save.invoke(frame);
  }

  @Test
  public void windowPartsAndViewTogglesComeBackAtTheNextStart() throws Exception {
    Preferences prefs = Preferences.userNodeForPackage(BidAgentMainFrame.class);
    prefs.clear();
    try {
      windowPartsAndViewToggles();
    } finally {
      // later starts show every part again
      prefs.clear();
    }
  }

  void windowPartsAndViewToggles() throws Exception {
    BidAgentMainFrame frame = Gui.start();
    Gui.login(null, null);
    JMenuBar menus = frame.getJMenuBar();
    assertEquals("File", menus.getMenu(0).getText());
    assertEquals("Help", menus.getMenu(2).getText());
    JMenu view = menus.getMenu(1);
    assertTrue(frame.loginToolBar.timePanel.isShowing());
    assertTrue(frame.auctionTablePanel.isShowing());
    assertTrue(frame.activityLogPanel.isShowing());
    assertTrue(frame.statusPanel.isShowing());

    // This divider position is checked again after the restart.
    frame.splitPane.setDividerLocation(222);
    Gui.click(Gui.button(view, "Activity log"));
    Gui.click(Gui.button(view, "Status bar"));
    Gui.click(Gui.button(view, "Toolbar"));
    assertFalse(frame.activityLogPanel.isShowing());
    assertTrue(frame.auctionTablePanel.isShowing());
    assertFalse(frame.statusPanel.isShowing());
    assertFalse(frame.loginToolBar.isShowing());
    // The bounds are set after the toggles, and saveSettings keeps both.
    frame.setBounds(50, 60, 700, 500);
    saveSettings(frame);
    frame.dispose();

    frame = Gui.start();
    Gui.login(null, null);
    view = frame.getJMenuBar().getMenu(1);
    // Position, size and divider come back exactly as saved.
    assertEquals(new Rectangle(50, 60, 700, 500), frame.getBounds());
    assertEquals(222, frame.splitPane.getDividerLocation());
    assertFalse(frame.activityLogPanel.isShowing());
    assertTrue(frame.auctionTablePanel.isShowing());
    assertFalse(frame.statusPanel.isShowing());
    assertFalse(frame.loginToolBar.isShowing());
    // The View item's check mark matches the hidden log.
    assertFalse(Gui.button(view, "Activity log").isSelected());
    // showing the log again puts the table back into the split pane
    Gui.click(Gui.button(view, "Activity log"));
    assertTrue(frame.activityLogPanel.isShowing());
    assertTrue(frame.auctionTablePanel.isShowing());
    frame.dispose();
  }

  @Test
  public void addressMenuEditsTheFieldAndLogLinksOpenTheBrowser() throws Exception {
    Site.start(Site.ACCOUNTS);
    BidAgentMainFrame frame = Gui.start();
    Gui.login(null, null);
    final javax.swing.JTextField address = Gui.first(frame.contentPanel, javax.swing.JTextField.class);
    address.setText("http://www.ebay.de/");
    // nothing selected: only select all (and paste) are offered
    assertFalse(Gui.popup(address, 5, 5, "Delete").isEnabled());
    Gui.click(Gui.popup(address, 5, 5, "Select all"));
    assertEquals("http://www.ebay.de/", address.getSelectedText());
    Gui.click(Gui.popup(address, 5, 5, "Copy"));
    // Copy put the selected text on the clipboard, so after Delete empties the field, Paste brings
    // it back.
    Gui.click(Gui.popup(address, 5, 5, "Delete"));
    assertEquals("", address.getText());
    Gui.click(Gui.popup(address, 5, 5, "Paste"));
    assertEquals("http://www.ebay.de/", address.getText());

    final javax.swing.JEditorPane log = Gui.first(frame.activityLogPanel, javax.swing.JEditorPane.class);
    // Activating a link in the log opens a Browser window, which Gui.window finds and closes.
    javax.swing.SwingUtilities.invokeAndWait(() -> log.fireHyperlinkUpdate(new javax.swing.event.HyperlinkEvent(
        log, javax.swing.event.HyperlinkEvent.EventType.ACTIVATED, Gui.url("http://www.ebay.de/"))));
    Gui.window(com.ebay.connector.BrowserFrame.class, "Browser").dispose();
    frame.dispose();
  }
}
