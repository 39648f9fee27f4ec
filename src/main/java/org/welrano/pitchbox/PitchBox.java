package org.welrano.pitchbox;

import java.io.File;

import javax.swing.SwingUtilities;

import org.welrano.common.utils.AppUtils;
import org.welrano.common.utils.ClassLoaderUtils;
import org.welrano.pitchbox.utils.AwtTools;

/**
 * Entry point: picks a look and feel, loads SPI jars, then builds and starts the frame.
 */
public class PitchBox {
  public static final String APP_NAME = "PitchBox";
  public static final String APP_VERSION = "2.1.0";
  public static final String APP_COPYRIGHT = "(C) 2024 Example Soundworks";

  public static final String JAVASOUND_SPI_EXT_DIR = "javasound-spi";

  public static void main(String[] args) {
    // An explicit swing.defaultlaf property wins. Otherwise Nimbus is tried first, with the native
    // look as fallback.
    if (System.getProperty("swing.defaultlaf") == null) {
      // Is Nimbus available?
      if (!AwtTools.switchToNimbusLookAndFeel()) {
        // No Nimbus, switch to native look and feel...
        AwtTools.switchToNativeLookAndFeel();
      }
    }

    // Push all jar files from the JavaSound SPI extensions directory to the
    // class loader :
    ClassLoaderUtils.pushAllJarFiles(JAVASOUND_SPI_EXT_DIR,
        new File(AppUtils.getApplicationDirectory(PitchBox.class), JAVASOUND_SPI_EXT_DIR));

    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        final PitchBoxFrame frame = new PitchBoxFrame();
        frame.pack();
        AwtTools.centerWindowOnScreen(frame);
        frame.setVisible(true);
        // init() runs on the event thread after the frame is visible. start() runs on its own
        // non-daemon thread.
        frame.init();
        new Thread(new FrameStarter(frame)).start();
      }
    });

  }
}
