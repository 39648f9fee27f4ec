/*
 * Builds PitchBox's Engine with the Normal effect through start, following EffectChooserPanel's
 * order of calls, and checks what reaches the play file. The tests cover channel routing, file
 * decoding and resampling, errors reported through the graph listener, record level, rebuilding
 * after settings are saved, the block-size rule and the source mode. setUp configures the shared
 * Settings instance before each test, and tearDown restores AudioConfig's sample rate and block
 * size. Recorded input is written with EffectRun.writeRaw before the engine starts, and the played
 * output is read back with EffectRun.readRaw.
 */
package org.welrano.pitchbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.JPanel;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.welrano.AudioTestUtils;
import org.welrano.common.utils.ClassLoaderUtils;
import org.welrano.decklight.GraphErrorType;
import org.welrano.decklight.GraphListener;
import org.welrano.decklight.audio.device.AudioIO;
import org.welrano.decklight.bouncelets.audio.base.AudioConfig;
import org.welrano.decklight.bouncelets.audio.base.PowerOf2;
import org.welrano.decklight.bouncelets.audio.base.SampleRate;
import org.welrano.decklight.bouncelets.audio.line.DeviceLine;
import org.welrano.pitchbox.effects.Normal;
import org.welrano.pitchbox.effects.SoundEffect;
import org.welrano.utils.Severity;

/**
 * PitchBox's engine with the Normal effect, built the way EffectChooserPanel builds it, playing
 * through the sound-card stand-in (stubs/asoundrc): raw files of 16-bit samples.
 */
public class EngineTest {

	private static final File PLAY = EffectRun.PLAY;
	private static final File RECORD = EffectRun.RECORD;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final Settings settings = Settings.instance();
	/**
	 * Holds log messages of Error severity or worse as type, severity and source, in a
	 * synchronized list that the test reads while the listener adds to it.
	 */
	private final List<Object[]> messages = Collections.synchronizedList(new ArrayList<Object[]>());

	@Before
	public void setUp() {
		// A short startup time keeps the tests quick; the first channel-mode test raises it to
		// check that it is honoured.
		System.setProperty("audio.line.startup-time", "0.1");
		settings.setSampleRate(SampleRate.r44100);
		settings.setMinBlockSize(PowerOf2.p512);
		settings.setExactBlockSize(false);
		settings.setNbBuffers(3);
		settings.setRecordDeviceNum(0);
		settings.setPlayDeviceNum(0);
		settings.setFirstRecordChanIndex(0);
		settings.setFirstPlayChanIndex(0);
		// Stereo, each channel processed separately, no duplication, unless a test changes it.
		mode(2, false, false);
	}

	@After
	public void tearDown() {
		AudioConfig.setSampleRate(44100);
		AudioConfig.setBlockSize(PowerOf2.p512);
	}

	private void mode(int numChans, boolean processMono, boolean dupOutputChans) {
		settings.setNumChans(numChans);
		settings.setProcessMono(processMono);
		settings.setDupOutputChans(dupOutputChans);
	}

	/** EffectChooserPanel's sequence with the Normal effect; the engine plays until stopped. */
	private Engine start(boolean audioIn, File file) {
		Engine engine = new Engine();
		engine.setAudioInActive(audioIn);
		engine.setFile(file);
		// Effect set-up follows init: source mode, then engine, then GUI; commitAndPlay then
		// starts playback.
		engine.init();
		engine.setGraphListener(new GraphListener() {
			@Override
			public void portValueChanged(int bounceletId, int portNum, boolean output, Object value) {
			}

			@Override
			public void logMessage(GraphErrorType errorType, Severity severity, String message, Object source) {
				// Only Error and above are kept, so warnings do not end the waits on messages.
				if (severity.compareTo(Severity.Error) >= 0) {
					messages.add(new Object[] { errorType, severity, source });
				}
			}
		});
		Normal effect = new Normal();
		effect.initMode(engine.getSourceMode());
		effect.initEngine(engine);
		effect.initGui(engine, new JPanel());
		engine.commitAndPlay();
		return engine;
	}

