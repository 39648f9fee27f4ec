/*
 * Shows a non-modal, fixed-size dialog that edits the shared Settings singleton through combo
 * boxes, in three titled panels above a row of buttons. The constructor builds every combo and
 * then calls load(), which copies the current Settings into combo selections. OK and Apply run
 * save(), which suspends the controller, writes each selection back into Settings, persists it and
 * calls controller.rebuild(). Reset changes only the combo selections, and Close and OK hide the
 * dialog. load(), reset() and save() turn values into indexes with fixed offsets, so the item
 * order of each combo must stay as built here.
 */
package org.welrano.pitchbox;

import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

import org.welrano.decklight.audio.device.AudioIO;
import org.welrano.decklight.bouncelets.audio.base.PowerOf2;
import org.welrano.decklight.bouncelets.audio.base.SampleRate;
import org.welrano.pitchbox.utils.TableLayout;

public class SettingsDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	private final Controller controller;

	/**
	 * Index 0 is 44100 Hz and index 1 is 48000 Hz; load() maps any rate other than r44100 to index
	 * 1.
	 */
	private JComboBox cmbSampleRate;
	/**
	 * Index 1 ("=") means an exact block size, and index 0 (">=") allows a larger one.
	 */
	private JComboBox cmbExact;
	/**
	 * Index i stands for block size 16·2^i, so 16 is at index 0 and 8192 is at index 9.
	 */
	private JComboBox cmbBlockSize;
	/**
	 * Index is the buffer count minus 2, which covers 2 to 8.
	 */
	private JComboBox cmbBuffers;

	/**
	 * Indexes 0 to 3 stand for Mono, Stereo to Mono, Mono to Stereo and Stereo, as decoded in
	 * load() and save().
	 */
	private JComboBox cmbMode;

	/**
	 * The selected index of this combo and of the next three is stored unchanged as the device
	 * number or first channel index, with 0 as the default.
	 */
	private JComboBox cmbRecDev;
	private JComboBox cmbRecChan;
	private JComboBox cmbPlayDev;
	private JComboBox cmbPlayChan;

	public SettingsDialog(Frame owner, Controller controller) {
		super(owner, "PitchBox settings", false);
		this.controller = controller;

		this.setResizable(false);

		// This constraint, with fill BOTH, goes to the outer two-column table; its gridwidth is
		// later set to 2 for the device-selection panel.
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.BOTH;
		TableLayout vertical = new TableLayout(2, gbc);
		this.getContentPane().setLayout(vertical);

		// One constraint object, with 4-pixel insets, horizontal fill and west anchor, is shared
		// by the layouts of the device, channel and port panels.
		GridBagConstraints inpConstraints = new GridBagConstraints();
		inpConstraints.insets = new Insets(4,4,4,4);
		inpConstraints.fill = GridBagConstraints.HORIZONTAL;
		inpConstraints.anchor = GridBagConstraints.WEST;

		// audio device settings
		JPanel devicePanel = new JPanel();
		devicePanel.setBorder(new TitledBorder("Audio device settings"));
		this.getContentPane().add(devicePanel);
		TableLayout deviceLayout = new TableLayout(2, inpConstraints);
		devicePanel.setLayout(deviceLayout);

		JLabel lblSampleRate = new JLabel("Sample rate: ");
		devicePanel.add(lblSampleRate);
		this.cmbSampleRate = new JComboBox(new String[] { "44100 Hz", "48000 Hz" });
		devicePanel.add(this.cmbSampleRate);

		JLabel lblBlockSize = new JLabel("Buffer size: ");
		devicePanel.add(lblBlockSize);
		// Nests the exactness combo and the block-size combo so that both sit in the single cell
		// beside the "Buffer size" label.
		JPanel pnlBlockSize = new JPanel(new TableLayout(2));
		this.cmbExact = new JComboBox(new String[] { ">=", "=" });
		this.cmbExact.setToolTipText("<html><body><ul><li>Allow larger block size for effects needing it (&gt;=)</li><li>Force the given value (=) - may result in drops</li></ul></body></html>");
		pnlBlockSize.add(this.cmbExact);
		this.cmbBlockSize = new JComboBox(new String[] { "16", "32", "64", "128", "256", "512", "1024", "2048", "4096", "8192" });
		this.cmbBlockSize.setToolTipText("<html><body>Smaller means lower latency, but is more subject to drops.<br>You should leave to the default value when playing audio files.</body></html>");
		pnlBlockSize.add(this.cmbBlockSize);
		devicePanel.add(pnlBlockSize);

		JLabel lblBuffers = new JLabel("Buffers (Linux only): ");
		devicePanel.add(lblBuffers);
		this.cmbBuffers = new JComboBox(new String[] { "2", "3", "4", "5", "6", "7", "8" });
		devicePanel.add(this.cmbBuffers);

		// channels settings
		JPanel chanPanel = new JPanel();
		chanPanel.setBorder(new TitledBorder("Audio channels settings"));
		this.getContentPane().add(chanPanel);
		TableLayout chanLayout = new TableLayout(2, inpConstraints);
		chanPanel.setLayout(chanLayout);

		JLabel lblMode = new JLabel("Mode: ");
		chanPanel.add(lblMode);
		this.cmbMode = new JComboBox(new String[] { "Mono", "Stereo to Mono", "Mono to Stereo", "Stereo" });
		this.cmbMode.setToolTipText("<html><body><ul><li><b>Mono</b>: Record and play one channel<li><b>Stereo to Mono</b>: Record two channels, play one<li><b>Mono to Stereo</b>: Record one channel, play two<li><b>Stereo</b>: Play and record two channels</ul></body></html>");
		chanPanel.add(this.cmbMode);

		JLabel lblFirstRec = new JLabel("Rec. chan: ");
		chanPanel.add(lblFirstRec);
		this.cmbRecChan = new JComboBox(new String[] { "0 (default)", "1", "2", "3", "4", "5", "6" });
		this.cmbRecChan.setToolTipText("Index of first input channel. Useful for native ASIO only; leave to zero else.");
		chanPanel.add(this.cmbRecChan);

		JLabel lblFirstPlay = new JLabel("Play chan: ");
		chanPanel.add(lblFirstPlay);
		this.cmbPlayChan = new JComboBox(new String[] { "0 (default)", "1", "2", "3", "4", "5", "6" });
		this.cmbPlayChan.setToolTipText("Index of first output channel. Useful for native ASIO only; leave to zero else.");
		chanPanel.add(this.cmbPlayChan);

		// device selection
		JPanel portPanel = new JPanel();
		portPanel.setBorder(new TitledBorder("Audio device selection (advanced)"));
		// gridwidth 2 makes the device-selection panel span both columns of the outer table, below
		// the two settings panels.
		gbc.gridwidth = 2;
		this.getContentPane().add(portPanel, gbc);
		TableLayout portLayout = new TableLayout(4, inpConstraints);
		portPanel.setLayout(portLayout);

		JLabel lblRecDev = new JLabel("Rec. dev: ");
		portPanel.add(lblRecDev);
		this.cmbRecDev = new JComboBox(new String[] { "0 (default device)", "1", "2", "3", "4", "5", "6", "7", "8" });
		this.cmbRecDev.setToolTipText("Record device number. Leave to zero unless you have multiple sound cards. 1 is 1st device.");
		portPanel.add(this.cmbRecDev);

		JLabel lblPlayDev = new JLabel("Play. dev: ");
		portPanel.add(lblPlayDev);
		this.cmbPlayDev = new JComboBox(new String[] { "0 (default device)", "1", "2", "3", "4", "5", "6", "7", "8" });
		this.cmbPlayDev.setToolTipText("playback device number. Leave to zero unless you have multiple sound cards. 1 is 1st device.");
		portPanel.add(this.cmbPlayDev);

		GridBagConstraints btnConstraints = new GridBagConstraints();
		btnConstraints.insets = new Insets(4,4,4,4);
		btnConstraints.anchor = GridBagConstraints.CENTER;

		GridBagConstraints btpConstraints = new GridBagConstraints();
		btpConstraints.fill = GridBagConstraints.BOTH;
		// The button panel also spans both outer columns, and its own four-column table puts the
		// four buttons in one row.
		btpConstraints.gridwidth = 2;
		JPanel buttonPanel = new JPanel();
		this.getContentPane().add(buttonPanel, btpConstraints);
		TableLayout buttonLayout = new TableLayout(4, btnConstraints);
		buttonPanel.setLayout(buttonLayout);

		JButton btnOk = new JButton("OK");
		btnOk.setToolTipText("Apply and close");
		buttonPanel.add(btnOk);
		btnOk.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The settings are saved before the dialog hides, so OK applies them the same way
				// Apply does.
				save();
				close();
			}
		});

		JButton btnReset = new JButton("Reset");
		btnReset.setToolTipText("Restore default settings");
		buttonPanel.add(btnReset);
		btnReset.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Even after confirmation, Reset only changes the combos, and nothing reaches
				// Settings until OK or Apply runs save().
				int option = JOptionPane.showConfirmDialog(SettingsDialog.this, "Restore default settings?", "Reset", JOptionPane.OK_CANCEL_OPTION);
				if (option == JOptionPane.OK_OPTION) {
					reset();
				}
			}
		});

		JButton btnApply = new JButton("Apply");
		buttonPanel.add(btnApply);
		btnApply.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				save();
			}
		});

		JButton btnClose = new JButton("Close");
		buttonPanel.add(btnClose);
		btnClose.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				close();
			}
		});

		this.pack();

		btnClose.requestFocusInWindow();

		// set settings
		this.load();

	}

	/**
	 * Called only from the constructor, so reopening a hidden dialog shows its last selections,
	 * not fresh Settings values. JComboBox.setSelectedIndex throws IllegalArgumentException for an
	 * index outside the item list, so stored values outside the offered ranges fail here.
	 */
	private void load() {
		Settings s = Settings.instance();

		if (s.getSampleRate() == SampleRate.r44100) {
			this.cmbSampleRate.setSelectedIndex(0);
		} else {
			this.cmbSampleRate.setSelectedIndex(1);
		}

		// Example: a minimum block size of 256 has log2 8, and 8 − 4 gives index 4, the "256"
		// item.
		int bsIndex = s.getMinBlockSize().getLog2() - 4;
		this.cmbBlockSize.setSelectedIndex(bsIndex);

		this.cmbExact.setSelectedIndex(s.isExactBlockSize() ? 1 : 0);
		this.cmbBuffers.setSelectedIndex(s.getNbBuffers() - 2);

		// Two channels give Stereo to Mono (1) if processed as mono and Stereo (3) otherwise. Any
		// other channel count gives Mono to Stereo (2) when output channels are duplicated, else
		// Mono (0).
		int modeIndex = 0;
		if (s.getNumChans() == 2) {
			if (s.isProcessMono()) {
				modeIndex = 1;
			} else {
				modeIndex = 3;
			}
		} else if (s.isDupOutputChans()) {
			modeIndex = 2;
		}
		this.cmbMode.setSelectedIndex(modeIndex);

		this.cmbRecDev.setSelectedIndex(s.getRecordDeviceNum());
		this.cmbRecChan.setSelectedIndex(s.getFirstRecordChanIndex());
		this.cmbPlayDev.setSelectedIndex(s.getPlayDeviceNum());
		this.cmbPlayChan.setSelectedIndex(s.getFirstPlayChanIndex());
	}

	/**
	 * Sets the defaults: 44100 Hz, the audio device's preferred frame size and buffer count, ">=",
	 * Stereo, and device and channel 0.
	 */
	private void reset() {
		this.cmbSampleRate.setSelectedIndex(0);

		// Example: a preferred frame size of 512 has log2 9, which gives index 5, the "512" item.
		int bsIndex = PowerOf2.fromInt(AudioIO.instance().preferredFrameSize()).getLog2() - 4;
		this.cmbBlockSize.setSelectedIndex(bsIndex);

		this.cmbExact.setSelectedIndex(0);
		this.cmbBuffers.setSelectedIndex(AudioIO.instance().preferredNumberOfBuffers() - 2);

		this.cmbMode.setSelectedIndex(3);

		this.cmbRecDev.setSelectedIndex(0);
		this.cmbRecChan.setSelectedIndex(0);
		this.cmbPlayDev.setSelectedIndex(0);
		this.cmbPlayChan.setSelectedIndex(0);
	}

	private void save() {
		// The controller is suspended before any Settings field changes and rebuilt only after all
		// fields are set and saved.
		this.controller.suspend();
		Settings s = Settings.instance();

		if (this.cmbSampleRate.getSelectedIndex() == 0) {
			s.setSampleRate(SampleRate.r44100);
		} else {
			s.setSampleRate(SampleRate.r48000);
		}

		// This reverses load(): index 4 selects values()[8], the block size that load() maps back
		// to index 4.
		PowerOf2 blockSize = PowerOf2.values()[this.cmbBlockSize.getSelectedIndex() + 4];
		s.setMinBlockSize(blockSize);

		s.setExactBlockSize(this.cmbExact.getSelectedIndex() == 1);
		s.setNbBuffers(this.cmbBuffers.getSelectedIndex() + 2);

		// The modes map to (channels, processMono, dupOutputChans) as Mono (1,false,false), Stereo
		// to Mono (2,true,false), Mono to Stereo (1,false,true) and Stereo (2,false,false).
		if (this.cmbMode.getSelectedIndex() == 0) {
			s.setNumChans(1);
			s.setProcessMono(false);
			s.setDupOutputChans(false);
		} else if (this.cmbMode.getSelectedIndex() == 1) {
			s.setNumChans(2);
			s.setProcessMono(true);
			s.setDupOutputChans(false);
		} else if (this.cmbMode.getSelectedIndex() == 2) {
			s.setNumChans(1);
			s.setProcessMono(false);
			s.setDupOutputChans(true);
		} else {
			s.setNumChans(2);
			s.setProcessMono(false);
			s.setDupOutputChans(false);
		}

		s.setRecordDeviceNum(this.cmbRecDev.getSelectedIndex());
		s.setPlayDeviceNum(this.cmbPlayDev.getSelectedIndex());
		s.setFirstRecordChanIndex(this.cmbRecChan.getSelectedIndex());
		s.setFirstPlayChanIndex(this.cmbPlayChan.getSelectedIndex());
		s.save();

		this.controller.rebuild();
	}

	/**
	 * Only hides the dialog; the combos keep their selections and nothing is saved.
	 */
	private void close() {
		this.setVisible(false);
	}

}
