/*
 * Builds the main window: the audio source row at the top, then the effect chooser, then a control
 * area that the chooser fills. Calls must follow this order: constructor, then init(), then
 * start(). PitchBox calls start from a separate thread through FrameStarter, and start launches
 * the level meter and the chooser. A listener on AudioIO keeps the window title showing the
 * current device name.
 */
package org.welrano.pitchbox;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.border.TitledBorder;

import org.welrano.decklight.audio.device.AudioIO;
import org.welrano.pitchbox.utils.IconLoader;

public class PitchBoxFrame extends JFrame {

  private static final long serialVersionUID = 3581592343465522449L;

  private final EffectChooserPanel pnlChooser = new EffectChooserPanel();
  /**
   * The chooser panel also serves as the Controller for the source row, so source changes and
   * level readings go through it.
   */
  private final LineControlPanel pnlLine = new LineControlPanel(pnlChooser);

  private final JPanel pnlControl = new JPanel();
  private final JPanel lower = new JPanel();

  public PitchBoxFrame() {
    super(PitchBox.APP_NAME + " " + PitchBox.APP_VERSION);
    // Window closing goes only through the listener below, which stops the chooser before hiding
    // the window, disposing it and exiting.
    super.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
    super.setResizable(false);

    super.addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        pnlChooser.stop();
        setVisible(false);
        dispose();
        System.exit(0);
      }
    });

    super.setLayout(new BorderLayout());

    final Font titleFont = new Font("Dialog", Font.PLAIN, 12);

    final TitledBorder lineBorder = new TitledBorder("Audio source");
    lineBorder.setTitleFont(titleFont);
    pnlLine.setBorder(lineBorder);

    add(pnlLine, BorderLayout.NORTH);
    add(lower, BorderLayout.CENTER);
    lower.setLayout(new BorderLayout());

    final TitledBorder chooserBorder = new TitledBorder("Audio effect");
    chooserBorder.setTitleFont(titleFont);
    pnlChooser.setBorder(chooserBorder);
    lower.add(pnlChooser, BorderLayout.NORTH);

    final TitledBorder controlBorder = new TitledBorder("Controls");
    controlBorder.setTitleFont(titleFont);
    pnlControl.setPreferredSize(new Dimension(100, 130));
    pnlControl.setBorder(controlBorder);
    lower.add(pnlControl, BorderLayout.CENTER);
    // The chooser is given the control panel so it can place the selected effect's controls inside
    // it.
    pnlChooser.setControlPanel(pnlControl);

    ImageIcon icon32 = IconLoader.createImageIcon(PitchBoxFrame.class, "PitchBox32.png", -1, -1);
    ImageIcon icon64 = IconLoader.createImageIcon(PitchBoxFrame.class, "PitchBox64.png", -1, -1);
    ImageIcon icon128 = IconLoader.createImageIcon(PitchBoxFrame.class, "PitchBox128.png", -1, -1);
    super.setIconImages(Arrays.asList(new Image[] { icon32.getImage(), icon64.getImage(), icon128.getImage() }));

    AudioIO.instance().setListener(new Runnable() {
      public void run() {
        audioDeviceChanged();
      }
    });
  }

  public void init() {
    pnlChooser.init();
  }

  public void start() {
    // These settings are made before either panel starts.
    System.setProperty("audio.line.startup-time", Double.toString(0.25));
    AudioIO.instance().setAutoFallbackMode(true);
    pnlLine.start();
    pnlChooser.start();
  }

  /**
   * Each device change takes the next number, so a delayed title update can tell whether a newer
   * change has happened since.
   */
  private AtomicLong changeCounter = new AtomicLong();

  private void audioDeviceChanged() {
    final long counter = changeCounter.incrementAndGet();
    final String deviceName = AudioIO.instance().getDeviceName();
    // With no device, the title update waits one second and runs only if no later change came in.
    // For example, if change 3 loses the device and change 4 brings one back within that second,
    // change 4 updates the title at once and change 3's thread sees counter 4, not 3, and skips.
    if (deviceName == null) {
      final Thread thread = new Thread(new Runnable() {
        public void run() {
          // Let the fallback mechanism recover, if possible...
          try {
            Thread.sleep(1000);
          } catch (InterruptedException ex) {
            ex.printStackTrace();
          }

          // If the change is still active, update the title :
          if (counter == changeCounter.get()) {
            updateTitle();
          }
        }
      }, "Update frame title");
      thread.setDaemon(true);
      thread.start();
    } else {
      updateTitle();
    }
  }

  /**
   * The device name is read again on the event thread, so the title shows the state at that
   * moment. A null name gives just the application name and version.
   */
  private void updateTitle() {
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        final String deviceName = AudioIO.instance().getDeviceName();
        String info = "";
        if (deviceName != null) {
          info = " (" + deviceName + ")";
        }
        setTitle(PitchBox.APP_NAME + " " + PitchBox.APP_VERSION + info);
      }
    });
  }
}
