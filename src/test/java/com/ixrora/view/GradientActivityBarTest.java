/*
 * Starts the GradientActivityBar demo window through its main and checks that Stop and Start halt
 * and resume its sweep. Movement is judged by polling the bar's currentPoint.x over time.
 */
package com.ixrora.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.swing.JFrame;

import org.junit.Test;

import com.velvitro.Gui;

public class GradientActivityBarTest {

  @Test
  public void stopHaltsTheSweepAndStartResumesIt() throws Exception {
    GradientActivityBar.main(new String[0]);
    JFrame frame = Gui.window(JFrame.class, "GradientPaintActivityBar Test");
    final GradientActivityBar bar = Gui.first(frame.getContentPane(), GradientActivityBar.class);
    final int first = bar.currentPoint.x;
    Gui.waitFor("sweep", () -> bar.currentPoint.x != first);

    Gui.click(Gui.button(frame.getContentPane(), "Stop"));
    assertFalse(Gui.button(frame.getContentPane(), "Stop").isEnabled());
    // The first pause lets a step already under way finish; the second shows that no further step
    // follows.
    Thread.sleep(200);
    int stopped = bar.currentPoint.x;
    Thread.sleep(300);
    assertEquals(stopped, bar.currentPoint.x);

    Gui.click(Gui.button(frame.getContentPane(), "Start"));
    // running is set as soon as Start is clicked.
    assertTrue(bar.running);
    Gui.waitFor("sweep again", () -> bar.currentPoint.x != stopped);
    frame.dispose();
  }
}
