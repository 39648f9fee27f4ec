/*
 * Builds the wave2sharp, pitchshift-octave and sharp2wave chain by type name for every HqxMode.
 * Each chain is fed a 440 Hz tone in 512-frame blocks, with each bouncelet cycled by hand in chain
 * order. The dominant frequency of the output must be 880 Hz within 2 Hz.
 */
package org.welrano.decklight.bouncelets.audio.convert.format.asharp;

import static org.junit.Assert.assertEquals;
import static org.welrano.AudioTestUtils.in;

import java.util.Map;

import org.junit.Test;
import org.welrano.AudioTestUtils;
import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.BounceletBase;
import org.welrano.decklight.Decklight;
import org.welrano.decklight.bouncelets.audio.base.WaveData;
import org.welrano.decklight.bouncelets.audio.base.WindowInfo;
import org.welrano.decklight.ports.OutputPort;

public class OctaveChainTest {

	/** P3Batch.processOctave's chain, made by type name and cycled block by block. */
	@Test
	public void doublesAToneInEachMode() {
		Decklight server = new Decklight();
		Map<String, BounceletBase> types = server.getBounceletTypes();
		// The server is only needed for its map of bouncelet types; the chain runs without it.
		server.dispose();
		float[] tone = AudioTestUtils.tones(44100, 1.5, 0.5, 440)[0];
		for (HqxMode mode : HqxMode.values()) {
			Bouncelet[] chain = { (Bouncelet) types.get("audio.convert.format.wave2sharp").newInstance(),
					(Bouncelet) types.get("audio.effect.spectrum.pitch.pitchshift-octave").newInstance(),
					(Bouncelet) types.get("audio.convert.format.sharp2wave").newInstance() };
			for (int i = 1; i < chain.length; i++) {
				in(chain[i], "in").connect(chain[i - 1].getOutputPorts().get(0));
			}
			in(chain[0], "mode").write(mode);
			OutputPort<?> out = chain[2].getOutputPorts().get(0);
			float[] output = new float[tone.length];
			int latency = 0;
			// 1.5 s is 66150 frames, so 129 whole blocks (66048 frames) run and the last 102
			// frames of output stay zero. The measurement therefore ends 512 frames before the
			// end.
			for (int start = 0; start + 512 <= tone.length; start += 512) {
				WaveData wave = new WaveData(1, 512, WindowInfo.noWindow(512));
				System.arraycopy(tone, start, wave.data[0], 0, 512);
				in(chain[0], "in").write(wave);
				for (Bouncelet b : chain) {
					b.cycle();
				}
				WaveData result = (WaveData) out.read();
				System.arraycopy(result.data[0], 0, output, start, 512);
				latency = result.latency;
			}
			// Frames before the latency plus 4096 are skipped so that the chain's start-up does
			// not affect the measured frequency.
			int from = latency + 4096;
			assertEquals(mode.toString(), 880.0, AudioTestUtils.dominantFrequency(output, from, tone.length - 512, 780, 980, 44100), 2.0);
		}
	}
}
