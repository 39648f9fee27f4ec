package org.welrano.utils;

import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;

public class LowThreadFactoryTest {

	/** A caller interrupted while it waits for its thread still gets it, keeps the interrupt, and the next caller is served. */
	@Test
	public void anInterruptedCallerGetsItsThreadAndKeepsTheInterrupt() throws Exception {
		final LowThreadFactory factory = LowThreadFactory.getInstance();
		for (int i = 0; i < 20; i++) {
			Thread.sleep(10);
			final AtomicBoolean served = new AtomicBoolean();
			Thread caller = new Thread() {
				@Override
				public void run() {
					Thread created = factory.createThread(new Runnable() {
						@Override
						public void run() {
						}
					}, "created", true);
					try {
						Thread.sleep(5000);
					} catch (InterruptedException ex) {
						served.set(created.getName().equals("created"));
					}
				}
			};
			caller.start();
			// waiting for its thread, or already sleeping with it
			while (caller.getState() != Thread.State.WAITING && caller.getState() != Thread.State.TIMED_WAITING) {
				Thread.onSpinWait();
			}
			caller.interrupt();
			caller.join(2000);
			assertTrue("round " + i, served.get());
		}
	}
}
