/*
 * Checks audio flow bouncelets. In a graph wired and cycled by hand, a spectral round trip and a
 * plain path are aligned by Synchronize and cancel in a Mixer. BlockSize is checked turning uneven
 * input blocks into 512-frame blocks with a reported delay. Through a server, a file is copied
 * through pitchshift-ocean with and without zero padding, and the frequency and level of the
 * output are measured.
 */
package org.welrano.decklight.bouncelets.audio.flow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.welrano.AudioTestUtils.in;

import java.io.File;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.welrano.AudioTestUtils;
import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.BounceletBase;
import org.welrano.decklight.Decklight;
import org.welrano.decklight.bouncelets.audio.base.AudioMath;
import org.welrano.decklight.bouncelets.audio.base.PowerOf2;
import org.welrano.decklight.bouncelets.audio.base.WaveData;
import org.welrano.decklight.bouncelets.audio.base.WindowInfo;
import org.welrano.decklight.bouncelets.audio.convert.format.BlockSize;
import org.welrano.decklight.bouncelets.audio.convert.format.SpectrumToWave;
import org.welrano.decklight.bouncelets.audio.convert.format.WaveToSpectrum;
import org.welrano.decklight.bouncelets.audio.effect.base.Gain;
import org.welrano.decklight.bouncelets.audio.effect.base.Volume;
import org.welrano.decklight.play.PlayState;
import org.welrano.decklight.play.PlayStateChangeListener;
import org.welrano.decklight.ports.OutputPort;

