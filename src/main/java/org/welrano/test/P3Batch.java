/*
 * Batch driver that renders audio files from BASE_DIR into new files by building a processing
 * graph in a fresh Decklight server for each file. It creates bouncelets by registry name, wires
 * their ports by case-insensitive name, sets inputs, then schedules playback. Each process or
 * processOctave call runs init, builds its chain, blocks on a latch until the server reports STOP,
 * waits ten more seconds, and disposes the server in finally. Calls therefore run one after
 * another and share no graph. main runs autoTest.
 */
package org.welrano.test;

import java.io.File;
import java.net.MalformedURLException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.welrano.decklight.BounceletBase;
import org.welrano.decklight.Decklight;
import org.welrano.decklight.bouncelets.audio.base.AudioConfig;
import org.welrano.decklight.bouncelets.audio.convert.format.asharp.HqxMode;
import org.welrano.decklight.play.PlayState;
import org.welrano.decklight.play.PlayStateChangeListener;
import org.welrano.decklight.ports.InputPort;
import org.welrano.decklight.ports.OutputPort;

/**
 * Covers the raw port types in connect and the cast to InputPort<E> in setInput.
 */
@SuppressWarnings("unchecked")
public class P3Batch {

    /**
     * Every input and output file name is resolved relative to this directory.
     */
    private static final String BASE_DIR = "C:\\Users\\audiouser\\Desktop\\Audio\\Rainbow";
    /**
     * server and bounceletTypes are only set between init and flush, so the helpers below work
     * only inside a process run.
     */
    private Decklight server;
    private Map<String, BounceletBase> bounceletTypes;

    private P3Batch() {
    }

    private void init() {
        server = new Decklight();
        bounceletTypes = server.getBounceletTypes();
    }

    private void flush() {
        server.dispose();
        server = null;
        bounceletTypes = null;
    }

    /**
     * Looks up the template by registry name, then makes a new instance of the template's class
     * through its no-argument constructor and adds that instance, not the template, to the server.
     * An unknown name or a failed instantiation becomes an IllegalArgumentException.
     */
    private BounceletBase createBouncelet(String name) {
        BounceletBase template = bounceletTypes.get(name);
        if (template == null) {
            throw new IllegalArgumentException("Unknown bouncelet: " + name);
        }
        try {
            BounceletBase result = template.getClass().newInstance();
            server.addBouncelet(result);
            return result;
        } catch (InstantiationException ex) {
            throw new IllegalArgumentException("Cannot instanciate " + name, ex);
        } catch (IllegalAccessException ex) {
            throw new IllegalArgumentException("Cannot access " + name, ex);
        }
    }

    /**
     * Linear scan in which the first case-insensitive match wins; "OUT" matches "out". It throws
     * if no port matches.
     */
    private InputPort<?> getInputPort(BounceletBase b, String name) {
        for (InputPort<?> port : b.getInputPorts()) {
            if (port.getName().equalsIgnoreCase(name)) {
                return port;
            }
        }
        throw new IllegalArgumentException(
                "Unknown input port name: " + b + ":" + name);
    }

    private OutputPort<?> getOutputPort(BounceletBase b, String name) {
        for (OutputPort<?> port : b.getOutputPorts()) {
            if (port.getName().equalsIgnoreCase(name)) {
                return port;
            }
        }
        throw new IllegalArgumentException(
                "Unknown output port name: " + b + ":" + name);
    }

    /**
     * Both ports are resolved before the server is touched, so a bad name throws without adding a
     * connection.
     */
    private void connect(BounceletBase src, String outPortName,
            BounceletBase dst, String inPortName) {
        OutputPort outputPort = getOutputPort(src, outPortName);
        InputPort inputPort = getInputPort(dst, inPortName);
        server.addConnection(outputPort, inputPort);
    }

    /**
     * Because of the unchecked cast, the value's type is not checked against the port here.
     */
    private <E> void setInput(BounceletBase b, String inpPortName, E value) {
        InputPort port = getInputPort(b, inpPortName);
        server.setInput((InputPort<E>) port, value);
    }

    /**
     * Schedules PLAY and the commit for the same moment, delay units after the server's current
     * time. Callers pass the sample rate as the delay.
     */
    private void commitAndPlay(long delay) {
        long when = server.getTime() + delay;
        server.setPlayState(PlayState.PLAY, when,
                new Runnable() {
                    public void run() {
                        System.out.println("Now playing");
                    }
                });
        server.commit(when);
    }

