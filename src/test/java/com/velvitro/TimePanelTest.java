/*
 * Tests the toolbar's time panel and the ServerClock behind it. Ping synchronises the shared clock
 * with the site, and the panel then shows the site time for a chosen zone. A time page holding no
 * time makes each sync attempt report failure. The zone popup's slider sets a user offset that is
 * saved with the settings and restored at the next start. The failure test builds a private
 * ServerClock through reflection, so the shared instance is left as it was.
 */
package com.velvitro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.Test;

import com.ixrora.core.ServerClock;

public class TimePanelTest {

  @Test
  public void pingSyncsWithTheSiteAndThePanelShowsTheSiteTime() throws Exception {
    Site.start(Site.ACCOUNTS);
    final BidAgentMainFrame frame = Gui.start();
    Gui.login(null, null);
    final TimePanel panel = frame.loginToolBar.timePanel;
    Gui.waitFor("ping enabled", panel.pingButton::isEnabled);
    Gui.click(panel.pingButton);
    // The button is disabled from the click until the sync finishes; the next wait uses its return
    // to enabled as the end signal.
    assertFalse(panel.pingButton.isEnabled());
    Gui.waitFor("synchronized", panel.pingButton::isEnabled);
    ServerClock clock = ServerClock.getInstance();
    // The site runs on this machine, so the offset should be near zero; 3000 ms allows for request
    // timing.
    assertTrue("offset " + clock.getOffset(), Math.abs(clock.getOffset()) < 3000);
    assertTrue(frame.statusPanel.clockLabel.getText().contains("clock synchronized"));

    SwingUtilities.invokeAndWait(() -> panel.zoneCombo.setSelectedItem("ebay.de"));
    // The 1.5 s pause gives the panel time to redraw its label for the new zone.
    Thread.sleep(1500);
    String siteTime = null;
    for (JLabel label : Gui.all(panel, JLabel.class)) {
      // The site-time label is the one containing "+/-"; the text before that marker is the time,
      // in panel.dateFormat.
      if (label.getText().contains("+/-")) {
        siteTime = label.getText().split("\\+/-")[0].trim();
      }
    }
    long shown = panel.dateFormat.parse(siteTime).getTime();
    // The expected site time is now plus the clock's offset for the zone chosen above, within 3000
    // ms.
    long expected = System.currentTimeMillis() + clock.getZoneOffset("ebay.de");
    assertTrue(siteTime, Math.abs(shown - expected) < 3000);
    frame.dispose();
  }

  @Test
  public void timePageWithoutTheTimeCountsAsUnreadable() throws Exception {
    Site.start(Site.ACCOUNTS);
    // A separate instance from the private constructor lets comUrl be changed without affecting
    // the clock that other tests use.
    java.lang.reflect.Constructor<ServerClock> fresh = ServerClock.class.getDeclaredConstructor();
    fresh.setAccessible(true);
    ServerClock clock = fresh.newInstance();
    java.lang.reflect.Field page = ServerClock.class.getDeclaredField("comUrl");
    page.setAccessible(true);
    // the site's front page holds no time
    page.set(clock, new java.net.URL("http://cgi1.ebay.com/"));
    // The count sits in an array so the anonymous listener can increment it from the sync thread.
    final int[] unreadable = new int[1];
    clock.addListener(new com.ixrora.core.listener.AppStateListener() {
      public void onClockSynced(com.ixrora.core.listener.AppStateEvent e) { }
      public void onUserOffsetChanged(com.ixrora.core.listener.AppStateEvent e) { }
      public void onClockSyncFailed(com.ixrora.core.listener.AppStateEvent e) {
        unreadable[0]++;
      }
    });
    clock.syncAsync();
    // syncAsync returns at once, so the failure count is polled until it reaches three.
    Gui.waitFor("every sample unreadable", () -> unreadable[0] >= 3);
  }

  @Test
  public void zonePopupSliderSetsTheCorrectionWhichIsSavedAndRestored() throws Exception {
    final ServerClock clock = ServerClock.getInstance();
    final BidAgentMainFrame frame = Gui.start();
    Gui.login(null, null);
    final TimePanel panel = frame.loginToolBar.timePanel;
    JLabel siteTime = null;
    for (JLabel label : Gui.all(panel, JLabel.class)) {
      // The site-time label is taken to be the only label with a mouse listener; if several
      // matched, the last would win.
      if (label.getMouseListeners().length > 0) {
        siteTime = label;
      }
    }
    final JLabel trigger = siteTime;
    // A right-button release with the popup-trigger flag opens the zone popup, which then heads
    // the MenuSelectionManager path.
    SwingUtilities.invokeAndWait(() -> trigger.dispatchEvent(new java.awt.event.MouseEvent(trigger,
        java.awt.event.MouseEvent.MOUSE_RELEASED, 0, 0, 5, 5, 1, true, java.awt.event.MouseEvent.BUTTON3)));
    final javax.swing.JPopupMenu popup = (javax.swing.JPopupMenu)
        javax.swing.MenuSelectionManager.defaultManager().getSelectedPath()[0];
    final javax.swing.JSlider slider = Gui.first(popup, javax.swing.JSlider.class);
    try {
      SwingUtilities.invokeAndWait(() -> slider.setValue(2));
      // Slider value 2 becomes 2 × 3,600,000 = 7,200,000 ms, set during setValue on the event
      // thread.
      assertEquals(7200000L, clock.getUserOffset());
      Gui.waitFor("logged", () -> LoginTest.log(frame).contains("Time zone offset: 2 hours added"));
      assertEquals(7200000L, panel.manualOffset);
      BidAgentMainFrameTest.saveSettings(frame);
      frame.dispose();

      // The in-memory offset is cleared, so the value seen after the next start can only come from
      // the saved settings.
      clock.setUserOffset(0);
      BidAgentMainFrame next = Gui.start();
      Gui.login(null, null);
      assertEquals(7200000L, clock.getUserOffset());
      next.dispose();
    } finally {
      // The cleanup closes the popup, zeroes the offset and removes the saved preference, so other
      // tests start with no correction.
      SwingUtilities.invokeAndWait(() -> javax.swing.MenuSelectionManager.defaultManager().clearSelectedPath());
      clock.setUserOffset(0);
      java.util.prefs.Preferences.userNodeForPackage(BidAgentMainFrame.class).remove("timezone_offset");
    }
  }
}
