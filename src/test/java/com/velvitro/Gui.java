package com.velvitro;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

/** Finds the program's windows and buttons and works them on the event thread, as a user would. */
public class Gui {

  /** Waits up to ten seconds for a showing window of the given class whose title holds the text. */
  public static <T extends Window> T window(Class<T> type, String title) throws InterruptedException {
    for (int i = 0; i < 200; i++) {
      for (Window w : Window.getWindows()) {
        if (type.isInstance(w) && w.isShowing() && title(w).contains(title)) {
          return type.cast(w);
        }
      }
      Thread.sleep(50);
    }
    throw new AssertionError("no window " + type.getSimpleName() + " '" + title + "'");
  }

  static String title(Window w) {
    return w instanceof java.awt.Frame ? ((java.awt.Frame) w).getTitle()
        : w instanceof java.awt.Dialog ? ((java.awt.Dialog) w).getTitle() : "";
  }

  /** The button (or menu item) in the container whose text is the given one. */
  public static AbstractButton button(Container c, String text) {
    for (Component child : c instanceof javax.swing.JMenu ? ((javax.swing.JMenu) c).getMenuComponents() : c.getComponents()) {
      if (child instanceof AbstractButton && text.equals(((AbstractButton) child).getText())) {
        return (AbstractButton) child;
      }
      if (child instanceof Container) {
        AbstractButton found = button((Container) child, text);
        if (null != found) {
          return found;
        }
      }
    }
    return null;
  }

  /**
   * Starts the program as its main does, the licence already accepted, and cancels the login
   * dialog that opens with the window.
   */
  public static BidAgentMainFrame start() throws Exception {
    java.util.prefs.Preferences.userNodeForPackage(BidAgentMainFrame.class).putInt("license_version", 1);
    BidAgentMainFrame.main(new String[0]);
    BidAgentMainFrame frame = window(BidAgentMainFrame.class, "V. 0.1");
    click(button(window(javax.swing.JDialog.class, "Login").getContentPane(), "Cancel"));
    return frame;
  }

  public static void click(final AbstractButton b) throws Exception {
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
        b.doClick();
      }
    });
  }
}
