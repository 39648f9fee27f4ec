package org.welrano.decklight.bouncelets.signal.generators;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.welrano.decklight.bouncelets.audio.base.AudioConfig;
import org.welrano.decklight.bouncelets.audio.base.PowerOf2;
import org.welrano.decklight.bouncelets.audio.effect.wave.pitch.Detune;

public class LfoTest {

	@After
	public void restore() {
		AudioConfig.setBlockSize(PowerOf2.p512);
	}

	/** Through a connected control, one value a 16-frame block, with the frequency changed halfway. */
	@Test
	public void followsASineAcrossBlocks() {
		AudioConfig.setBlockSize(PowerOf2.p16);
		Lfo lfo = new Lfo();
		Detune detune = new Detune();
		detune.inShift.connect(lfo.outValue);
		lfo.inCenter.write(1.2);
		lfo.inDepth.write(0.05);
		lfo.inFrequency.write(2.0);
		double phase = 0;
		for (int block = 0; block < 6000; block++) {
			if (block == 3000) {
				lfo.inFrequency.write(5.0);
			}
			lfo.cycle();
			assertEquals(1.2 + 0.05 * Math.sin(2 * Math.PI * phase), detune.inShift.read(), 1e-9);
			phase += (block < 3000 ? 2.0 : 5.0) * 16 / AudioConfig.getSampleRate();
		}
	}
}
