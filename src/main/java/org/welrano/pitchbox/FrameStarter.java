/*
 * Runs the frame's start step on whichever thread executes this runnable.
 */
package org.welrano.pitchbox;

class FrameStarter implements Runnable {
  private final PitchBoxFrame frame;

  FrameStarter(PitchBoxFrame frame) {
    this.frame = frame;
  }

  public void run() {
    frame.start();
  }
}
