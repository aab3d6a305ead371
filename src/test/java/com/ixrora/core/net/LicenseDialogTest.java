/*
 * Checks LicenseDialog.hasAcceptedLicense, which waits for the licence dialog to be answered and
 * keeps the choice in the main frame's preferences under license_version. ask runs the call on its
 * own thread inside a FutureTask. The test clicks the dialog meanwhile, then collects the answer
 * with a timeout. notYetAccepted removes the stored key before each test so the dialog appears.
 */
package com.ixrora.core.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;

import org.junit.Before;
import org.junit.Test;

import com.velvitro.BidAgentMainFrame;
import com.velvitro.Gui;

public class LicenseDialogTest {

  Preferences prefs = Preferences.userNodeForPackage(BidAgentMainFrame.class);

  @Before
  public void notYetAccepted() {
    // The key is removed rather than set, because a stored 0 still leads to the dialog and tests
    // must start from nothing stored.
    prefs.remove("license_version");
  }

  static FutureTask<Boolean> ask() {
    FutureTask<Boolean> answer = new FutureTask<Boolean>(new Callable<Boolean>() {
      public Boolean call() {
        return LicenseDialog.hasAcceptedLicense();
      }
    });
    new Thread(answer).start();
    return answer;
  }

  @Test
  public void acceptAndContinueIsRememberedWithoutAskingAgain() throws Exception {
    FutureTask<Boolean> answer = ask();
    LicenseDialog dialog = Gui.window(LicenseDialog.class, "Licence agreement");
    AbstractButton continueButton = Gui.button(dialog.getContentPane(), "Continue");
    // Continue stays disabled until the accept choice is selected.
    assertFalse(continueButton.isEnabled());
    Gui.click(Gui.button(dialog.getContentPane(), "I accept the licence agreement"));
    Gui.click(continueButton);
    // The five-second timeout makes a dialog that never closes fail the test instead of hanging
    // it.
    assertTrue(answer.get(5, TimeUnit.SECONDS));
    assertFalse(dialog.isShowing());
    // Accepting stores 1 under license_version.
    assertEquals(1, prefs.getInt("license_version", 0));
    // the stored choice answers at once, without a dialog
    assertTrue(ask().get(5, TimeUnit.SECONDS));
  }

  @Test
  public void exitStoresNotAcceptedAndTheNextStartAsksAgain() throws Exception {
    FutureTask<Boolean> answer = ask();
    LicenseDialog dialog = Gui.window(LicenseDialog.class, "Licence agreement");
    // choosing accept and going back to decline disables Continue again
    Gui.click(Gui.button(dialog.getContentPane(), "I accept the licence agreement"));
    Gui.click(Gui.button(dialog.getContentPane(), "I do not accept the licence agreement"));
    assertFalse(Gui.button(dialog.getContentPane(), "Continue").isEnabled());
    Gui.click(Gui.button(dialog.getContentPane(), "Exit"));
    assertFalse(answer.get(5, TimeUnit.SECONDS));
    // Exit stores 0; the default of -1 would show if nothing had been stored.
    assertEquals(0, prefs.getInt("license_version", -1));
    // With 0 stored, the next call shows the dialog again.
    answer = ask();
    dialog = Gui.window(LicenseDialog.class, "Licence agreement");
    Gui.click(Gui.button(dialog.getContentPane(), "Exit"));
    assertFalse(answer.get(5, TimeUnit.SECONDS));
  }
}