	/** Plays until the file ends, at most 1.3 s, then releases the engine. */
	private float[][] playFile(boolean audioIn, File file, int nbChannels) throws Exception {
		Engine engine = start(audioIn, file);
		EffectRun.waitForPlaying();
		// Waits until the device stops playing, which the end of the file brings about, or until
		// 1.3 s have passed.
		long end = System.currentTimeMillis() + 1300;
		while (AudioIO.instance().isPlaying() && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
		engine.stop();
		engine.flush();
		return EffectRun.readRaw(PLAY, nbChannels);
	}

	/** Magnitude of the frequency in 4096 samples from the sound's start, and 4096 on. */
	private static double level(float[] x, double frequency, int rate) {
		// Skips 4096 samples after the first sample above 0.01, then measures the next 4096; a
		// tone of amplitude 0.5 is expected to measure 0.5.
		int from = EffectRun.onset(x) + 4096;
		return AudioTestUtils.magnitude(x, from, from + 4096, frequency, rate);
	}

	@Test
	public void audioInPlaysInEveryChannelModeAfterTheStartupTime() throws Exception {
		System.setProperty("audio.line.startup-time", "0.5");
		// record channels, process mono, duplicate; played channels; expected 440 and 660 Hz levels
		int[][] modes = { { 1, 0, 0, 1 }, { 2, 1, 0, 1 }, { 1, 0, 1, 2 }, { 2, 0, 0, 2 } };
		double[][][] expected = { { { 0.5, 0 } }, { { 0.25, 0.25 } }, { { 0.5, 0 }, { 0.5, 0 } }, { { 0.5, 0 }, { 0, 0.5 } } };
		for (int m = 0; m < modes.length; m++) {
			mode(modes[m][0], modes[m][1] == 1, modes[m][2] == 1);
			// One tone per recorded channel: 440 Hz, plus 660 Hz when there are two channels.
			double[] frequencies = modes[m][0] == 1 ? new double[] { 440 } : new double[] { 440, 660 };
			EffectRun.writeRaw(RECORD, AudioTestUtils.tones(44100, 3, 0.5, frequencies));
			long started = System.nanoTime();
			Engine engine = start(true, null);
			EffectRun.waitForPlaying();
			// Only the first mode runs with the 0.5 s startup time, where playing must begin more
			// than 0.4 s (400000000 ns) after start; later modes go back to 0.1 s.
			if (m == 0) {
				assertTrue(System.nanoTime() - started > 400000000L);
				System.setProperty("audio.line.startup-time", "0.1");
			}
			// 400 ms of playing covers the 4096-sample skip and the 4096-sample window that level
			// uses.
			Thread.sleep(400);
			engine.stop();
			engine.flush();
			float[][] out = EffectRun.readRaw(PLAY, modes[m][3]);
			for (int chan = 0; chan < out.length; chan++) {
				assertEquals(expected[m][chan][0], level(out[chan], 440, 44100), 0.03);
				assertEquals(expected[m][chan][1], level(out[chan], 660, 44100), 0.03);
			}
		}
	}

	@Test
	public void filePlaysResampledAndThroughTheSpiJars() throws Exception {
		File wav = folder.newFile("tone.wav");
		// A 22050 Hz file played at 44.1 kHz must still peak at 1000 Hz, within 2 Hz. The peak is
		// searched between 500 and 2500 Hz over 8192 samples from the onset of channel 1.
		AudioTestUtils.writeWav(wav, AudioTestUtils.tones(22050, 0.6, 0.5, 1000), 22050);
		float[][] out = playFile(false, wav, 2);
		assertEquals(1000, AudioTestUtils.dominantFrequency(out[1], EffectRun.onset(out[1]), EffectRun.onset(out[1]) + 8192, 500, 2500, 44100), 2);

		// Loads the sound SPI jars from both the extension directory and its copy under target, so
		// that ogg and flac files can be decoded.
		ClassLoaderUtils.pushAllJarFiles(PitchBox.JAVASOUND_SPI_EXT_DIR, new File("target", PitchBox.JAVASOUND_SPI_EXT_DIR));
		// (vorbisspi decodes no ogg file under about 6 KB)
		AudioTestUtils.writeWav(wav, AudioTestUtils.tones(44100, 2, 0.5, 700), 44100);
		for (String type : new String[] { "ogg", "flac" }) {
			File file = new File(folder.getRoot(), "tone." + type);
			// sox must exit with 0 after converting the 2 s, 700 Hz WAV to each format.
			assertEquals(0, new ProcessBuilder("sox", wav.getPath(), file.getPath()).inheritIO().start().waitFor());
			out = playFile(false, file, 2);
			assertEquals(type, 0.5, level(out[0], 700, 44100), 0.05);
		}
	}

	@Test
	public void aFileThatIsNoAudioIsAServerErrorOfTheSharedFileReader() throws Exception {
		File file = folder.newFile("text.wav");
		// Text bytes under a .wav name: the first reported error must be a ServerError whose
		// source is the SharedFileReader.
		Files.write(file.toPath(), "no sound here".getBytes("UTF-8"));
		Engine engine = start(false, file);
		// waitFor fails the test if no message arrives within 8 s.
		EffectRun.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !messages.isEmpty();
			}
		});
		engine.stop();
		engine.flush();
		assertEquals(GraphErrorType.ServerError, messages.get(0)[0]);
		assertTrue(messages.get(0)[2] instanceof SharedFileReader);
	}

	@Test
	public void anUnsupportedDeviceIsADeviceError() throws Exception {
		// Play device 3 with recorded input: the error must be a DeviceError at Error severity,
		// coming from a DeviceLine.
		settings.setPlayDeviceNum(3);
		EffectRun.writeRaw(RECORD, AudioTestUtils.tones(44100, 3, 0.5, 440, 440));
		Engine engine = start(true, null);
		EffectRun.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !messages.isEmpty();
			}
		});
		engine.stop();
		engine.flush();
		assertEquals(GraphErrorType.DeviceError, messages.get(0)[0]);
		assertEquals(Severity.Error, messages.get(0)[1]);
		assertTrue(messages.get(0)[2] instanceof DeviceLine);
	}

	@Test
	public void recordLevelFollowsTheInput() throws Exception {
		// Both channels carry a 440 Hz tone of amplitude 0.5 for 0.7 s, then silence for the rest
		// of the 4 s.
		float[][] record = new float[2][44100 * 4];
		float[] tone = AudioTestUtils.tones(44100, 0.7, 0.5, 440)[0];
		System.arraycopy(tone, 0, record[0], 0, tone.length);
		System.arraycopy(tone, 0, record[1], 0, tone.length);
		EffectRun.writeRaw(RECORD, record);
		Engine engine = new Engine();
		engine.setAudioInActive(true);
		engine.init();
		final Normal effect = new Normal();
		effect.initMode(engine.getSourceMode());
		effect.initEngine(engine);
		engine.commitAndPlay();
		// An amplitude of 0.5 is 20·log10(0.5) ≈ -6.02 dB, so once the level passes -7 dB it must
		// read -6 dB within 0.3. The silence must then take it below -60 dB.
		EffectRun.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return effect.getRecordLevel() > -7f;
			}
		});
		assertEquals(-6.0, effect.getRecordLevel(), 0.3);
		EffectRun.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return effect.getRecordLevel() < -60f;
			}
		});
		effect.flush(engine);
		engine.stop();
		engine.flush();
	}

	@Test
	public void settingsSaveRebuildsTheEngineAndStopReleasesTheSoundCard() throws Exception {
		EffectRun.writeRaw(RECORD, AudioTestUtils.tones(44100, 5, 0.5, 440, 440));
		EffectChooserPanel controller = new EffectChooserPanel();
		controller.setControlPanel(new JPanel());
		controller.setAudioInActive(true);
		controller.start();
		EffectRun.waitForPlaying();
		assertEquals(512, AudioConfig.blockSize());

		// SettingsDialog.save()
		controller.suspend();
		// After suspend, the recording is rewritten at 48 kHz, the settings are changed and saved,
		// and only then is rebuild called.
		EffectRun.writeRaw(RECORD, AudioTestUtils.tones(48000, 5, 0.5, 440, 440));
		settings.setSampleRate(SampleRate.r48000);
		settings.setMinBlockSize(PowerOf2.p256);
		settings.setExactBlockSize(true);
		settings.save();
		controller.rebuild();
		EffectRun.waitForPlaying();
		assertEquals(48000, AudioConfig.getSampleRate());
		// With exact block size, the 256 minimum becomes the block size itself.
		assertEquals(256, AudioConfig.blockSize());
		Thread.sleep(500);

		// stop must release the device, leaving no device name and no recording; the 48 kHz play
		// file still holds the 0.5 tone.
		controller.stop();
		assertNull(AudioIO.instance().getDeviceName());
		assertFalse(AudioIO.instance().isRecording());
		assertEquals(0.5, level(EffectRun.readRaw(PLAY, 2)[0], 440, 48000), 0.03);
	}

	@Test
	public void blockSizeIsTheLargerMinimumOrExactlySettings() {
		Engine engine = new Engine();
		engine.init();
		SoundEffect large = new SoundEffect() {
			@Override
			public void initEngine(Engine engine) {
				init(engine, PowerOf2.p2048);
			}

			@Override
			public void initGui(Engine engine, JPanel panel) {
			}
		};
		new Normal().initEngine(engine);
		// Normal's engine set-up keeps the 512 minimum from setUp.
		assertEquals(512, AudioConfig.blockSize());
		large.initEngine(engine);
		// An effect asking for 2048 gets it, since it is larger than the 512 setting; with exact
		// block size, the setting's 512 wins.
		assertEquals(2048, AudioConfig.blockSize());
		settings.setExactBlockSize(true);
		large.initEngine(engine);
		assertEquals(512, AudioConfig.blockSize());
		engine.flush();
	}

	@Test
	public void sourceModeFollowsAudioInAndFileAndMixedPlaysBoth() throws Exception {
		File wav = folder.newFile("tone.wav");
		AudioTestUtils.writeWav(wav, AudioTestUtils.tones(44100, 0.6, 0.5, 1000), 44100);
		Engine engine = new Engine();
		// With neither audio in nor a file the mode is AUDIO_IN; a file alongside audio in gives
		// MIXED, and the file alone gives FILE.
		assertEquals(SoundEffect.SourceMode.AUDIO_IN, engine.getSourceMode());
		engine.setAudioInActive(true);
		assertEquals(SoundEffect.SourceMode.AUDIO_IN, engine.getSourceMode());
		engine.setFile(wav);
		assertEquals(SoundEffect.SourceMode.MIXED, engine.getSourceMode());
		engine.setAudioInActive(false);
		assertEquals(SoundEffect.SourceMode.FILE, engine.getSourceMode());

		EffectRun.writeRaw(RECORD, AudioTestUtils.tones(44100, 4, 0.5, 440, 440));
		float[][] out = playFile(true, wav, 2);
		// Both sources are measured in one 4096-sample window starting 30000 samples past the
		// onset, each expected at 0.25, half its 0.5 amplitude, in the mix.
		int from = EffectRun.onset(out[0]) + 30000;
		assertEquals(0.25, AudioTestUtils.magnitude(out[0], from, from + 4096, 440, 44100), 0.03);
		assertEquals(0.25, AudioTestUtils.magnitude(out[0], from, from + 4096, 1000, 44100), 0.03);
	}
}