    /**
     * An interrupt prints its stack trace and ends the sleep early.
     */
    private void sleep(double seconds) {
        try {
            Thread.sleep((long) (seconds * 1000.0));
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Chain: reader → wave2sharp → octave pitch shift → sharp2wave → writer. The mode argument is
     * sent to wave2sharp.
     */
    public void processOctave(String inFile, String outFile, HqxMode mode) {
        init();
        try {
            BounceletBase fileReader = createBouncelet("audio.line.file.file-reader");
            BounceletBase wave2sharp = createBouncelet("audio.convert.format.wave2sharp");
            BounceletBase octave = createBouncelet(
                    "audio.effect.spectrum.pitch.pitchshift-octave");
            BounceletBase sharp2wave = createBouncelet("audio.convert.format.sharp2wave");
            BounceletBase fileWriter = createBouncelet("audio.line.file.file-writer");

            connect(fileReader, "out", wave2sharp, "in");
            connect(wave2sharp, "out", octave, "in");
            connect(octave, "out", sharp2wave, "in");
            connect(sharp2wave, "out", fileWriter, "in");
            setInput(wave2sharp, "mode", mode);

            File source = new File(BASE_DIR, inFile);
            // Returning here still runs the finally block, so the server is disposed.
            if (!source.exists()) {
                System.err.println("Source file does not exist: " + source);
                return;
            }
            File target = new File(BASE_DIR, outFile);

            try {
                setInput(fileReader, "file", source.toURI().toURL());
                setInput(fileWriter, "file", target.toURI().toURL());
            } catch (MalformedURLException ex) {
                // Should not happen 
                throw new InternalError();
            }

            // The latch is released by the first STOP; await then lets the method finish.
            final CountDownLatch barrier = new CountDownLatch(1);
            // Registered before commitAndPlay, so a STOP cannot arrive before anyone is listening.
            server.addPlayStateChangeListener(new PlayStateChangeListener() {
                public void playStateChanged(PlayState newState, long when) {
                    if (newState == PlayState.STOP) {
                        barrier.countDown();
                    }
                }
            });
            commitAndPlay(AudioConfig.getSampleRate());
            try {
                barrier.await();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // An extra ten-second wait after STOP before the server is disposed.
            sleep(10.0);
        } finally {
            flush();
        }
    }

    /**
     * Chain: reader → rainbow pitch shift → writer, with psRatio sent to the shifter's "ratio"
     * input.
     */
    public void process(String inFile, String outFile, double psRatio,
            double tsRatio) {
        init();
        try {
            BounceletBase fileReader = createBouncelet("audio.line.file.file-reader");
            BounceletBase pitchShift = createBouncelet("audio.effect.fourier.pitch.rainbow.pitchshift-rainbow");
            BounceletBase fileWriter = createBouncelet("audio.line.file.file-writer");
            connect(fileReader, "out", pitchShift, "in");
            connect(pitchShift, "out", fileWriter, "in");
            setInput(pitchShift, "ratio", psRatio);
            File source = new File(BASE_DIR, inFile);
            // An early return still flushes the server through finally.
            if (!source.exists()) {
                System.err.println("Source file does not exist: " + source);
                return;
            }
            File target = new File(BASE_DIR, outFile);
            try {
                setInput(fileReader, "file", source.toURI().toURL());
                setInput(fileWriter, "file", target.toURI().toURL());
            } catch (MalformedURLException ex) {
                // Should not happen 
                throw new InternalError();
            }

            // Same synchronisation as processOctave: the listener is registered before playback
            // starts, and the thread blocks until STOP.
            final CountDownLatch barrier = new CountDownLatch(1);
            server.addPlayStateChangeListener(new PlayStateChangeListener() {
                public void playStateChanged(PlayState newState, long when) {
                    if (newState == PlayState.STOP) {
                        barrier.countDown();
                    }
                }
            });
            commitAndPlay(AudioConfig.getSampleRate());
            try {
                barrier.await();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            sleep(10.0);
        } finally {
            flush();
        }
    }

    /**
     * Processes eight fixed files at ratio 1.3, each output named after its input with a "13"
     * suffix.
     */
    void test() {
        process("01 Cartoon Heroes.wav", "01 Cartoon Heroes13.wav", 1.3, 1.3);
        process("01 Quiero Contarte.wav", "01 Quiero Contarte13.wav", 1.3, 1.3);
        process("03 Main Theme from Chariots of Fire.wav",
                "03 Main Theme from Chariots of Fire13.wav", 1.3, 1.3);
        process("04 Oxygene, Pt. 4.wav", "04 Oxygene, Pt. 413.wav", 1.3, 1.3);
        process("08 Mosquito 3.wav", "08 Mosquito13.wav", 1.3, 1.3);
        process("JackTheRipper.wav", "JackTheRipper13.wav", 1.3, 1.3);
        process("NOVA.wav", "NOVA13.wav", 1.3, 1.3);
        process("The Morn.wav", "The Morn13.wav", 1.3, 1.3);
    }

    /**
     * For each file ending in "R16.wav", removes "R16" and appends "Rb16". For example, "xR16.wav"
     * → "x.wav" → "xRb16.wav", processed at ratio 1.6.
     */
    void autoTest() {
        File dir = new File(BASE_DIR);
        File[] files = dir.listFiles();
        System.out.println(Arrays.toString(files));
        for (File file : files) {
            if (file.isFile() && file.getName().endsWith("R16.wav")) {
                String source = file.getName();
                String name = source.replace("R16.wav", ".wav");
                String target = name.replace(".wav", "Rb16.wav");
                System.out.println(source + " --> " + target);
                process(source, target, 1.6, 1.6);
            }
        }
    }

    /**
     * Makes two renders for each "xR2.wav". The first reads that file and writes "xDo.wav" with
     * DOUBLE_OCTAVE_TS. The second reads "x.mp3" and writes "x2o.wav" with DOUBLE_OCTAVE_PS.
     */
    void autoTestOctave() {
        File dir = new File(BASE_DIR);
        File[] files = dir.listFiles();
        System.out.println(Arrays.toString(files));
        for (File file : files) {
            if (file.isFile() && file.getName().endsWith("R2.wav")) {
                String name = file.getName();
                String target = name.replace("R2.wav", "Do.wav");
                processOctave(name, target, HqxMode.DOUBLE_OCTAVE_TS);
                name = name.replace("R2.wav", ".mp3");
                target = name.replace(".mp3", "2o.wav");
                processOctave(name, target, HqxMode.DOUBLE_OCTAVE_PS);
            }
        }
    }

    /**
     * Lowers the thread priority to 2, runs autoTest, and prints the finishing time.
     */
    public static void main(String[] args) {
        Thread.currentThread().setPriority(2);
        P3Batch instance = new P3Batch();
        instance.autoTest();
        System.out.println(Calendar.getInstance().getTime().toString());
    }
}
