/*
 * Builds a vocoder in which a chosen oscillator, shaped by Cosmos and rendered by PlayTone, is fed
 * to the inherited wave2spectrum converter as the carrier. The source audio goes through its own
 * converter, wave2spectrumF, and Formants, and the resulting formant shape drives CrossSynth's
 * inShape. The mode field (0, 1 or 2) comes from initMode or the Mode combo and picks the init
 * size and the analysis window length. Changing the mode from the GUI stores it and then calls
 * rebuildEngine. curSource records which oscillator is currently wired into cosmos, so that
 * switching tones keeps a single oscillator feeding it.
 */
package org.welrano.pitchbox.effects;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.welrano.decklight.bouncelets.audio.analysis.Formants;
import org.welrano.decklight.bouncelets.audio.base.PowerOf2;
import org.welrano.decklight.bouncelets.audio.convert.format.WaveToSpectrum;
import org.welrano.decklight.bouncelets.audio.effect.spectrum.filter.CrossSynth;
import org.welrano.decklight.bouncelets.music.PlayTone;
import org.welrano.decklight.bouncelets.music.effect.Cosmos;
import org.welrano.decklight.bouncelets.music.effect.Saturate;
import org.welrano.decklight.bouncelets.music.ports.OutTone;
import org.welrano.decklight.bouncelets.music.tone.Saw;
import org.welrano.decklight.bouncelets.music.tone.Sine;
import org.welrano.decklight.bouncelets.music.tone.Square;
import org.welrano.decklight.bouncelets.music.tone.Synth;
import org.welrano.decklight.bouncelets.music.tone.Triangle;
import org.welrano.pitchbox.Engine;

public class Vocoder extends SoundEffect {

    /**
     * Null until the first setCurSource call, which is why that method only disconnects when a
     * previous source exists.
     */
    private OutTone curSource = null;
    private Cosmos cosmos;
    private CrossSynth vocoder;
    private WaveToSpectrum wave2spectrumF;
    private Saw saw = new Saw();
    private Sine sine = new Sine();
    private Triangle triangle = new Triangle();
    private Square square = new Square();
    private Synth synth = new Synth();
    private Saturate saturate = new Saturate();
    private PlayTone play = new PlayTone();
    /**
     * Any value other than 0 or 1 falls into the else branches, so it is handled like 2. The sizes
     * are 0 → p64 and window p512, 1 → p128 and p1024, 2 → p256 and p2048.
     */
    private int mode = 0;

    @Override
    public void initEngine(Engine engine) {
        if (mode == 0) {
            super.init(engine, PowerOf2.p64);
        } else if (mode == 1) {
            super.init(engine, PowerOf2.p128);
        } else {
            super.init(engine, PowerOf2.p256);
        }
        // These are created anew on each initEngine call, while the oscillators are field
        // initialisers built once. The GUI listeners read the cosmos and vocoder fields at event
        // time, so after a rebuild they reach the new instances.
        cosmos = new Cosmos();
        wave2spectrumF = new WaveToSpectrum();
        Formants formants = new Formants();
        vocoder = new CrossSynth();

        engine.addBouncelets(saw, sine, triangle, square, synth, saturate,
                cosmos, play, wave2spectrumF, formants);

        super.addFourierEffect(engine, vocoder, vocoder.inSpectrum,
                vocoder.outSpectrum, PowerOf2.p512, PowerOf2.p8, false, true);

        // Fixed settings for the saturated saw and for the Synth oscillator; none of the tone
        // presets change these.
        engine.connect(saw.outTone, saturate.inTone);
        engine.setInput(saturate.inLevel, 3.0);
        engine.setInput(synth.inMultiplier, 3);
        engine.setInput(synth.inCentroid, 1.0);
        // Carrier path: cosmos → play → audio → the inherited wave2spectrum converter.
        engine.connect(cosmos.outTone(), play.inTone);
        engine.connect(play.outAudio, wave2spectrum.inAudio());
        // Modulator path: sourcePort → wave2spectrumF → Formants → vocoder.inShape.
        engine.connect(sourcePort, wave2spectrumF.inAudio());
        engine.connect(wave2spectrumF.outSpectrum(), formants.inSpectrum);
        engine.connect(formants.outShape, vocoder.inShape);
        // Starts on the saw with depth 4.0, the same source and depth as the first tone preset,
        // "Cosmos".
        setCurSource(engine, saw.outTone);
        engine.setInput(cosmos.inDepth(), 4.0);
        // Both converters get the same overlap and, below, the same window size, so carrier and
        // modulator are analysed with identical framing.
        engine.setInput(wave2spectrum.inOverlap(), PowerOf2.p8);
        engine.setInput(wave2spectrumF.inOverlap(), PowerOf2.p8);
        if (mode == 0) {
            engine.setInput(wave2spectrum.inWindowSize(), PowerOf2.p512);
            engine.setInput(wave2spectrumF.inWindowSize(), PowerOf2.p512);
        } else if (mode == 1) {
            engine.setInput(wave2spectrum.inWindowSize(), PowerOf2.p1024);
            engine.setInput(wave2spectrumF.inWindowSize(), PowerOf2.p1024);
        } else {
            engine.setInput(wave2spectrum.inWindowSize(), PowerOf2.p2048);
            engine.setInput(wave2spectrumF.inWindowSize(), PowerOf2.p2048);
        }
    }

