/*
 * Draws a horizontal bar whose length follows the controller's record level, reading that level
 * again on every paint. The bar only moves if start() has launched the background monitor thread.
 * That thread sleeps for about one display frame, then asks the event thread to repaint the panel,
 * and repeats for as long as the JVM runs.
 */
package org.welrano.pitchbox;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Toolkit;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.EtchedBorder;

import org.welrano.common.utils.Platform;

public class LevelMeterPanel extends JPanel {

  private static final long serialVersionUID = -559026163L;

  private static final int MIN_WIDTH = 150;
  private static final int MIN_HEIGHT = 16;
  private static final Color COLOR = new Color(195, 150, 60);

  private final Controller audioEngine;

  public LevelMeterPanel(Controller audioEngine) {
    this.audioEngine = audioEngine;
    super.setBorder(new EtchedBorder());
  }

  public void start() {
    LevelMonitor monitor = new LevelMonitor();
    Thread thread = new Thread(monitor);
    thread.setName("Level Monitor");
    thread.setDaemon(true);
    thread.start();
  }

  @Override
  public Dimension getMinimumSize() {
    return new Dimension(MIN_WIDTH, MIN_HEIGHT);
  }

  @Override
  public Dimension getPreferredSize() {
    return new Dimension(MIN_WIDTH, MIN_HEIGHT);
  }

  @Override
  protected void paintComponent(Graphics g) {
    final int width = getWidth();
    final int height = getHeight();
    g.clearRect(0, 0, width, height);
    // A level of 0 fills the width, and a level of -50 or lower empties it. For example, width 150
    // and level -10 give -30, so sep is 120 and the bar is 118 wide.
    float level = audioEngine.getRecordLevel() * width / 50f;
    int sep = (int) (level + width);
    if (sep < 0)
      sep = 0;
    // The bar is drawn sep - 2 wide, so any smaller sep would give an empty or negative rectangle.
    if (sep > 2) {
      Color oldColor = g.getColor();
      g.setColor(COLOR);
      g.fill3DRect(0, 0, sep - 2, height - 3, true);
      g.setColor(oldColor);
    }
  }

  private class LevelMonitor implements Runnable {

    public void run() {
      int refreshRate = 0;
      if (getGraphicsConfiguration().getDevice() != null
          && getGraphicsConfiguration().getDevice().getDisplayMode() != null) {
        refreshRate = getGraphicsConfiguration().getDevice().getDisplayMode()
          .getRefreshRate();
      }
      int pause;
      // The pause is one frame at the display's refresh rate, so 60 Hz gives 1000 / 60 = 16 ms. An
      // unknown rate (0) or one outside 11..119 falls back to 10 ms.
      if (refreshRate == 0 || refreshRate >= 120 || refreshRate <= 10) {
        pause = 10;
      } else {
        pause = 1000 / refreshRate;
      }
      while (true) {
        try {
          // An interrupt is only printed, and the loop carries on. Being a daemon, the thread ends
          // with the JVM.
          Thread.sleep(pause);
        } catch (InterruptedException ex) {
          ex.printStackTrace();
        }
        try {
          // invokeAndWait makes each tick wait for the event thread, so repaint requests cannot
          // pile up. On Unix-like platforms a toolkit sync is queued after the repaint request.
          SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
              LevelMeterPanel.this.repaint();
              if (Platform.isUnixLikePlatform()) {
                SwingUtilities.invokeLater(new Runnable() {
                  public void run() {
                    Toolkit.getDefaultToolkit().sync();
                  }
                });
              }
            }
          });
        } catch (Exception ex) {
          ex.printStackTrace();
        }
      }
    }
  }
}
