/*
 * Builds an octave-shift effect as a graph of engine units and blends it with the untouched input.
 * initEngine splits sourcePort into two paths. The wet path runs wave to spectrum, octave shift,
 * back to wave, block sizing and volume. The dry path runs block sizing and volume only. Both
 * paths go through one Synchronize unit and are summed by a Mixer into targetPort. The mode field,
 * set by initMode or by the GUI combo box, picks the base init value and the analysis window size.
 */
package org.welrano.pitchbox.effects;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.welrano.decklight.bouncelets.audio.base.PowerOf2;
import org.welrano.decklight.bouncelets.audio.base.WindowType;
import org.welrano.decklight.bouncelets.audio.convert.format.BlockSize;
import org.welrano.decklight.bouncelets.audio.convert.format.SpectrumToWave;
import org.welrano.decklight.bouncelets.audio.convert.format.WaveToSpectrum;
import org.welrano.decklight.bouncelets.audio.effect.base.Volume;
import org.welrano.decklight.bouncelets.audio.effect.spectrum.pitch.PitchShiftOctave;
import org.welrano.decklight.bouncelets.audio.flow.Mixer;
import org.welrano.decklight.bouncelets.audio.flow.Synchronize;
import org.welrano.pitchbox.Engine;

public class OctaveShifter extends SoundEffect {

    /**
     * Created once in the constructor and never reassigned, so the slider listener in initGui
     * keeps acting on the same units across every graph build.
     */
    private Volume dryVolume;
    private Volume wetVolume;

    private WaveToSpectrum wave2spectrum;

    /**
     * Index 0, 1 or 2, in the order of the Voice, Mixed and Music combo entries; initEngine treats
     * any value other than 0 or 1 as 2.
     */
    private int mode;

    public OctaveShifter() {
        this.dryVolume = new Volume();
        this.wetVolume = new Volume();
        this.mode = 0;
    }

    @Override
    public void initEngine(Engine engine) {
        // Mode 0 passes p32 to the base init and sets a p1024 window size below, mode 1 uses p64
        // and p2048, and any other mode uses p128 and p4096.
        if (mode == 0) {
            super.init(engine, PowerOf2.p32);
        } else if (mode == 1) {
            super.init(engine, PowerOf2.p64);
        } else {
            super.init(engine, PowerOf2.p128);
        }

        wave2spectrum = new WaveToSpectrum();
        final PitchShiftOctave octave = new PitchShiftOctave();
        final SpectrumToWave spectrum2wave = new SpectrumToWave();

        final BlockSize wetBlockSize = new BlockSize();
        final BlockSize dryBlockSize = new BlockSize();

        final Synchronize sync = new Synchronize();
        final Mixer mixer = new Mixer();

        engine.addBouncelets(wave2spectrum, octave, spectrum2wave, wetBlockSize, dryBlockSize, dryVolume, wetVolume, sync, mixer);

        // wet path: octave shift in the spectral domain
        engine.connect(sourcePort, wave2spectrum.inAudio());
        engine.connect(wave2spectrum.outSpectrum(), octave.inSpectrum);
        engine.connect(octave.outSpectrum, spectrum2wave.inSpectrum());
        engine.connect(spectrum2wave.outAudio(), wetBlockSize.inAudio);
        engine.connect(wetBlockSize.outAudio, wetVolume.inAudio);
        // The wet signal enters Synchronize on input 1 and the dry signal on input 2; each leaves
        // on the output with the same number and goes to the mixer input with that number.
        engine.connect(wetVolume.outAudio, sync.inAudio1);
        engine.connect(sync.outAudio1, mixer.inAudio1);

        // dry path: unprocessed source
        engine.connect(sourcePort, dryBlockSize.inAudio);
        engine.connect(dryBlockSize.outAudio, dryVolume.inAudio);
        engine.connect(dryVolume.outAudio, sync.inAudio2);
        engine.connect(sync.outAudio2, mixer.inAudio2);

        engine.connect(mixer.outAudio, targetPort);

        // Both BlockSize units get the same inherited blockSize value, so the wet and dry paths
        // are resized alike.
        engine.setInput(wetBlockSize.inBlockSize, blockSize);
        engine.setInput(dryBlockSize.inBlockSize, blockSize);
        engine.setInput(spectrum2wave.inWindow(), WindowType.HannShrink16);
        engine.setInput(wave2spectrum.inOverlap(), PowerOf2.p32);
        engine.setInput(mixer.inNormalized, false);

        if (mode == 0) {
            engine.setInput(wave2spectrum.inWindowSize(), PowerOf2.p1024);
        } else if (mode == 1) {
            engine.setInput(wave2spectrum.inWindowSize(), PowerOf2.p2048);
        } else {
            engine.setInput(wave2spectrum.inWindowSize(), PowerOf2.p4096);
        }
    }

    @Override
    public void initGui(final Engine engine, JPanel panel) {
        super.addDoubleSliderLinear(engine, panel, "Strength: ", 0.0, 1.0, 1.0, new SliderListener() {
            @Override
            public void apply(Engine engine, double value) {
                // Equal-power blend: the squared gains always sum to 1, so a value of 0.25 gives a
                // dry gain of 0.866 and a wet gain of -0.5. The wet gain is negated, so the
                // shifted signal is mixed in with inverted polarity.
                engine.setInput(dryVolume.inVolume, Math.sqrt(1 - value));
                engine.setInput(wetVolume.inVolume, -Math.sqrt(value));
            }
        });

        final JLabel label = new JLabel("Mode: ");
        panel.add(label);
        final JComboBox combo = new JComboBox<>(new String[]{"Voice", "Mixed", "Music"});
        panel.add(combo);

        // The index is set before the listener is attached, so choosing the starting entry does
        // not trigger a rebuild.
        combo.setSelectedIndex(mode);
        combo.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                if (!combo.isEnabled()) {
                    return;
                }
                // mode is stored before rebuildEngine is called; initEngine reads it to choose its
                // settings.
                mode = combo.getSelectedIndex();
                rebuildEngine(engine);
            }
        });
    }

    @Override
    public void initMode(SourceMode srcMode) {
        // Default index per source type: AUDIO_IN gives 0 (Voice), MIXED gives 1, and anything
        // else gives 2 (Music).
        if (srcMode == SourceMode.AUDIO_IN) {
            mode = 0;
        } else if (srcMode == SourceMode.MIXED) {
            mode = 1;
        } else {
            mode = 2;
        }
    }

}
