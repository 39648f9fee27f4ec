/*
 * Checks that WaveToSpectrum followed by SpectrumToWave gives back Gaussian noise, delayed by the
 * latency they report. The test covers several block sizes, window sizes, overlaps and synthesis
 * windows, including blocks shorter and longer than the hop. Both analyzer and synthesizer parts
 * are cycled by hand without a server, and the block size is restored afterwards.
 */
package org.welrano.decklight.bouncelets.audio.convert.format;

import static org.junit.Assert.assertEquals;

import java.util.Random;

import org.junit.After;
import org.junit.Test;
import org.welrano.decklight.bouncelets.audio.base.AudioConfig;
import org.welrano.decklight.bouncelets.audio.base.PowerOf2;
import org.welrano.decklight.bouncelets.audio.base.WaveData;
import org.welrano.decklight.bouncelets.audio.base.WindowInfo;
import org.welrano.decklight.bouncelets.audio.base.WindowType;

public class SpectrumRoundTripTest {

	@After
	public void restore() {
		AudioConfig.setBlockSize(PowerOf2.p512);
	}

	/** Analysis then synthesis of noise, cycled block by block; returns the worst error. */
	private static double roundTrip(PowerOf2 block, PowerOf2 window, PowerOf2 overlap, WindowType synthesis) {
		AudioConfig.setBlockSize(block);
		WaveToSpectrum analysis = new WaveToSpectrum();
		SpectrumToWave synthesizer = new SpectrumToWave();
		synthesizer.inSpectrum().connect(analysis.outSpectrum());
		analysis.inWindowSize().write(window);
		analysis.inOverlap().write(overlap);
		synthesizer.inWindow().write(synthesis);
		int n = block.intValue();
		Random random = new Random(3);
		// The input is 16 blocks plus three windows' worth, so the error is measured well past
		// start-up. The fixed seed makes the noise the same on every run.
		float[] input = new float[n * (16 + 3 * window.intValue() / n)];
		for (int i = 0; i < input.length; i++) {
			input[i] = (float) (random.nextGaussian() * 0.2);
		}
		float[] output = new float[input.length];
		int latency = -1;
		for (int start = 0; start < input.length; start += n) {
			WaveData wave = new WaveData(1, n, WindowInfo.noWindow(n));
			System.arraycopy(input, start, wave.data[0], 0, n);
			analysis.inAudio().write(wave);
			((WaveToSpectrum.Analyzer) analysis.getParts()[0]).cycle();
			((SpectrumToWave.Synthesizer) synthesizer.getParts()[0]).cycle();
			WaveData out = synthesizer.outAudio().get();
			System.arraycopy(out.data[0], 0, output, start, n);
			latency = out.latency;
		}
		// The expected latency is the window less the smaller of the block and the hop (window /
		// overlap). A 512 window with overlap 8 has a hop of 64: 64-frame blocks give 448, and
		// 16-frame blocks give 512 - 16 = 496.
		assertEquals(window.intValue() - Math.min(n, window.intValue() / overlap.intValue()), latency);
		double worst = 0;
		for (int i = latency; i < input.length; i++) {
			worst = Math.max(worst, Math.abs(output[i] - input[i - latency]));
		}
		return worst;
	}

	@Test
	public void givesTheInputBackDelayedByItsLatencyForEachPitchBoxPair() {
		assertEquals(0, roundTrip(PowerOf2.p64, PowerOf2.p512, PowerOf2.p8, WindowType.Hann), 1e-4);
		assertEquals(0, roundTrip(PowerOf2.p256, PowerOf2.p1024, PowerOf2.p4, WindowType.Hann), 1e-4);
		assertEquals(0, roundTrip(PowerOf2.p512, PowerOf2.p2048, PowerOf2.p4, WindowType.Hann), 1e-4);
		assertEquals(0, roundTrip(PowerOf2.p32, PowerOf2.p1024, PowerOf2.p32, WindowType.HannShrink16), 1e-4);
	}

	@Test
	public void givesTheInputBackWhenBlockAndHopDiffer() {
		assertEquals(0, roundTrip(PowerOf2.p16, PowerOf2.p512, PowerOf2.p8, WindowType.Hann), 1e-4);
		assertEquals(0, roundTrip(PowerOf2.p1024, PowerOf2.p1024, PowerOf2.p2, WindowType.Hann), 1e-4);
	}
}
