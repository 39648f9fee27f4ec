/*
 * A Swing panel of toggle buttons, one per sound effect, that rebuilds the whole audio pipeline on
 * every selection. A selection flushes the previous effect, engine and control sub-panel, then
 * creates a fresh Engine with the stored audio-in flag and file. It instantiates the effect class
 * mapped to the button and lets the effect set its mode, engine graph and controls in a new
 * sub-panel. Playback starts only if a source exists. Engine log messages of Error or Catastroph
 * severity can raise one error dialog at a time, guarded by the showing flag. setControlPanel must
 * be called before any selection, because each build adds to that container.
 */
package org.welrano.pitchbox;

import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.welrano.decklight.GraphErrorType;
import org.welrano.decklight.GraphListener;
import org.welrano.pitchbox.effects.BeatFilter;
import org.welrano.pitchbox.effects.Detune;
import org.welrano.pitchbox.effects.Distort;
import org.welrano.pitchbox.effects.Echo;
import org.welrano.pitchbox.effects.Flanger;
import org.welrano.pitchbox.effects.GhostDance;
import org.welrano.pitchbox.effects.GraphicEq;
import org.welrano.pitchbox.effects.Miserablize;
import org.welrano.pitchbox.effects.Normal;
import org.welrano.pitchbox.effects.OctaveShifter;
import org.welrano.pitchbox.effects.PitchScrew;
import org.welrano.pitchbox.effects.PitchShift;
import org.welrano.pitchbox.effects.Robotize;
import org.welrano.pitchbox.effects.SoundEffect;
import org.welrano.pitchbox.effects.StnEqualizer;
import org.welrano.pitchbox.effects.Thor;
import org.welrano.pitchbox.effects.Vocoder;
import org.welrano.pitchbox.effects.Water;
import org.welrano.pitchbox.effects.Whisperize;
import org.welrano.pitchbox.effects.Zombify;
import org.welrano.pitchbox.utils.TableLayout;
import org.welrano.utils.Severity;

public class EffectChooserPanel extends JPanel implements ActionListener, ChangeListener, Controller {

    private static final long serialVersionUID = 61299982543604576L;
    private Engine engine;
    private SoundEffect effect;
    private JPanel ctnControl;
    private JPanel pnlControl;
    private boolean audioInActive;
    private File file;
    /**
     * Guarded by this panel's monitor; true while an error dialog is being raised or shown, so
     * further errors are ignored.
     */
    private boolean showing = false;
    private final JToggleButton btnNormal = new JToggleButton("Normal");
    private final JToggleButton btnEcho = new JToggleButton("Echo");
    private final JToggleButton btnBeatFilter = new JToggleButton("Beat Filter");
    private final JToggleButton btnDistort = new JToggleButton("Distort");
    private final JToggleButton btnPitchshift = new JToggleButton("Pitch Shift");
    private final JToggleButton btnWhisperize = new JToggleButton("Whisperize");
    private final JToggleButton btnGfxEq = new JToggleButton("Graphic Eq.");
    private final JToggleButton btnSTNEq = new JToggleButton("STN Equalizer");
    private final JToggleButton btnRobotizer = new JToggleButton("Robotize");
    private final JToggleButton btnThor = new JToggleButton("Thor");
    private final JToggleButton btnMiserablize = new JToggleButton("Miserablize");
    private final JToggleButton btnFlanger = new JToggleButton("Flanger");
    private final JToggleButton btnWater = new JToggleButton("Water");
    private final JToggleButton btnGhostDance = new JToggleButton("Ghost Dance");
    private final JToggleButton btnDetune = new JToggleButton("Detune");
    private final JToggleButton btnOctaveShifter = new JToggleButton("Octaver");
    private final JToggleButton btnZombify = new JToggleButton("Zombify");
    private final JToggleButton btnVocoder = new JToggleButton("Vocoder");
    private final JToggleButton btnPitchScrew = new JToggleButton("Pitch Screw");
    /**
     * Array order is the order the buttons are added to the layout; it differs from the field
     * order.
     */
    private final JToggleButton[] buttons = {
        btnNormal, btnEcho,
        btnFlanger, btnPitchshift,
        btnWhisperize, btnRobotizer,
        btnGfxEq, btnDetune,
        btnGhostDance, btnMiserablize,
        btnBeatFilter, btnThor,
        btnDistort, btnWater,
        btnSTNEq, btnOctaveShifter,
        btnZombify,
        btnVocoder,
        btnPitchScrew
    };
    /**
     * A source with no entry here leaves the effect null, so only a bare engine is built.
     */
    private final Map<Component, Class<? extends SoundEffect>> effectsMap = new HashMap<Component, Class<? extends SoundEffect>>();
    /**
     * The last built source; rebuild replays it, and before any selection it is null, which maps
     * to no effect.
     */
    Component current;

