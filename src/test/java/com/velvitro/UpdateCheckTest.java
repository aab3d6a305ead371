/*
 * Tests the update check. At start, the site's version 0.1.1 brings a critical-update dialog, a
 * status-bar message and a version in the About box. StatusPanel sorts raw version numbers into
 * new, critical or nothing newer. A checker with a short poll interval hears a newer version once
 * the site is restarted with one, and an unreachable server yields version 0 and "unknown". Fresh
 * checkers come from the private constructor, so the shared instance keeps its state.
 */
package com.velvitro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Constructor;

import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.SwingUtilities;

import org.junit.Test;

import com.ixrora.core.net.UpdateChecker;
import com.ixrora.core.net.model.UpdateEvent;

public class UpdateCheckTest {

  @Test
  public void criticalVersionShowsInStatusBarDialogAndAboutBox() throws Exception {
    Site.start(Site.ACCOUNTS);
    BidAgentMainFrame frame = Gui.start();
    // The critical dialog opens with the frame, ahead of the login dialog, so it is answered
    // first.
    JDialog critical = Gui.window(JDialog.class, "Critical update");
    Gui.click(Gui.button(critical.getContentPane(), "OK"));
    Gui.login(null, null);
    assertTrue(frame.statusPanel.versionLabel.getText().contains("Critical update: 0.1.1 beta"));

    // the About box is modal: open it without waiting for it to close
    SwingUtilities.invokeLater(Gui.button(frame.getJMenuBar().getMenu(2), "About")::doClick);
    AboutDialog about = Gui.window(AboutDialog.class, "About");
    String text = "";
    for (JEditorPane pane : Gui.all(about.getContentPane(), JEditorPane.class)) {
      text += pane.getText();
    }
    assertTrue(text.contains("images/logo.png"));
    assertTrue(text.contains("www.auction-agent.example"));
    assertTrue(text.contains("Licence agreement"));
    // versionPane holds the version text apart from the other panes searched above.
    assertTrue(about.versionPane.getText().contains("0.1.1 beta"));
    Gui.click(Gui.button(about.getContentPane(), "OK"));

    ByteArrayOutputStream out = new ByteArrayOutputStream();
    PrintStream old = System.out;
    // printVersion writes to System.out, so its output is captured in a buffer. The original
    // stream is restored in finally even if the call throws.
    System.setOut(new PrintStream(out));
    try {
      UpdateChecker.getInstance().printVersion(new String[0]);
    } finally {
      System.setOut(old);
    }
    assertEquals("getstr: 0.1.1 beta", out.toString().trim());
    frame.dispose();
  }

  static String shown(StatusPanel panel, int version) {
    // The event goes straight to the panel's listener method, so classification is tested without
    // a server; the label text is the result.
    UpdateEvent event = new UpdateEvent(UpdateChecker.getInstance());
    event.setVersion(version);
    panel.onUpdateAvailable(event);
    return panel.versionLabel.getText();
  }

  @Test
  public void newerVersionIsNewOrCriticalByItsThirdPart() {
    StatusPanel panel = new StatusPanel();
    // 0x00010001 counts as new and 0x00010100 as critical, while 0x00010000 and 0x00000900 count
    // as not newer.
    assertTrue(shown(panel, 0x00010001).contains("New version available"));
    assertTrue(shown(panel, 0x00010100).contains("Critical update"));
    assertTrue(shown(panel, 0x00010000).contains("no newer version"));
    assertTrue(shown(panel, 0x00000900).contains("no newer version"));
  }

  @Test
  public void pollingAsksTheServerAgainAndListenersHearOfANewerVersion() throws Exception {
    Site.start(Site.ACCOUNTS);
    Constructor<UpdateChecker> fresh = UpdateChecker.class.getDeclaredConstructor();
    fresh.setAccessible(true);
    UpdateChecker checker = fresh.newInstance();
    java.lang.reflect.Field interval = UpdateChecker.class.getDeclaredField("pollInterval");
    interval.setAccessible(true);
    // A 200 ms interval lets the change be heard well within the wait; finally puts back 7200000
    // ms.
    interval.set(checker, 200L);
    final int[] heard = new int[1];
    checker.addListener(event -> heard[0] = event.getVersion());
    try {
      // The site's version 0.1.1 is read as 0x00010100, the same number the critical case above
      // uses.
      assertEquals(0x00010100, checker.fetchVersion());
      // Restarting the site with only a version line changes what the next poll reads. The
      // listener then receives 0x00020000.
      Site.start("version | 0.2");
      Gui.waitFor("newer version heard", () -> 0x00020000 == heard[0]);
    } finally {
      interval.set(checker, 7200000L);
    }
  }

  @Test
  public void unreachableUpdateServerGivesNoVersion() throws Exception {
    Site.stop();
    Constructor<UpdateChecker> fresh = UpdateChecker.class.getDeclaredConstructor();
    fresh.setAccessible(true);
    UpdateChecker checker = fresh.newInstance();
    // With the site stopped, fetchVersion gives 0 and the version string reads "unknown".
    assertEquals(0, checker.fetchVersion());
    assertEquals("unknown", checker.getVersionString());
  }
}