    @Override
    public void initGui(final Engine engine, JPanel panel) {
        initSimplified(engine, panel, saw, sine, triangle, square, saturate,
                synth);

        // Logarithmic slider for play.inFrequency, ranging from 40 to 400 and starting at 165.
        super.addDoubleSliderLog(engine, panel, play.inFrequency, "Frequency: ",
                40.0, 400.0, 165.0);

        JLabel label = new JLabel("Mode: ");
        panel.add(label);

        String[] items = {"Voice", "Mixed", "Music"};

        // The listener is attached only after setSelectedIndex, so showing the current mode does
        // not trigger a rebuild.
        final JComboBox combo = new JComboBox(items);
        panel.add(combo);
        combo.setSelectedIndex(mode);
        combo.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                if (!combo.isEnabled()) {
                    return;
                }
                // The mode must be stored before rebuildEngine so that initEngine reads the new
                // sizes.
                mode = combo.getSelectedIndex();
                rebuildEngine(engine);
            }
        });
    }

    /**
     * The parameters shadow the fields of the same name. Each combo entry's index selects one
     * column of the parallel arrays below.
     */
    void initSimplified(final Engine engine, JPanel panel, Saw saw, Sine sine, Triangle triangle, Square square, Saturate saturate, Synth synth) {

        JLabel lblTone = new JLabel("Tone: ");
        panel.add(lblTone);

        final JComboBox toneCombo = new JComboBox();
        panel.add(toneCombo);

        toneCombo.addItem("Cosmos");
        toneCombo.addItem("Space");
        toneCombo.addItem("Galaxy");
        toneCombo.addItem("Star");
        toneCombo.addItem("Moon");
        toneCombo.addItem("Pulsar");
        toneCombo.addItem("Nebula");
        toneCombo.addItem("Supernova");
        toneCombo.addItem("Dark Mater");
        toneCombo.addItem("Wormhole");
        toneCombo.addItem("Black Hole");

        // All five arrays must stay index-aligned with the eleven combo items. For example,
        // "Pulsar" (index 5) gives a square source, depth 3.0, numerator 201 over denominator 199,
        // and whitening 0.25.
        final OutTone sources[] = {saw.outTone, sine.outTone, square.outTone, synth.outTone, sine.outTone, square.outTone, square.outTone, saw.outTone, square.outTone, sine.outTone, square.outTone};
        final double depths[] = {4.0, 4.0, 4.0, 0.0, 3.0, 3.0, 4.0, 3.0, 4.0, 4.0, 4.0};
        final int num[] = {1, 3, 1, 1, 2, 201, 1, 5, 2, 30, 7};
        final int den[] = {1, 2, 1, 1, 1, 199, 2, 2, 5, 17, 10};
        // These values go to vocoder.inWhitening, not to the Synth centroid.
        final double centroids[] = {0.25, 0.25, 0.25, 0.5, 0.5, 0.25, 0.6, 0.25, 0.25, 0.25, 0.75};

        toneCombo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                int index = toneCombo.getSelectedIndex();
                // An index of -1, meaning no selection, is ignored.
                if (index >= 0) {
                    setCurSource(engine, sources[index]);
                    engine.setInput(cosmos.inDepth(), depths[index]);
                    engine.setInput(cosmos.inNumerator(), num[index]);
                    engine.setInput(cosmos.inDenominator(), den[index]);
                    engine.setInput(vocoder.inWhitening, centroids[index]);
                }
            }
        });
    }

    /**
     * Disconnecting the old source before connecting the new one keeps exactly one oscillator on
     * cosmos.inTone. Choosing the same source again simply disconnects and reconnects it.
     */
    private void setCurSource(Engine engine, OutTone sourceTone) {
        if (curSource != null) {
            engine.disconnect(curSource, cosmos.inTone());
        }
        engine.connect(sourceTone, cosmos.inTone());
        curSource = sourceTone;
    }

    @Override
    public void initMode(SoundEffect.SourceMode srcMode) {
        // Only affects the graph if called before initEngine, which reads mode. AUDIO_IN maps to
        // 0, MIXED to 1, and everything else to 2.
        if (srcMode == SoundEffect.SourceMode.AUDIO_IN) {
            mode = 0;
        } else if (srcMode == SoundEffect.SourceMode.MIXED) {
            mode = 1;
        } else {
            mode = 2;
        }
    }
}
