/*
 * Tests login through the dialog: a refused password, login and logout shown in the status bar,
 * the title and the toolbar, and the choice of account site. The class starts the site process
 * with the two accounts only. The second test restarts it with one item so the session can be
 * checked against an item page. log returns the activity log with each run of whitespace collapsed
 * to one space, so phrases split by the pane's HTML formatting still match.
 */
package com.velvitro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.swing.JEditorPane;

import org.junit.BeforeClass;
import org.junit.Test;

public class LoginTest {

  @BeforeClass
  public static void site() throws Exception {
    Site.start(Site.ACCOUNTS);
  }

  static String log(BidAgentMainFrame frame) {
    return Gui.text(Gui.first(frame.activityLogPanel, JEditorPane.class)).replaceAll("\\s+", " ");
  }

  @Test
  public void refusedPasswordAsksAgainThenLoginAndLogoutShowInStatusTitleAndToolbar() throws Exception {
    final BidAgentMainFrame frame = Gui.start();
    Gui.login("alice", "wrong");
    // The failure title contains "Login", so the next Gui.login call finds and answers this
    // repeated dialog.
    Gui.window(javax.swing.JDialog.class, "Login failed, please try again");
    Gui.waitFor("refusal logged", () -> log(frame).contains("Unable to log in user alice"));
    Gui.login("alice", "secret");
    Gui.waitFor("logged in", () -> frame.statusPanel.loginStatusLabel.getText().contains("logged in"));
    assertTrue(frame.getTitle().endsWith("User: alice"));
    Gui.waitFor("login logged", () -> log(frame).contains("alice logged in successfully"));
    // assertSame compares identity, so the button must hold the toolbar's own logoutIcon object,
    // not an equal copy.
    assertSame(frame.loginToolBar.logoutIcon, frame.loginToolBar.loginButton.getIcon());

    Gui.click(Gui.button(frame.getJMenuBar().getMenu(0), "Logout"));
    Gui.waitFor("logged out", () -> frame.statusPanel.loginStatusLabel.getText().contains("logged out"));
    assertSame(frame.loginToolBar.loginIcon, frame.loginToolBar.loginButton.getIcon());

    // the toolbar button logs in again, and out
    Gui.waitFor("button enabled", () -> frame.loginToolBar.loginButton.isEnabled());
    Gui.click(frame.loginToolBar.loginButton);
    Gui.login("alice", "secret");
    Gui.waitFor("logged in", () -> frame.statusPanel.loginStatusLabel.getText().contains("logged in"));
    Gui.waitFor("button enabled", () -> frame.loginToolBar.loginButton.isEnabled());
    Gui.click(frame.loginToolBar.loginButton);
    Gui.waitFor("logged out", () -> frame.statusPanel.loginStatusLabel.getText().contains("logged out"));
    frame.dispose();
  }

  @Test
  public void chosenAccountSiteSignsInWithItsConnector() throws Exception {
    Site.start(Site.ACCOUNTS, "item | 1001 | EUR | 12,50 | alice | 3 | 600 | - | Nikon F3 camera body");
    final BidAgentMainFrame frame = Gui.start();
    final javax.swing.JComboBox sites = Gui.first(Gui.window(javax.swing.JDialog.class, "Login").getContentPane(),
        javax.swing.JComboBox.class);
    assertEquals("www.ebay.de", sites.getItemAt(0));
    // Index 1 selects the second account site before the credentials are sent.
    javax.swing.SwingUtilities.invokeAndWait(() -> sites.setSelectedIndex(1));
    Gui.login("alice", "secret");
    Gui.waitFor("logged in", () -> frame.statusPanel.loginStatusLabel.getText().contains("logged in"));
    assertEquals(1, LoginDialog.getInstance(frame).getSelectedIndex());
    // only the chosen site's connector carries the session: the site shows alice as high bidder to it
    java.lang.reflect.Field field = com.ixrora.core.BidAgent.class.getDeclaredField("connectors");
    field.setAccessible(true);
    com.ebay.connector.EbayConnector[] connectors = new com.ebay.connector.EbayConnector[2];
    System.arraycopy(field.get(frame.auctionEngine), 0, connectors, 0, 2);
    java.net.URL item = Gui.url(OpenAuctionTest.ITEM + "1001");
    // The page name the site returns shows which session each connector holds. The connector at
    // the chosen index sees the high-bidder page, and the other sees the plain active page.
    assertEquals("ViewItemHighBidder", connectors[1].getVarValue("pageName", connectors[1].fetchPage(item, "")));
    assertEquals("ViewItemActive", connectors[0].getVarValue("pageName", connectors[0].fetchPage(item, "")));
    // the choice is saved and offered again at the next start
    BidAgentMainFrameTest.saveSettings(frame);
    frame.dispose();
    // A fresh start must preselect the saved index 1 in the new login dialog.
    Gui.start();
    final javax.swing.JComboBox again = Gui.first(Gui.window(javax.swing.JDialog.class, "Login").getContentPane(),
        javax.swing.JComboBox.class);
    assertEquals(1, again.getSelectedIndex());
    // Cancel closes the login dialog without logging in. The new frame is then found by its title
    // and disposed.
    Gui.login(null, null);
    Gui.window(BidAgentMainFrame.class, "V. 0.1").dispose();
    // later logins use the first site again
    LoginDialog.getInstance(frame).setSelectedIndex(0);
    java.util.prefs.Preferences.userNodeForPackage(BidAgentMainFrame.class).remove("selserv");
  }
}
