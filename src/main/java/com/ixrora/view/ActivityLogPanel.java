/*
 * Shows a scrolling HTML log of timestamped, colour-coded messages. It observes AppState, and on
 * each notification it drains AppState's message list, appending every entry through appendLog.
 * Activated links open in the system handler via rundll32 on Windows, for http and https only, and
 * through BrowserFrame.openPage elsewhere.
 */
package com.ixrora.view;

import com.ixrora.core.net.AppState;
import com.ixrora.core.text.ResourceManager;
import com.ebay.connector.BrowserFrame;

import java.awt.BorderLayout;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

public class ActivityLogPanel
    extends JPanel implements Observer {

  ResourceManager messages = ResourceManager.getInstance();

  final String neutralColor = "'#4D5974'";
  final String okColor = "'#0F9A26'";
  final String errorColor = "'#FF0000'";

  final int lowThreshold = 30;
  final int highThreshold = 70;

  DateFormat timeFormat;

  String logHtml;
  JEditorPane logPane;

  public ActivityLogPanel() {
    super(new BorderLayout());
    timeFormat = DateFormat.getTimeInstance(DateFormat.MEDIUM);
    logHtml = "<font color=" + neutralColor + ">["
        + timeFormat.format(new Date()) + "] * "
        + messages.getString("bidnobble_started") + "</font><br>";
    logPane = new JEditorPane("text/html", "" + logHtml);

    AppState.getInstance().addObserver(this);

    add(new JScrollPane(logPane), BorderLayout.CENTER);
    logPane.setEditable(false);
    logPane.addHyperlinkListener(createLinkListener());
  }

  /**
   * Levels up to 30 show green, 70 and above red, and the rest neutral, so ServerClock's level 90
   * errors come out red. The whole accumulated HTML is set again on each call, and the caret is
   * moved to the end so the newest line stays in view.
   */
  public void appendLog(int errorlevel, String message) {
    String color = neutralColor;
    if (errorlevel <= lowThreshold) {
      color = okColor;
    }
    else if (errorlevel >= highThreshold) {
      color = errorColor;
    }
    logHtml += "<font color=" + color + ">["
        + timeFormat.format(new Date()) + "] * "
        + message + "</font><br>";
    logPane.setText(logHtml);
    logPane.setCaretPosition(logPane.getDocument().getLength());
  }

  HyperlinkListener createLinkListener() {
    return new HyperlinkListener() {
      public void hyperlinkUpdate(HyperlinkEvent e) {
        if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
          String link = e.getURL().toExternalForm();
          String osname = System.getProperty("os.name");

          if (osname != null && osname.startsWith("Windows")) {
            String protocol = e.getURL().getProtocol();
            // Other schemes are dropped on Windows, so only web links reach rundll32.
            if (!"http".equalsIgnoreCase(protocol)
                && !"https".equalsIgnoreCase(protocol)) {
              return;
            }
            String[] cmd = new String[] {
                "rundll32", "url.dll,FileProtocolHandler", link};
            try {
              Runtime.getRuntime().exec(cmd);
            }
            catch (IOException ex) {
              ex.printStackTrace();
            }
          }
          else {
            BrowserFrame.openPage(link);
          }
        }
      }
    };
  }

  /**
   * Each entry is an Object[] of message text and Integer level. Removing from the front of
   * AppState's list means each message is logged once and in arrival order.
   */
  public synchronized void update(Observable o, Object arg) {
    AppState appState = (AppState) o;
    List messages = appState.getMessages();
    while (messages.size() > 0) {
      Object[] message = (Object[]) messages.remove(0);
      appendLog( ( (Integer) message[1]).intValue(), message[0].toString());
    }
  }
}
