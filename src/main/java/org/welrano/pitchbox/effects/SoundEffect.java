package org.welrano.pitchbox.effects;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.welrano.decklight.BounceletBase;
import org.welrano.decklight.bouncelets.audio.base.AudioConfig;
import org.welrano.decklight.bouncelets.audio.base.PowerOf2;
import org.welrano.decklight.bouncelets.audio.base.WaveData;
import org.welrano.decklight.bouncelets.audio.convert.format.SpectrumToWave;
import org.welrano.decklight.bouncelets.audio.convert.format.WaveToSpectrum;
import org.welrano.decklight.bouncelets.audio.ports.InSpectrum;
import org.welrano.decklight.bouncelets.audio.ports.OutSpectrum;
import org.welrano.decklight.ports.InputPort;
import org.welrano.decklight.ports.OutputPort;
import org.welrano.pitchbox.Engine;
import org.welrano.pitchbox.Settings;

/**
 * A PitchBox effect: initEngine() calls init() with the smallest block size the effect works
 * with, then adds its bouncelets to the engine between sourcePort and targetPort; initGui() adds
 * its controls, mostly through the slider helpers.
 */
public abstract class SoundEffect {

	/** Where the effect's audio comes from, as the engine chooses it. */
	public enum SourceMode {
		AUDIO_IN, FILE, MIXED
	}

	/** Told of a slider's value, mapped to the slider's range. */
	public interface SliderListener {
		void apply(Engine engine, double value);
	}

	private static final int SLIDER_STEPS = 1000;
	private static final int LINEAR = 0, CBRT = 1, LOG = 2;

	/** The engine's audio source and the input of its sound-card output line, set by init(). */
	protected OutputPort<WaveData> sourcePort;
	protected InputPort<WaveData> targetPort;
	/** The block size init() chose. */
	protected PowerOf2 blockSize;
	/** The effect's own minimum block size, given to init(). */
	private PowerOf2 minBlockSize;
	/** The analysis of the last addFourierEffect(). */
	protected WaveToSpectrum wave2spectrum;

	private Engine engine;

	/**
	 * Chooses the block size (Settings' size with "=", else the larger of Settings' and the
	 * effect's minimum) and sets it with the engine's source and target.
	 */
	protected void init(Engine engine, PowerOf2 minBlockSize) {
		Settings settings = Settings.instance();
		blockSize = settings.getMinBlockSize();
		if (!settings.isExactBlockSize() && minBlockSize.intValue() > blockSize.intValue()) {
			blockSize = minBlockSize;
		}
		AudioConfig.setBlockSize(blockSize);
		this.minBlockSize = minBlockSize;
		this.engine = engine;
		sourcePort = engine.getSource();
		targetPort = engine.getTarget();
	}

	public abstract void initEngine(Engine engine);

	public abstract void initGui(Engine engine, JPanel panel);

	/**
	 * Lets an effect with modes pick the one that suits the source; nothing by default.
	 */
	public void initMode(SourceMode mode) {
	}

	/**
	 * Forgets the engine, which is about to be released.
	 */
	public void flush(Engine engine) {
		this.engine = null;
		sourcePort = null;
		targetPort = null;
		wave2spectrum = null;
	}

	/**
	 * Peak level of the recorded input in dB, -200 without an engine.
	 */
	public float getRecordLevel() {
		Engine current = engine;
		return current == null ? -200f : current.getRecordLevel();
	}

	/**
	 * Builds the engine anew for a changed mode, and plays when there is a source.
	 */
	protected void rebuildEngine(Engine engine) {
		engine.init();
		initEngine(engine);
		if (engine.isAudioInActive() || engine.getFile() != null) {
			engine.commitAndPlay();
		}
	}

