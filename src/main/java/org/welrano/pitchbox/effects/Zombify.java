/*
 * Passes the source audio through a single ring-modulation stage to the target, after base
 * initialisation with size p16. The only control is the ring's shift amount.
 */
package org.welrano.pitchbox.effects;

import javax.swing.JPanel;

import org.welrano.decklight.bouncelets.audio.base.PowerOf2;
import org.welrano.decklight.bouncelets.audio.effect.wave.pitch.RingModulation;
import org.welrano.pitchbox.Engine;

public class Zombify extends SoundEffect {

    private RingModulation ring = new RingModulation();

    @Override
    public void initEngine(Engine engine) {
        super.init(engine, PowerOf2.p16);

        engine.addBouncelets(ring);

        engine.connect(sourcePort, ring.inAudio);
        engine.connect(ring.outAudio, targetPort);
    }

    @Override
    public void initGui(final Engine engine, final JPanel panel) {
        // Cube-root-scaled slider ranging from 5 to 700 and starting at 40.
        super.addDoubleSliderCbrt(engine, panel, ring.inShift,
                "Degree of Putrefaction: ", 5.0, 700.0, 40.0);
    }
}
