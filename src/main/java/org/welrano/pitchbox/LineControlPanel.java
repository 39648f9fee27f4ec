/*
 * Builds the audio source row: an "Audio In" checkbox, a "File" checkbox that opens a file
 * chooser, the level meter and a settings button. Either checkbox runs audioSourceChanged, which
 * pushes the selection into the controller and then calls rebuild. start() must be called after
 * construction, or the meter never refreshes. The file chooser is built once in the constructor,
 * and the settings dialog is built on first use; both are then reused.
 */
package org.welrano.pitchbox;

import java.awt.Cursor;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JPanel;

import org.welrano.common.audio.file.AudioFileFilter;
import org.welrano.common.utils.ClassLoaderUtils;
import org.welrano.pitchbox.utils.AwtTools;
import org.welrano.pitchbox.utils.TableLayout;

public class LineControlPanel extends JPanel {

  private static final long serialVersionUID = -559026163L;

  private final Controller audioEngine;

  private final LevelMeterPanel meter;
  private final JCheckBox chkAudioIn;
  private final JCheckBox chkFile;
  private final JButton btnSettings;

  private JFileChooser chooser = null;
  private SettingsDialog settingsDialog = null;

  public LineControlPanel(Controller audioEngine) {
    this.audioEngine = audioEngine;
    final GridBagConstraints gbc = new GridBagConstraints();
    gbc.fill = GridBagConstraints.BOTH;
    gbc.insets = new Insets(4, 4, 4, 4);
    gbc.ipadx = 2;
    gbc.ipady = 2;
    TableLayout layout = new TableLayout(4, gbc);
    super.setLayout(layout);

    chkAudioIn = new JCheckBox("Audio In");
    chkAudioIn.setToolTipText("Transform audio from the default audio input device");
    chkAudioIn.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        audioSourceChanged();
      }
    });
    add(chkAudioIn);

    chkFile = new JCheckBox("File");
    chkFile.setToolTipText("Transform audio from a music file...");
    chkFile.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        audioSourceChanged();
      }
    });
    add(chkFile);

    meter = new LevelMeterPanel(audioEngine);
    meter.setToolTipText("Displays the input audio level");
    add(meter);

    btnSettings = new JButton("Settings...");
    btnSettings.setToolTipText("Change settings such as sample rate, buffer size, etc");
    btnSettings.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        openSettings();
      }
    });
    add(btnSettings);

    // Building the chooser once lets it keep the last browsed directory between openings.
    chooser = buildFileChooser();
  }

  public void start() {
    meter.start();
  }

  private void openSettings() {
    // The dialog is created lazily on its first opening, with a wait cursor shown while it is
    // built. Later openings reuse the same dialog.
    if (settingsDialog == null) {
      setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      settingsDialog = new SettingsDialog((Frame) AwtTools.getWindow(this), audioEngine);
      AwtTools.centerWindowOn(settingsDialog, this);
    }
    settingsDialog.setVisible(true);
    // Restores the cursor set on the first opening. On later calls this has no visible effect.
    setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
  }

  private void audioSourceChanged() {
    // Both boxes stay disabled while a change is being handled, so an event that arrives meanwhile
    // returns here without acting.
    if (!chkAudioIn.isEnabled() || !chkFile.isEnabled())
      return;
    chkAudioIn.setEnabled(false);
    chkFile.setEnabled(false);
    audioEngine.setAudioInActive(chkAudioIn.isSelected());
    // The file is touched only when the box disagrees with the controller. A checked box with no
    // file asks for one; a cleared box with a file drops it.
    if (chkFile.isSelected() != (audioEngine.getFile() != null)) {
      if (chkFile.isSelected()) {
        ClassLoaderUtils.ensureClassPath();
        int result = chooser.showOpenDialog(this);
        if (result == JFileChooser.APPROVE_OPTION) {
          audioEngine.setFile(chooser.getSelectedFile());
          Settings.setCurrentDir(chooser.getCurrentDirectory());
        } else {
          audioEngine.setFile(null);
          // A cancelled chooser unchecks the box, so the UI matches the controller having no file.
          chkFile.setSelected(false);
        }
      } else {
        audioEngine.setFile(null);
      }
    }
    chkAudioIn.setEnabled(true);
    chkFile.setEnabled(true);
    // Rebuilds once, after both the input flag and the file have been applied.
    audioEngine.rebuild();
  }

  /** Build a file chooser that shows readable audio files. */
  private JFileChooser buildFileChooser() {
    ClassLoaderUtils.ensureClassPath();
    JFileChooser chooser = new JFileChooser();
    // Starts in the directory last stored by Settings.setCurrentDir, or the user's home if none
    // was stored.
    chooser.setCurrentDirectory(Settings.getCurrentDir());
    chooser.setFileFilter(AudioFileFilter.readInstance());
    return chooser;
  }
}
