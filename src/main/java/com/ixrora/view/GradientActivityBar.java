/*
 * Draws an indeterminate activity bar: a dark point slides left and right across the panel, with a
 * light-to-dark gradient on its left and dark-to-light on its right. A daemon animator thread
 * moves the point by stepWidth every sleepMillis and repaints. stop only clears the running flag,
 * and start either creates that thread or wakes it from its wait. The step is kept as a percent of
 * the current width, recomputed on resize, on show and in setPercent.
 */
package com.ixrora.view;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;

public class GradientActivityBar extends JPanel {

  Point leftPoint = new Point();
  Point currentPoint = new Point();
  Point rightPoint = new Point();

  Color lightColor = Color.LIGHT_GRAY.brighter();
  Color darkColor = Color.GRAY;
  Color backgroundColor = getBackground();

  int pace = 20;
  long sleepMillis = 50;
  int percent = 10;
  /**
   * Stays 0 until the panel is resized or shown, so the point does not move before then.
   */
  int stepWidth=0;

  volatile boolean running = false;
  Thread animator = null;

  public GradientActivityBar() {
    addComponentListener(new ComponentAdapter() {
      public void componentResized(ComponentEvent e) {
        rightPoint.x = getSize().width;
        // Example: width 300 and percent 10 give a 30 px step, so one sweep takes 10 steps of 50
        // ms, half a second.
        stepWidth = (int)(rightPoint.x / 100.0 * percent);
        repaint();
      }

      public void componentShown(ComponentEvent e) {
        rightPoint.x = getSize().width;
        stepWidth = (int)(rightPoint.x / 100.0 * percent);
      }
    });
  }

  public void paint(Graphics g) {
    Graphics2D g2 = (Graphics2D) g;
    if (running) {
      g2.setPaint(new GradientPaint(leftPoint, lightColor, currentPoint, darkColor));
      // The left part runs from x 0 to the point, since leftPoint stays at the origin; the right
      // part runs from the point to the right edge.
      g2.fillRect(leftPoint.x, leftPoint.y, currentPoint.x, getSize().height);
      g2.setPaint(new GradientPaint(currentPoint, darkColor, rightPoint, lightColor));
      g2.fillRect(currentPoint.x, currentPoint.y, rightPoint.x - currentPoint.x, getSize().height);
    }
    else {
      g2.setColor(backgroundColor);
      g2.fillRect(0, 0, rightPoint.x, getSize().height);
    }
  }

  public void setPace(int pace) {
    this.pace = pace;
    // The step delay is reset to 50 ms whatever pace is given.
    sleepMillis = 50;
    repaint();
  }

  public void setPercent(int percent) {
    this.percent = percent;
    stepWidth = (int)(rightPoint.x / 100.0 * percent);
    repaint();
  }

  public void setLightColor(Color color) {
    lightColor = color;
  }

  public void setDarkColor(Color color) {
    darkColor = color;
  }

  public void setBackgroundColor(Color color) {
    backgroundColor = color;
  }

  public synchronized void start() {
    if (null == animator) {
      animator = new Thread() {
        // 0 moves right and 1 moves left; it flips when the point is clamped to either edge.
        int direction = 0;
        public void run() {
          running = true;
          while (true) {
            // After stop, one repaint clears the bar to the background before the thread waits.
            if (!running) {
              repaint();
              try {
                // Nothing notifies this monitor. start wakes the thread with interrupt, and the
                // exception leaves the wait loop because running is already true.
                synchronized (this) {
                  while (!running) {
                    wait();
                  }
                }
              }
              catch (InterruptedException e) {
              }
            }

            try {
              Thread.sleep(sleepMillis);
            }
            catch (InterruptedException e) {
            }

            if (0 == direction) {
              currentPoint.x += stepWidth;
              if (currentPoint.x >= rightPoint.x) {
                currentPoint.x = rightPoint.x;
                direction = 1;
              }
            }
            else {
              currentPoint.x -= stepWidth;
              if (currentPoint.x <= leftPoint.x) {
                currentPoint.x = leftPoint.x;
                direction = 0;
              }
            }
            repaint();
          }
        }
      };
      animator.setDaemon(true);
      animator.setPriority(Thread.MIN_PRIORITY + 1);
      animator.start();
    }
    else if (!running) {
      running = true;
      animator.interrupt();
    }
  }

  public void stop() {
    if (null != animator) {
      // Only clears the flag; the animator notices it at the top of its next loop, after the
      // current sleep and move.
      running = false;
    }
  }

  public static void main(String[] args) {
    JFrame frame = new JFrame("GradientPaintActivityBar Test");
    frame.getContentPane().setLayout(new GridLayout(2, 1, 5, 5));

    final GradientActivityBar gpab = new GradientActivityBar();
    frame.getContentPane().add(gpab);
    JPanel panel = new JPanel(new GridLayout(1, 2, 5, 5));
    final JButton bstart = new JButton("Start");
    final JButton bstop = new JButton("Stop");
    // The bar is started at the end of main, so Start begins disabled.
    bstart.setEnabled(false);
    panel.add(bstart);
    panel.add(bstop);

    bstart.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        gpab.start();
        bstart.setEnabled(false);
        bstop.setEnabled(true);
      }
    });
    bstop.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        gpab.stop();
        bstart.setEnabled(true);
        bstop.setEnabled(false);
      }
    });

    frame.add(panel);
    frame.pack();
    frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    frame.setVisible(true);
    gpab.start();
  }
}