	/**
	 * Puts a spectral effect between the source and the target, with a window of windowSize and
	 * an overlap that makes one hop the effect's own minimum block, whatever block Settings give.
	 */
	protected void addFourierEffect(Engine engine, BounceletBase effect, PowerOf2 windowSize) {
		InSpectrum in = null;
		OutSpectrum out = null;
		for (InputPort<?> port : effect.getInputPorts()) {
			if (in == null && port instanceof InSpectrum) {
				in = (InSpectrum) port;
			}
		}
		for (OutputPort<?> port : effect.getOutputPorts()) {
			if (out == null && port instanceof OutSpectrum) {
				out = (OutSpectrum) port;
			}
		}
		PowerOf2 overlap = PowerOf2.fromInt(Math.max(1, windowSize.intValue() / minBlockSize.intValue()));
		addFourierEffect(engine, effect, in, out, windowSize, overlap, true, true);
	}

	/**
	 * Adds the effect with an analysis (wave2spectrum) feeding in and a synthesis fed by out;
	 * the analysis reads the source when connectSource, the synthesis plays to the target when
	 * connectTarget.
	 */
	protected void addFourierEffect(Engine engine, BounceletBase effect, InSpectrum in, OutSpectrum out, PowerOf2 windowSize,
			PowerOf2 overlap, boolean connectSource, boolean connectTarget) {
		wave2spectrum = new WaveToSpectrum();
		SpectrumToWave spectrum2wave = new SpectrumToWave();
		engine.addBouncelets(wave2spectrum, effect, spectrum2wave);
		engine.setInput(wave2spectrum.inWindowSize(), windowSize);
		engine.setInput(wave2spectrum.inOverlap(), overlap);
		engine.setInput(spectrum2wave.inBlockSize(), blockSize);
		engine.connect(wave2spectrum.outSpectrum(), in);
		engine.connect(out, spectrum2wave.inSpectrum());
		if (connectSource) {
			engine.connect(sourcePort, wave2spectrum.inAudio());
		}
		if (connectTarget) {
			engine.connect(spectrum2wave.outAudio(), targetPort);
		}
	}

	protected void addDoubleSliderLinear(Engine engine, JPanel panel, String label, double min, double max, double initial,
			SliderListener listener) {
		addSlider(engine, panel, label, min, max, initial, LINEAR, listener);
	}

	/**
	 * A slider moving along the cube root of the value: finer near zero.
	 */
	protected void addDoubleSliderCbrt(Engine engine, JPanel panel, InputPort<Double> port, String label, double min, double max,
			double initial) {
		addSlider(engine, panel, label, min, max, initial, CBRT, portSetter(port));
	}

	/**
	 * A slider moving along the logarithm of the value (min and max above 0).
	 */
	protected void addDoubleSliderLog(Engine engine, JPanel panel, InputPort<Double> port, String label, double min, double max,
			double initial) {
		addSlider(engine, panel, label, min, max, initial, LOG, portSetter(port));
	}

	private static SliderListener portSetter(final InputPort<Double> port) {
		return new SliderListener() {
			@Override
			public void apply(Engine engine, double value) {
				engine.setInput(port, value);
			}
		};
	}

	/**
	 * Adds the label and the slider, and applies the initial value.
	 */
	private void addSlider(final Engine engine, JPanel panel, String label, final double min, final double max, double initial,
			final int scale, final SliderListener listener) {
		final double low = scale(scale, min);
		final double high = scale(scale, max);
		final JSlider slider = new JSlider(0, SLIDER_STEPS, (int) Math.round((scale(scale, initial) - low) / (high - low) * SLIDER_STEPS));
		slider.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				double value = unscale(scale, low + (high - low) * slider.getValue() / SLIDER_STEPS);
				listener.apply(engine, Math.max(min, Math.min(max, value)));
			}
		});
		panel.add(new JLabel(label));
		panel.add(slider);
		listener.apply(engine, initial);
	}

	private static double scale(int scale, double value) {
		return scale == CBRT ? Math.cbrt(value) : scale == LOG ? Math.log(value) : value;
	}

	private static double unscale(int scale, double value) {
		return scale == CBRT ? value * value * value : scale == LOG ? Math.exp(value) : value;
	}
}
