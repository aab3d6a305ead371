package com.velvitro;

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
    final TimePanel panel = frame.loginToolBar.statusPanel;
    Gui.waitFor("ping enabled", panel.pingButton::isEnabled);
    Gui.click(panel.pingButton);
    assertFalse(panel.pingButton.isEnabled());
    Gui.waitFor("synchronized", panel.pingButton::isEnabled);
    ServerClock clock = ServerClock.getInstance();
    assertTrue("offset " + clock.getOffset(), Math.abs(clock.getOffset()) < 3000);
    assertTrue(frame.logPanel.clockLabel.getText().contains("clock synchronized"));

    SwingUtilities.invokeAndWait(() -> panel.zoneCombo.setSelectedItem("ebay.de"));
    Thread.sleep(1500);
    java.util.List<java.awt.Component> labels = new java.util.ArrayList<java.awt.Component>();
    Gui.collect(panel, JLabel.class, labels);
    String siteTime = null;
    for (java.awt.Component label : labels) {
      if (((JLabel) label).getText().contains("+/-")) {
        siteTime = ((JLabel) label).getText().split("\\+/-")[0].trim();
      }
    }
    long shown = panel.dateFormat.parse(siteTime).getTime();
    long expected = System.currentTimeMillis() + clock.getZoneOffset("ebay.de");
    assertTrue(siteTime, Math.abs(shown - expected) < 3000);
    frame.dispose();
  }
}
