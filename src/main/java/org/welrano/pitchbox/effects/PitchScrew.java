/*
 * Wraps a spectral pitch-screw unit as an effect with a strength slider and a Voice/Mixed/Music
 * mode box. initEngine registers the unit through addFourierEffect with sizes chosen by mode. The
 * slider drives the unit's dry and wet level inputs.
 */
package org.welrano.pitchbox.effects;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.welrano.decklight.bouncelets.audio.base.PowerOf2;
import org.welrano.pitchbox.Engine;

public class PitchScrew extends SoundEffect {

    /**
     * A single instance lives as long as this effect, so the slider listener and every rebuilt
     * graph share it.
     */
    private org.welrano.decklight.bouncelets.audio.effect.spectrum.pitch.PitchScrew pitchScrew;
    private int mode;

    public PitchScrew() {
        this.pitchScrew = new org.welrano.decklight.bouncelets.audio.effect.spectrum.pitch.PitchScrew();
        this.mode = 0;
    }

    @Override
    public void initEngine(Engine engine) {
        // Mode 0 uses p256 for the base init and p1024 for the Fourier effect, mode 1 uses p512
        // and p2048, and any other mode uses p1024 and p4096.
        if (mode == 0) {
            super.init(engine, PowerOf2.p256);
            super.addFourierEffect(engine, pitchScrew, PowerOf2.p1024);
        } else if (mode == 1) {
            super.init(engine, PowerOf2.p512);
            super.addFourierEffect(engine, pitchScrew, PowerOf2.p2048);
        } else {
            super.init(engine, PowerOf2.p1024);
            super.addFourierEffect(engine, pitchScrew, PowerOf2.p4096);
        }
    }

    @Override
    public void initGui(final Engine engine, JPanel panel) {
        super.addDoubleSliderLinear(engine, panel, "Strength: ", 0.0, 1.0, 1.0, new SliderListener() {
            @Override
            public void apply(Engine engine, double value) {
                // The dry level follows sqrt(1 - value), and the wet level follows sqrt(value)
                // scaled by 1.2. At full strength the dry level is 0 and the wet level is 1.2; at
                // 0.5 they are about 0.707 and 0.849.
                engine.setInput(pitchScrew.inDryLevel, Math.sqrt(1 - value));
                engine.setInput(pitchScrew.inWetLevel, Math.sqrt(value) * 1.2);
            }
        });

        final JLabel label = new JLabel("Mode: ");
        panel.add(label);
        final JComboBox combo = new JComboBox<>(new String[]{"Voice", "Mixed", "Music"});
        panel.add(combo);

        combo.setSelectedIndex(mode);
        combo.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                if (!combo.isEnabled()) {
                    return;
                }
                // The raw combo index becomes mode, so Voice, Mixed and Music map to 0, 1 and 2
                // before the engine is rebuilt.
                mode = combo.getSelectedIndex();
                rebuildEngine(engine);
            }
        });
    }

    @Override
    public void initMode(SourceMode srcMode) {
        if (srcMode == SourceMode.AUDIO_IN) {
            mode = 0;
        } else if (srcMode == SourceMode.MIXED) {
            mode = 1;
        } else {
            mode = 2;
        }
    }

}
