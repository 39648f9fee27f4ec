/*
 * Models one voice of a played key. noteOn records the key, velocity and start time, and derives
 * an equal-tempered frequency and a velocity-based amplitude; noteOff records the release. mix
 * renders the voice by advancing two clocks: curveTime steps by sampleDuration for the AM and FM
 * curves, and toneTime is scaled by pitch and FM for the tone. noteOff snapshots both clocks so
 * the curves and the tone know where release began. compareTo sorts held notes first, newest
 * first, then released notes, most recently released first.
 */
package org.welrano.decklight.bouncelets.music;

import org.welrano.decklight.bouncelets.audio.base.AudioMath;

class Note implements Comparable<Note> {
    /**
     * This is the frequency ratio of one semitone; twelve steps double the frequency.
     */
    private static final double HALF_TONE_INC = Math.pow(2.0, 1.0/12.0);
    private static final double A_FREQUENCY = 440.0;
    private static final int MIDDLE_A = 69;

    private int key;
    private int velocity;
    private boolean on;
    private double onTime;
    private double offTime;
    
    // calculated
    private double frequency = A_FREQUENCY;
    private double amplitude = 0.0;
    private double curveTime = 0.0;
    /**
     * A value of -1 means not yet released; noteOff replaces it with the clock value at release.
     */
    private double curveNoteOff = -1.0;
    private double toneTime = 0.0;
    private double toneNoteOff = -1.0;
    
    public Note() {}
    
    public void noteOn(int note, int velocity, double curTime) {
        this.key = note;
        this.velocity = velocity;
        this.on = true;
        this.onTime = curTime;
        this.offTime  = -1.0;

        this.curveTime = 0.0;
        this.toneTime = 0.0;
        this.curveNoteOff = -1.0;
        this.toneNoteOff = -1.0;
        
        // For example, key 81 gives 440 * 2^(12/12) = 880 Hz, and key 57 gives 220 Hz.
        this.frequency = A_FREQUENCY * Math.pow(HALF_TONE_INC, this.key-MIDDLE_A);

        // Velocity is read as decibels relative to 100: velocity 100 gives 0 dB and velocity 80
        // gives -20 dB.
        this.amplitude = AudioMath.dbToLevel(this.velocity-100.0);
    }
    
    public void noteOff(double curTime) {
        curveNoteOff = curveTime;
        toneNoteOff = toneTime;
        this.on = false;
        this.offTime = curTime;
    }
    
    public int getKey() {
        return key;
    }
    
    public void setKey(int note) {
        this.key = note;
    }
    
    public boolean isOn() {
        return on;
    }

    /**
     * The time of the last noteOff; -1 while the note is held.
     */
    double getOffTime() {
        return offTime;
    }
    
    public void setOn(boolean on) {
        this.on = on;
    }
    
    public int getVelocity() {
        return velocity;
    }
    
    public void setVelocity(int velocity) {
        this.velocity = velocity;
    }

    /**
     * Held notes sort before released ones. Among held notes, a later onTime comes first; among
     * released notes, a later offTime comes first. Equal times compare as 0.
     */
    @Override
    public int compareTo(Note other) {
        if (on) {
            if (!other.on) return -1;
            if (onTime > other.onTime) return -1;
            if (onTime < other.onTime) return 1;
            return 0;
        }
        if (other.on) {
            // other still on
            return 1;
        }
        if (offTime > other.offTime) return -1;
        if (offTime < other.offTime) return 1;
        return 0;
    }

    public void mix(Tone tone, AmCurve amCurve, FmCurve fmCurve, double sampleDuration, float[] output) {
        for (int i = 0; i < output.length; i++) {
            double am = amCurve.getAmplitude(curveNoteOff, curveTime);
            double fm = fmCurve.getRatio(curveNoteOff, curveTime);
            // The tone clock runs at frequency/440 times the FM ratio. At 880 Hz with fm 1, it
            // advances 2 * sampleDuration per sample.
            double modulatedDuration = sampleDuration*frequency*fm/A_FREQUENCY;
            double sample = tone.getSample(toneNoteOff, toneTime, toneTime+modulatedDuration);
            // The sample is added into output rather than overwriting it, so several notes can sum
            // into one buffer.
            output[i] += (float) (sample * amplitude * am);
            curveTime += sampleDuration;
            toneTime += modulatedDuration;
        }
    }
}
