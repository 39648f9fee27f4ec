package org.welrano.pitchbox;

import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.JPanel;

import org.welrano.AudioTestUtils;
import org.welrano.decklight.audio.device.AudioIO;
import org.welrano.decklight.bouncelets.audio.base.PowerOf2;
import org.welrano.decklight.bouncelets.audio.base.SampleRate;
import org.welrano.pitchbox.effects.SoundEffect;

/**
 * One effect playing Audio In through the sound-card stand-in (stubs/asoundrc), built the way
 * EffectChooserPanel builds it, mono at 44.1 kHz; and the stand-in's raw files of 16-bit samples.
 */
public class EffectRun {

	public static final File PLAY = new File(env("PITCHBOX_PLAY_FILE", "/tmp/pitchbox-play.raw"));
	public static final File RECORD = new File(env("PITCHBOX_RECORD_FILE", "/tmp/pitchbox-record.raw"));

	public final Engine engine = new Engine();
	public final SoundEffect effect;
	public final JPanel panel = new JPanel();

	/**
	 * Records the input (mono, 44.1 kHz) on the stand-in and starts the effect, each effect at
	 * its own minimum block size.
	 */
	public EffectRun(SoundEffect effect, float[] input) throws Exception {
		this.effect = effect;
		Settings settings = Settings.instance();
		settings.setSampleRate(SampleRate.r44100);
		settings.setMinBlockSize(PowerOf2.p16);
		settings.setExactBlockSize(false);
		settings.setRecordDeviceNum(0);
		settings.setPlayDeviceNum(0);
		settings.setNumChans(1);
		settings.setProcessMono(false);
		settings.setDupOutputChans(false);
		System.setProperty("audio.line.startup-time", "0.1");
		writeRaw(RECORD, new float[][] { input });
		engine.setAudioInActive(true);
		engine.init();
		effect.initMode(engine.getSourceMode());
		effect.initEngine(engine);
		effect.initGui(engine, panel);
		engine.commitAndPlay();
		waitForPlaying();
	}

	/** The index-th control of the type in the effect's panel. */
	public <T extends Component> T control(Class<T> type, int index) {
		List<T> found = new ArrayList<T>();
		for (Component component : panel.getComponents()) {
			if (type.isInstance(component)) {
				found.add(type.cast(component));
			}
		}
		return found.get(index);
	}

	/** Waits that long, then returns what was played since the device opened, from the sound's start. */
	public float[] played(double seconds) throws Exception {
		Thread.sleep((long) (seconds * 1000));
		float[] out = readRaw(PLAY, 1)[0];
		int start = onset(out);
		return java.util.Arrays.copyOfRange(out, start, out.length);
	}

	public void stop() {
		effect.flush(engine);
		engine.stop();
		engine.flush();
	}

	public static void waitForPlaying() throws Exception {
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return AudioIO.instance().isPlaying();
			}
		});
	}

	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 8000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}

	public static void writeRaw(File file, float[][] data) throws IOException {
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(AudioTestUtils.toPcm16(data));
		}
	}

	public static float[][] readRaw(File file, int nbChannels) throws IOException {
		return AudioTestUtils.fromPcm16(Files.readAllBytes(file.toPath()), nbChannels);
	}

	/** Index of the first sample above -40 dB (the length when there is none). */
	public static int onset(float[] x) {
		int i = 0;
		while (i < x.length && Math.abs(x[i]) < 0.01f) {
			i++;
		}
		return i;
	}

	private static String env(String name, String dflt) {
		String value = System.getenv(name);
		return value == null ? dflt : value;
	}
}
