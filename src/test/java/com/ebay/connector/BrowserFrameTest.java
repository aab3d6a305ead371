/*
 * Opens the BrowserFrame window against the simulated site, types an address and follows a link
 * from the loaded page. Field and link events are fired on the Swing event thread through
 * invokeAndWait. The page text may arrive later, so waitFor polls the view with whitespace
 * collapsed.
 */
package com.ebay.connector;

import static org.junit.Assert.assertEquals;

import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;

import org.junit.Test;

import com.velvitro.Gui;
import com.velvitro.Site;

public class BrowserFrameTest {

  @Test
  public void typedAddressShowsThePageAndItsLinksCanBeFollowed() throws Exception {
    Site.start(Site.ACCOUNTS, "item | 1001 | EUR | 12,50 | bob | 3 | 600 | - | Nikon F3 camera body");
    BrowserFrame.main(new String[0]);
    final BrowserFrame browser = Gui.window(BrowserFrame.class, "Browser");
    SwingUtilities.invokeAndWait(() -> {
      browser.addressField.setText("http://www.ebay.de/");
      // postActionEvent acts like pressing Enter in the field.
      browser.addressField.postActionEvent();
    });
    Gui.waitFor("front page", () -> browser.pageView.getText().replaceAll("\\s+", " ").contains("Nikon F3 camera body"));
    final String link = "http://cgi.ebay.de/ws/eBayISAPI.dll?ViewItem&item=1001";
    SwingUtilities.invokeAndWait(() -> browser.pageView.fireHyperlinkUpdate(
        new HyperlinkEvent(browser.pageView, HyperlinkEvent.EventType.ACTIVATED, Gui.url(link))));
    Gui.waitFor("item page", () -> browser.pageView.getText().replaceAll("\\s+", " ").contains("3 bids"));
    // Following a link also puts its address in the address field.
    assertEquals(link, browser.addressField.getText());
    browser.dispose();
  }
}
