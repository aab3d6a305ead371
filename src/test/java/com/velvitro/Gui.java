/*
 * Finds the program's windows and components by type, title or button text, and operates them from
 * the test thread through the Swing event queue. start resets the program's shared state and
 * launches it. login, popup and click then answer its dialogs and menus. waitFor polls every 50 ms
 * for states the program reaches on other threads, and text reads the activity log without racing
 * the threads that write it. The finders walk the component tree depth-first, so "first" means
 * first in that order.
 */
package com.velvitro;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

/** Finds the program's windows and buttons and works them on the event thread, as a user would. */
public class Gui {

  /** Waits up to ten seconds for a showing window of the given class whose title holds the text. */
  public static <T extends Window> T window(Class<T> type, String title) throws Exception {
    // 200 passes with a 50 ms sleep between them give the ten seconds. Window.getWindows can also
    // list windows that are not on screen, so only showing ones count.
    for (int i = 0; i < 200; i++) {
      for (Window w : Window.getWindows()) {
        // The title is matched by containment, so "Login" also finds "Login failed, please try
        // again", and "V. 0.1" finds a frame whose title has the user appended.
        if (type.isInstance(w) && w.isShowing() && title(w).contains(title)) {
          // a dialog handles its own "shown" event (a JOptionPane then resets its value, losing an
          // earlier click): wait until show() has queued it, then let the queue handle it
          synchronized (w.getTreeLock()) {
          }
          SwingUtilities.invokeAndWait(() -> { });
          return type.cast(w);
        }
      }
      Thread.sleep(50);
    }
    throw new AssertionError("no window " + type.getSimpleName() + " '" + title + "'");
  }

  /**
   * Only frames and dialogs carry titles. Any other window gets an empty title, so a search for
   * real title text never matches it.
   */
  static String title(Window w) {
    return w instanceof java.awt.Frame ? ((java.awt.Frame) w).getTitle()
        : w instanceof java.awt.Dialog ? ((java.awt.Dialog) w).getTitle() : "";
  }

  /** The button (or menu item) in the container whose text is the given one. */
  public static AbstractButton button(Container c, String text) {
    // A JMenu keeps its items in its popup menu rather than as children, so its menu components
    // are searched instead. This is how Logout is found from getMenu(0). The search returns null
    // when nothing matches.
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
   * Starts the program as its main does, the licence already accepted; the login dialog opens
   * with the window. The windows of earlier starts close and stop listening to the program's state.
   */
  public static BidAgentMainFrame start() throws Exception {
    // Earlier main frames are disposed so that window() cannot return a previous test's frame by
    // its title.
    for (Window w : Window.getWindows()) {
      if (w instanceof BidAgentMainFrame) {
        w.dispose();
      }
    }
    // the program's state starts as in a new process: logged out, no messages, no observers
    com.ixrora.core.net.AppState state = com.ixrora.core.net.AppState.getInstance();
    state.deleteObservers();
    state.setLoggedIn(false);
    state.getMessages().clear();
    java.util.prefs.Preferences.userNodeForPackage(BidAgentMainFrame.class).putInt("license_version", 1);
    BidAgentMainFrame.main(new String[0]);
    // The frame is looked up by title rather than taken from main, which returns nothing.
    return window(BidAgentMainFrame.class, "V. 0.1");
  }

  /** Answers the login dialog with OK, or with Cancel when user is null. */
  public static void login(String user, String password) throws Exception {
    javax.swing.JDialog dialog = window(javax.swing.JDialog.class, "Login");
    // In tree order, the first text component is the user name and the second is the password.
    java.util.List<javax.swing.text.JTextComponent> fields = all(dialog.getContentPane(), javax.swing.text.JTextComponent.class);
    if (null != user) {
      fields.get(0).setText(user);
      fields.get(1).setText(password);
    }
    // With a null user, the fields are left as they are and only Cancel is pressed.
    click(button(dialog.getContentPane(), null == user ? "Cancel" : "OK"));
  }

  /** Every component of the given type inside the container, in order. */
  public static <T extends Component> java.util.List<T> all(Container c, Class<T> type) {
    java.util.List<T> found = new java.util.ArrayList<T>();
    for (Component child : c.getComponents()) {
      if (type.isInstance(child)) {
        found.add(type.cast(child));
      }
      if (child instanceof Container) {
        found.addAll(all((Container) child, type));
      }
    }
    return found;
  }

  /** Waits up to twenty seconds for the condition. */
  public static void waitFor(String what, java.util.function.BooleanSupplier condition) throws InterruptedException {
    // The condition is tested once more after the loop, so one that turns true during the last
    // sleep still passes. In the worst case the wait lasts 400 × 50 ms, which is 20 s.
    for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
      Thread.sleep(50);
    }
    if (!condition.getAsBoolean()) {
      throw new AssertionError("waited in vain for " + what);
    }
  }

  /** The first component of that type (an editor pane, a text field) in c. */
  public static <T extends Component> T first(Container c, Class<T> type) {
    return all(c, type).get(0);
  }

  /**
   * The pane's text, read on the event thread under the document's read lock: the program sets the
   * log's text on whichever thread reports, so only the lock keeps it from changing mid-read.
   */
  public static String text(javax.swing.text.JTextComponent pane) {
    java.util.concurrent.FutureTask<String> read = new java.util.concurrent.FutureTask<String>(pane::getText);
    // Document.render runs the task while holding the read lock, and invokeLater puts it on the
    // event thread. get then blocks the test thread until the task has run, so this must not be
    // called on the event thread itself.
    SwingUtilities.invokeLater(() -> pane.getDocument().render(read));
    try {
      return read.get();
    } catch (Exception e) {
      // The checked exceptions of get are wrapped, so callers can use this inside BooleanSupplier
      // lambdas.
      throw new IllegalStateException(e);
    }
  }

  public static java.net.URL url(String address) {
    try {
      // A malformed literal address becomes an unchecked exception, so tests can build URLs
      // inline.
      return new java.net.URL(address);
    } catch (java.net.MalformedURLException e) {
      throw new IllegalArgumentException(e);
    }
  }

  /** Opens the popup menu of the component at (x, y) and returns its item with that text. */
  public static AbstractButton popup(final Component c, final int x, final int y, String item) throws Exception {
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
        // A right-button click and a release are both sent with the popup-trigger flag set, so a
        // listener on either event opens the menu. Both are dispatched synchronously on the event
        // thread.
        c.dispatchEvent(new java.awt.event.MouseEvent(c, java.awt.event.MouseEvent.MOUSE_CLICKED, 0, 0,
            x, y, 1, true, java.awt.event.MouseEvent.BUTTON3));
        c.dispatchEvent(new java.awt.event.MouseEvent(c, java.awt.event.MouseEvent.MOUSE_RELEASED, 0, 0,
            x, y, 1, true, java.awt.event.MouseEvent.BUTTON3));
      }
    });
    // Once invokeAndWait returns, the open popup heads the MenuSelectionManager path and the item
    // is looked up in it. The path is then cleared, which closes the menu before the item is
    // handed back to be clicked.
    Container menu = (Container) javax.swing.MenuSelectionManager.defaultManager().getSelectedPath()[0];
    AbstractButton choice = button(menu, item);
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
        javax.swing.MenuSelectionManager.defaultManager().clearSelectedPath();
      }
    });
    return choice;
  }

  public static void click(final AbstractButton b) throws Exception {
    // invokeAndWait returns only after doClick's action listeners have run on the event thread.
    // Work those listeners hand to other threads may still be going on.
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
        b.doClick();
      }
    });
  }
}
