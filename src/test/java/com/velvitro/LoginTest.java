package com.velvitro;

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
    return Gui.first(frame.bidListPanel, JEditorPane.class).getText().replaceAll("\\s+", " ");
  }

  @Test
  public void refusedPasswordAsksAgainThenLoginAndLogoutShowInStatusTitleAndToolbar() throws Exception {
    final BidAgentMainFrame frame = Gui.start();
    Gui.login("alice", "wrong");
    Gui.window(javax.swing.JDialog.class, "Login failed, please try again");
    assertTrue(log(frame).contains("Unable to log in user alice"));
    Gui.login("alice", "secret");
    Gui.waitFor("logged in", () -> frame.logPanel.loginStatusLabel.getText().contains("logged in"));
    assertTrue(frame.getTitle().endsWith("User: alice"));
    assertTrue(log(frame).contains("alice logged in successfully"));
    assertSame(frame.loginToolBar.logoutIcon, frame.loginToolBar.loginButton.getIcon());

    Gui.click(Gui.button(frame.getJMenuBar().getMenu(0), "Logout"));
    Gui.waitFor("logged out", () -> frame.logPanel.loginStatusLabel.getText().contains("logged out"));
    assertSame(frame.loginToolBar.loginIcon, frame.loginToolBar.loginButton.getIcon());

    // the toolbar button logs in again, and out
    Gui.waitFor("button enabled", () -> frame.loginToolBar.loginButton.isEnabled());
    Gui.click(frame.loginToolBar.loginButton);
    Gui.login("alice", "secret");
    Gui.waitFor("logged in", () -> frame.logPanel.loginStatusLabel.getText().contains("logged in"));
    Gui.waitFor("button enabled", () -> frame.loginToolBar.loginButton.isEnabled());
    Gui.click(frame.loginToolBar.loginButton);
    Gui.waitFor("logged out", () -> frame.logPanel.loginStatusLabel.getText().contains("logged out"));
    frame.dispose();
  }
}