    public EffectChooserPanel() {
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.fill = GridBagConstraints.BOTH;
        gbc.insets = new Insets(4, 4, 4, 4);
        gbc.ipadx = 2;
        gbc.ipady = 2;
        TableLayout layout = new TableLayout(4, gbc);
        super.setLayout(layout);

        ButtonGroup group = new ButtonGroup();

        // Only the first button gets this clone with gridwidth 2; the loop then sets gbc to null,
        // so later buttons are added with a null constraint.
        gbc = (GridBagConstraints) layout.getDfltConstraint().clone();
        gbc.gridwidth = 2;
        
        // The group keeps exactly one button selected, starting with Normal.
        btnNormal.setSelected(true);
        btnNormal.requestFocusInWindow();
        
        for (JToggleButton button : buttons) {
            button.addActionListener(this);
            button.addChangeListener(this);
            add(button, gbc);
            gbc = null;
            group.add(button);
            // Buttons are bold when first laid out, so the sizes init later measures fit the bold
            // font.
            setBold(button, true);
        }

        effectsMap.put(btnNormal, Normal.class);
        effectsMap.put(btnEcho, Echo.class);
        effectsMap.put(btnBeatFilter, BeatFilter.class);
        effectsMap.put(btnPitchshift, PitchShift.class);
        effectsMap.put(btnWhisperize, Whisperize.class);
        effectsMap.put(btnRobotizer, Robotize.class);
        effectsMap.put(btnGfxEq, GraphicEq.class);
        effectsMap.put(btnDetune, Detune.class);
        effectsMap.put(btnGhostDance, GhostDance.class);
        effectsMap.put(btnFlanger, Flanger.class);
        effectsMap.put(btnMiserablize, Miserablize.class);
        effectsMap.put(btnThor, Thor.class);
        effectsMap.put(btnDistort, Distort.class);
        effectsMap.put(btnWater, Water.class);
        effectsMap.put(btnSTNEq, StnEqualizer.class);
        effectsMap.put(btnOctaveShifter, OctaveShifter.class);
        effectsMap.put(btnZombify, Zombify.class);
        effectsMap.put(btnVocoder, Vocoder.class);
        effectsMap.put(btnPitchScrew, PitchScrew.class);
    }

    public void setControlPanel(JPanel panel) {
        this.ctnControl = panel;
    }

    /**
     * Fixes each button's preferred and minimum size to its current size, which is only meaningful
     * after layout, so toggling between bold and plain does not resize the grid.
     */
    public void init() {
        for (JToggleButton button : buttons) {
            button.setMinimumSize(button.getSize());
            button.setPreferredSize(button.getSize());
            setBold(button, false);
        }
    }

    public void start() {
        // Builds the Normal effect directly, without an ActionEvent, and restores its bold font
        // after init set all buttons plain.
        actionPerformed(btnNormal);
        setBold(btnNormal, true);
    }

    @Override
    public void rebuild() {
        actionPerformed(current);
    }

    public void stop() {
        flush();
    }

    private void setBold(JToggleButton button, boolean bold) {
        if (bold) {
            button.setFont(button.getFont().deriveFont(Font.BOLD));
        }
        else {
            button.setFont(button.getFont().deriveFont(Font.PLAIN));
        }
        button.repaint();
    }

    @Override
    public void stateChanged(ChangeEvent e) {
        // The group fires a change on both the newly selected and the deselected button, so only
        // the selected one stays bold.
        JToggleButton btn = (JToggleButton) e.getSource();
        setBold(btn, btn.isSelected());
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        actionPerformed((Component)e.getSource());
    }
    
