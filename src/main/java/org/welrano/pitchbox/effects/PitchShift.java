/*
 * Builds a pitch shifter from one of three processing chains, chosen by mode. Modes 0 to 2 run a
 * PitchShiftOcean unit through addFourierEffect; each higher mode uses a larger base init and
 * window size, and mode 2 uses less zero padding. Mode 3 runs a PitchShiftVocoder between
 * WaveToSharp and SharpToWave. Mode 4 processes the wave directly with PitchShiftRollers. In each
 * of modes 0 to 4, the shared ratio unit feeds the shifter's ratio input, and the GUI slider sets
 * that ratio.
 */
package org.welrano.pitchbox.effects;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.welrano.decklight.bouncelets.audio.base.PowerOf2;
import org.welrano.decklight.bouncelets.audio.convert.format.asharp.HqxMode;
import org.welrano.decklight.bouncelets.audio.convert.format.asharp.SharpToWave;
import org.welrano.decklight.bouncelets.audio.convert.format.asharp.WaveToSharp;
import org.welrano.decklight.bouncelets.audio.effect.spectrum.pitch.PhaseLockedVocoder;
import org.welrano.decklight.bouncelets.audio.effect.spectrum.pitch.PitchShiftOcean;
import org.welrano.decklight.bouncelets.audio.effect.spectrum.pitch.PitchShiftVocoder;
import org.welrano.decklight.bouncelets.audio.effect.wave.pitch.PitchShiftRollers;
import org.welrano.pitchbox.Engine;

public class PitchShift extends SoundEffect {

    /**
     * Built once in the constructor and added to the engine again in each of modes 0 to 4. The
     * slider is bound to its inDouble input, so it keeps controlling whichever shifter the current
     * graph uses.
     */
    private org.welrano.decklight.bouncelets.signal.values.Double ratio;

    private PitchShiftOcean pitchShift;
    /**
     * Index into the combo list: 0 Voice, 1 Mixed 1, 2 Mixed 2, 3 Music, 4 Rollers.
     */
    private int mode;

    public PitchShift() {
        this.ratio = new org.welrano.decklight.bouncelets.signal.values.Double();
        this.mode = 0;
    }

    @Override
    public void initEngine(Engine engine) {
        // Modes 0, 1 and 2 share the spectral chain; mode 4 is tested before mode 3, so the branch
        // order does not follow the index order.
        if (mode < 3) {
            if (mode == 0) {
                super.init(engine, PowerOf2.p64);
            } else if (mode == 1) {
                super.init(engine, PowerOf2.p128);
            } else {
                super.init(engine, PowerOf2.p256);
            }

            // Created fresh on each build; no GUI control holds a reference to it.
            pitchShift = new PitchShiftOcean();
            super.addFourierEffect(engine, pitchShift, PowerOf2.p512);
            engine.addBouncelets(ratio);
            engine.connect(ratio.outDouble, pitchShift.inRatio);

            // Overlap and window size go to the inherited wave2spectrum converter; the overlap is
            // p8 in all three spectral modes.
            engine.setInput(wave2spectrum.inOverlap(), PowerOf2.p8);

            // Mode 0 uses zero padding p4 with window p512, mode 1 uses p4 with p1024, and mode 2
            // uses p2 with p2048.
            if (mode == 0) {
                engine.setInput(pitchShift.inZeroPadding, PowerOf2.p4);
                engine.setInput(wave2spectrum.inWindowSize(), PowerOf2.p512);
            } else if (mode == 1) {
                engine.setInput(pitchShift.inZeroPadding, PowerOf2.p4);
                engine.setInput(wave2spectrum.inWindowSize(), PowerOf2.p1024);
            } else {
                engine.setInput(pitchShift.inZeroPadding, PowerOf2.p2);
                engine.setInput(wave2spectrum.inWindowSize(), PowerOf2.p2048);
            }
        } else if (mode == 4) {
            super.init(engine, PowerOf2.p16);

            final PitchShiftRollers rollers = new PitchShiftRollers();
            engine.addBouncelets(rollers, ratio);

            // The rollers variant works on the wave itself, so source and target connect to it
            // directly, with no spectrum conversion.
            engine.connect(sourcePort, rollers.inAudio);
            engine.connect(rollers.outAudio, targetPort);
            engine.connect(ratio.outDouble, rollers.inRatio);
        } else if (mode == 3) {
            super.init(engine, PowerOf2.p1024);

            WaveToSharp wave2sharp = new WaveToSharp();
            final PitchShiftVocoder voc = new PitchShiftVocoder();
            SharpToWave sharp2wave = new SharpToWave();

            engine.addBouncelets(wave2sharp, voc, sharp2wave);

            engine.connect(sourcePort, wave2sharp.getInAudio());
            engine.connect(wave2sharp.getOutSpectrum(), voc.inSpectrum);
            engine.connect(voc.outSpectrum, sharp2wave.inSpectrum);
            engine.connect(sharp2wave.outAudio, targetPort);

            engine.setInput(wave2sharp.getInMode(), HqxMode.DOUBLE_LOW);

            engine.setInput(voc.inPickMode, PhaseLockedVocoder.PickMode.LogScale);
            engine.setInput(voc.inPeakCount, 400);
            engine.setInput(voc.inMerging, true);
            engine.setInput(voc.inFastApprox, false);
            engine.addBouncelets(ratio);
            engine.connect(ratio.outDouble, voc.inRatio);

        }
    }

    @Override
    public void initGui(final Engine engine, JPanel panel) {
        // Log slider from 0.625 to 1.6, starting at 1.6; 0.625 is 1/1.6, so the range spans the
        // same factor downward as upward.
        super.addDoubleSliderLog(engine, panel, ratio.inDouble, "Ratio: ", 0.625, 1.6, 1.6);

        final JLabel label = new JLabel("Mode: ");
        panel.add(label);
        final JComboBox combo = new JComboBox<>(new String[]{"Voice", "Mixed 1", "Mixed 2", "Music", "Rollers"});
        panel.add(combo);

        combo.setSelectedIndex(mode);
        combo.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                if (!combo.isEnabled()) {
                    return;
                }
                // The combo index matches the branch numbers in initEngine, so Music selects the
                // vocoder chain and Rollers selects the wave chain.
                mode = combo.getSelectedIndex();
                rebuildEngine(engine);
            }
        });
    }

    @Override
    public void initMode(SourceMode srcMode) {
        // Default per source type: AUDIO_IN gives 0, MIXED gives 1, and anything else gives 3, the
        // Music vocoder chain.
        if (srcMode == SourceMode.AUDIO_IN) {
            mode = 0;
        } else if (srcMode == SourceMode.MIXED) {
            mode = 1;
        } else {
            mode = 3;
        }
    }

}