public class SpectraFlowTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Seed 5 and a standard deviation of 0.2 give the same noise every run, with an RMS near 0.2.
	 */
	private static float[] noise(int length) {
		Random random = new Random(5);
		float[] result = new float[length];
		for (int i = 0; i < result.length; i++) {
			result[i] = (float) (random.nextGaussian() * 0.2);
		}
		return result;
	}

	private static WaveData block(float[] signal, int start, int length) {
		WaveData wave = new WaveData(1, length, WindowInfo.noWindow(length));
		System.arraycopy(signal, start, wave.data[0], 0, length);
		return wave;
	}

	/**
	 * OctaveShifter's graph with a plain spectral round trip as the wet path: once Synchronize
	 * has lined the paths up, wet at volume -0.5 and dry at -6.02 dB cancel.
	 */
	@Test
	public void alignedPathsOfOppositeLevelsCancel() {
		// The wet path is analysis, synthesis, BlockSize and Volume at -0.5. The dry path is
		// BlockSize and Gain at levelToDb(0.5), about -6.02 dB. Once aligned, -0.5x and 0.5x sum
		// to zero, so the unnormalized mix must be silent within 1e-5. Half of the noise RMS of
		// 0.2 gives the 0.1 expected on the wet path alone.
		WaveToSpectrum analysis = new WaveToSpectrum();
		SpectrumToWave synthesis = new SpectrumToWave();
		BlockSize wetBlocks = new BlockSize();
		BlockSize dryBlocks = new BlockSize();
		Volume wet = new Volume();
		Gain dry = new Gain();
		Synchronize sync = new Synchronize();
		Mixer mixer = new Mixer();
		synthesis.inSpectrum().connect(analysis.outSpectrum());
		wetBlocks.inAudio.connect(synthesis.outAudio());
		wet.inAudio.connect(wetBlocks.outAudio);
		sync.inAudio1.connect(wet.outAudio);
		dry.inAudio.connect(dryBlocks.outAudio);
		sync.inAudio2.connect(dry.outAudio);
		mixer.inAudio1.connect(sync.outAudio1);
		mixer.inAudio2.connect(sync.outAudio2);
		analysis.inWindowSize().write(PowerOf2.p1024);
		wet.inVolume.write(-0.5);
		dry.inGain.write(AudioMath.levelToDb(0.5));
		mixer.inNormalized.write(false);
		// With no server to order cycles, each bouncelet is listed after every one that feeds it.
		Bouncelet[] order = { (Bouncelet) analysis.getParts()[0], (Bouncelet) synthesis.getParts()[0], wetBlocks, wet,
				dryBlocks, dry, sync, mixer };
		float[] input = noise(512 * 40);
		float[] mixed = new float[input.length];
		float[] wetAligned = new float[input.length];
		int latency = 0;
		for (int start = 0; start < input.length; start += 512) {
			WaveData wave = block(input, start, 512);
			analysis.inAudio().write(wave);
			dryBlocks.inAudio.write(wave);
			for (Bouncelet b : order) {
				b.cycle();
			}
			System.arraycopy(mixer.outAudio.get().data[0], 0, mixed, start, 512);
			System.arraycopy(sync.outAudio1.get().data[0], 0, wetAligned, start, 512);
			latency = sync.outAudio2.get().latency;
			assertEquals(latency, sync.outAudio1.get().latency);
		}
		// Both synchronized outputs must report the same latency on every block, and it must
		// settle at 768 frames.
		assertEquals(1024 - 256, latency);
		assertEquals(0.1, AudioTestUtils.rms(wetAligned, latency, input.length), 0.005);
		assertEquals(0, AudioTestUtils.rms(mixed, latency, input.length), 1e-5);
	}

	/** Blocks of 384 and 640 frames come out as blocks of 512, late by the latency it reports. */
	@Test
	public void reblocksTheStreamAndReportsItsDelay() {
		BlockSize blocks = new BlockSize();
		blocks.inBlockSize.write(PowerOf2.p512);
		float[] input = noise(512 * 20);
		float[] output = new float[input.length];
		int delay = 0;
		for (int start = 0, cycle = 0; start < input.length; start += 512, cycle++) {
			int length = cycle % 2 == 0 ? 384 : 640;
			// Even cycles send 384 frames from the block start, and odd cycles send 640 frames
			// from 128 earlier. For example, cycle 0 covers 0–384 and cycle 1 covers 384–1024, so
			// the stream has no gaps. The last cycle ends exactly at 10240, the input length.
			WaveData wave = block(input, start - (cycle % 2) * 128, length);
			wave.latency = 7;
			blocks.inAudio.write(wave);
			blocks.cycle();
			assertEquals(512, blocks.outAudio.get().nbFrames);
			System.arraycopy(blocks.outAudio.get().data[0], 0, output, start, 512);
			delay = blocks.outAudio.get().latency - 7;
		}
		// The first input block is 128 frames short of 512, so the output lags by 128 frames on
		// top of the incoming latency of 7. Later samples must match exactly.
		assertEquals(128, delay);
		for (int i = delay; i < input.length; i++) {
			assertEquals(input[i - delay], output[i], 0f);
		}
	}

	/**
	 * The tone after file-reader -> the fourier type -> file-writer, by port names: its frequency
	 * and level.
	 */
	private double[] shift(File source, PowerOf2 zeroPadding) throws Exception {
		// Each call uses its own server, disposed before the output is read. The frequency and RMS
		// are taken from frame 8192 to 4096 frames before the end, which leaves out the start-up
		// and the tail.
		Decklight server = new Decklight();
		BounceletBase reader = server.getBounceletTypes().get("audio.line.file.file-reader").newInstance();
		BounceletBase shift = server.getBounceletTypes().get("audio.effect.fourier.pitch.pitchshift-ocean").newInstance();
		BounceletBase writer = server.getBounceletTypes().get("audio.line.file.file-writer").newInstance();
		File target = folder.newFile();
		for (BounceletBase b : new BounceletBase[] { reader, shift, writer }) {
			server.addBouncelet(b);
		}
		server.addConnection((OutputPort<WaveData>) reader.getOutputPorts().get(0), in(shift, "in"));
		server.addConnection((OutputPort<WaveData>) shift.getOutputPorts().get(0), in(writer, "in"));
		// a move of 10.5 bins of 2048: whole bins are half a bin off
		server.setInput(in(shift, "ratio"), 1.5138);
		server.setInput(in(shift, "zeroPadding"), zeroPadding);
		server.setInput(in(reader, "file"), source.toURI().toURL());
		server.setInput(in(reader, "buffer"), 0.01);
		server.setInput(in(writer, "file"), target.toURI().toURL());
		final CountDownLatch stopped = new CountDownLatch(1);
		server.addPlayStateChangeListener(new PlayStateChangeListener() {
			@Override
			public void playStateChanged(PlayState newState, long when) {
				if (newState == PlayState.STOP) {
					stopped.countDown();
				}
			}
		});
		// Play and commit are both scheduled 4096 samples ahead, so the graph is in place when
		// play starts.
		server.setPlayState(PlayState.PLAY, server.getTime() + 4096, null);
		server.commit(server.getTime() + 4096);
		assertTrue(stopped.await(20, TimeUnit.SECONDS));
		server.dispose();
		float[] output = AudioTestUtils.readWav(target)[0];
		return new double[] { AudioTestUtils.dominantFrequency(output, 8192, output.length - 4096, 500, 800, 44100),
				AudioTestUtils.rms(output, 8192, output.length - 4096) };
	}

	@Test
	public void fourierOceanShiftsAToneAndZeroPaddingKeepsItsLevel() throws Exception {
		File source = folder.newFile("tone.wav");
		AudioTestUtils.writeWav(source, AudioTestUtils.tones(44100, 2.0, 0.5, 440), 44100);
		double[] padded = shift(source, PowerOf2.p8);
		double[] plain = shift(source, PowerOf2.p1);
		// 440 × 1.5138 is about 666.07 Hz, so both settings must shift the tone to 666 Hz within 1
		// Hz. With padding 8 the level must stay at 0.5/√2 within 0.005. Without padding the level
		// is expected to be 0.9 of that, within 0.01.
		assertEquals(666.0, padded[0], 1.0);
		assertEquals(666.0, plain[0], 1.0);
		assertEquals(0.5 / Math.sqrt(2), padded[1], 0.005);
		assertEquals(0.9 * 0.5 / Math.sqrt(2), plain[1], 0.01);
	}
}