    private void actionPerformed(Component src) {      
        
        // The old engine is stopped and released before a new one is created.
        flush();

        current = src;

        // Flag and file are set before init so the engine starts from the panel's current source
        // settings.
        engine = new Engine();
        engine.setAudioInActive(this.audioInActive);
        engine.setFile(this.file);
        engine.init();

        engine.setGraphListener(new GraphListener() {

            @Override
            public void portValueChanged(int bounceletId, int portNum, boolean output, Object value) {
                // do nothing
            }

            @Override
            public void logMessage(GraphErrorType errorType, Severity severity, String message, Object source) {
                // Messages below Error severity are ignored.
                if (severity != Severity.Error && severity != Severity.Catastroph) {
                    return;
                }
				
				// Check and set happen under the lock so several failing messages at once raise
				// only one dialog.
				synchronized(EffectChooserPanel.this) {
					if (showing) {
						return;
					}
					showing = true;
				}
				
                if (message.contains("Drake")) {
                    displayError("Sorry Prof. Drake, I couldn't finish my homework");
                }
                else if (errorType == GraphErrorType.ServerError || errorType == GraphErrorType.DeviceError) {
                    if (source instanceof SharedFileReader) {
                        displayError("Unsupported audio file format");
                    }
                    else {
                        displayError("Failed to open audio device");
                    }
                }
                else {
                    // Other error types show nothing, so the flag is cleared to allow a later
                    // dialog.
                    showing = false;
                }
            }
        });

        pnlControl = new JPanel();
        pnlControl.setLayout(new TableLayout(2));

        // The new sub-panel is added before the effect fills it. The container is revalidated here
        // because flush removed the old sub-panel without doing so.
        ctnControl.add(pnlControl);
        ctnControl.validate();
        ctnControl.revalidate();
        ctnControl.repaint();



        Class<? extends SoundEffect> effectClass = effectsMap.get(src);
        if (effectClass != null) {
            try {
                // If instantiation fails, effect stays null from the earlier flush and the setup
                // below is skipped.
                effect = effectClass.newInstance();
            } catch (InstantiationException ex) {
                ex.printStackTrace();
            } catch (IllegalAccessException ex) {
                ex.printStackTrace();
            }
        }

        if (effect != null) {
            // With no file the mode is AUDIO_IN. With a file and audio-in active it is MIXED. With
            // a file alone it is FILE.
            SoundEffect.SourceMode mode = SoundEffect.SourceMode.AUDIO_IN;
            if (engine.getFile() != null) {
                mode = engine.isAudioInActive() ? SoundEffect.SourceMode.MIXED : SoundEffect.SourceMode.FILE;
            }
            effect.initMode(mode);
            effect.initEngine(engine);
            effect.initGui(engine, pnlControl);

            //only commit when there is a source to play
            if (engine.isAudioInActive() || engine.getFile() != null) {
                engine.commitAndPlay();
            }
        }
    }

    private void displayError(final String message) {
        // Runs on a helper thread so the engine's logging call is not blocked; invokeAndWait holds
        // this thread until the dialog closes, and only then is showing cleared.
        new Thread() {

            @Override
            public void run() {
                try {
                    SwingUtilities.invokeAndWait(new Runnable() {

                        @Override
                        public void run() {
                            // Audio is stopped before the dialog appears, on the event thread,
                            // so that it never runs while a selection builds the next engine.
                            flush();
                            JOptionPane.showMessageDialog(EffectChooserPanel.this, message, "Error", JOptionPane.ERROR_MESSAGE);
                        }
                    });
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                } catch (InvocationTargetException e) {
					e.printStackTrace();
				}

				synchronized(EffectChooserPanel.this) {
					showing = false;
				}
            }
        }.start();
    }

    /**
     * The effect flushes against the engine before the engine is stopped and dropped. Each
     * reference is nulled so a repeated flush does nothing. The container is not revalidated here.
     */
    private void flush() {
        if (effect != null) {
            effect.flush(engine);
            effect = null;
        }
        if (engine != null) {
            engine.stop();
            engine.flush();
            engine = null;
        }
        if (pnlControl != null) {
            ctnControl.remove(pnlControl);
            pnlControl = null;
        }
    }

    @Override
    public void resume() {
        // Without an engine there is nothing to resume. Otherwise the kept engine is reinitialised
        // and the same effect re-adds its graph, but the controls are not rebuilt.
        if (engine == null) {
            return;
        }
        engine.init();
        effect.initEngine(engine);

        //only commit when there is a source to play
        if (engine.isAudioInActive() || engine.getFile() != null) {
            engine.commitAndPlay();
        }
    }

    @Override
    public void suspend() {
        if (engine != null) {
            // Releases the engine's resources but keeps the engine and effect references so resume
            // can reuse them.
            engine.flush();
        }
    }

    @Override
    public float getRecordLevel() {
        if (effect != null) {
            return effect.getRecordLevel();
        }
        // Returned when no effect is active.
        return -200f;
    }

    @Override
    public void setAudioInActive(boolean isAudioInActive) {
        // Stored for future engines and passed to the current one, but the current engine is
        // neither rebuilt nor restarted.
        this.audioInActive = isAudioInActive;

        if (engine != null) {
            engine.setAudioInActive(isAudioInActive);
        }
    }

    @Override
    public void setFile(File file) {
        // Like the audio-in flag, the file reaches the running engine but takes effect on playback
        // only after a rebuild or resume.
        this.file = file;

        if (engine != null) {
            engine.setFile(file);
        }
    }

    @Override
    public File getFile() {
        return this.file;
    }
}
