/*
 * Wraps a bouncelet that processes spectra so it can be used with audio. Each SpectrumData input
 * of the target is fed by a WaveToSpectrum converter, and each SpectrumData output drives a
 * SpectrumToWave converter; other target ports are exposed unchanged. The constructor runs
 * initialize, which builds the converters, five parameter bouncelets, the exposed port arrays and
 * the part list. createInternalConnections later wires the converters to the target and the
 * parameters to the converters. The wrapper registers itself with each InSpectrumPreset of the
 * target, so a preset can change block size, overlap and windows by scheduling values on the
 * parameter bouncelets.
 */
package org.welrano.decklight.macro;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.BounceletBase;
import org.welrano.decklight.bouncelets.audio.base.AudioConfig;
import org.welrano.decklight.bouncelets.audio.base.PowerOf2;
import org.welrano.decklight.bouncelets.audio.base.SpectrumData;
import org.welrano.decklight.bouncelets.audio.convert.format.SpectrumToWave;
import org.welrano.decklight.bouncelets.audio.convert.format.WaveToSpectrum;
import org.welrano.decklight.bouncelets.audio.ports.InAudio;
import org.welrano.decklight.bouncelets.audio.ports.InSpectrum;
import org.welrano.decklight.bouncelets.audio.ports.InSpectrumPreset;
import org.welrano.decklight.bouncelets.audio.ports.OutAudio;
import org.welrano.decklight.bouncelets.audio.ports.OutSpectrum;
import org.welrano.decklight.bouncelets.audio.ports.PortValueSetter;
import org.welrano.decklight.bouncelets.signal.values.PowerOfTwo;
import org.welrano.decklight.bouncelets.signal.values.WindowType;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.ports.InputPort;
import org.welrano.decklight.ports.OutputPort;

public class IncarnatedBouncelet extends MacroBouncelet implements PortValueSetter {
    private final BounceletBase target;
    /**
     * This is the requested analysis block size, kept so that newInstance can pass it on.
     */
    private final PowerOf2 blockSize;
    /**
     * Index i of this array pairs with inSpectrums[i]; spectrum2waves pairs with outSpectrums in
     * the same way.
     */
    private WaveToSpectrum[] wave2spectrums;
    private SpectrumToWave[] spectrum2waves;
    /**
     * The overlap, block size and window fields are parameter bouncelets, each with an inData port
     * exposed by the wrapper and an outData port wired to converters.
     */
    private PowerOfTwo overlap;
    private PowerOfTwo inBlockSize;
    private WindowType windowType;
    private PowerOfTwo outBlockSize;
    private WindowType postWindowType;
    private InSpectrum[] inSpectrums;
    private OutSpectrum[] outSpectrums;
    private InputPort<?>[] inputPorts;
    private OutputPort<?>[] outputPorts;
    private BounceletBase[] parts;

    /**
     * The target is created through its no-argument constructor. Instantiation or access failures
     * are rethrown as IllegalArgumentException.
     */
    public IncarnatedBouncelet(Class<? extends BounceletBase> targetType) {
        this(instance(targetType), SkillType.NORMAL);
    }

    private static BounceletBase instance(Class<? extends BounceletBase> targetType) {
        try {
            return targetType.newInstance();
        } catch (InstantiationException ex) {
            throw new IllegalArgumentException(ex);
        } catch (IllegalAccessException ex) {
            throw new IllegalArgumentException(ex);
        }
    }

    /**
     * Uses a default analysis block size of 2048.
     */
    public IncarnatedBouncelet(BounceletBase target, SkillType skillType) {
        this(target, skillType, PowerOf2.p2048);
    }

    public IncarnatedBouncelet(BounceletBase target, PowerOf2 blockSize) {
        this(target, SkillType.NORMAL, blockSize);
    }
    
    public IncarnatedBouncelet(BounceletBase target, PowerOf2 blockSize, org.welrano.decklight.bouncelets.audio.base.WindowType preWindow, org.welrano.decklight.bouncelets.audio.base.WindowType postWindow, PowerOf2 overlapFactor) {
        this(target, SkillType.NORMAL, blockSize, preWindow, postWindow, overlapFactor);
    }
    
    /**
     * Uses Hann for both windows and an overlap factor of 4.
     */
    public IncarnatedBouncelet(BounceletBase target, SkillType skillType, PowerOf2 blockSize) {
        this(target, skillType, blockSize, org.welrano.decklight.bouncelets.audio.base.WindowType.Hann, org.welrano.decklight.bouncelets.audio.base.WindowType.Hann, PowerOf2.p4);
    }
    
    public IncarnatedBouncelet(BounceletBase target, SkillType skillType, PowerOf2 blockSize, org.welrano.decklight.bouncelets.audio.base.WindowType preWindow, org.welrano.decklight.bouncelets.audio.base.WindowType postWindow, PowerOf2 overlapFactor) {
        // The name is derived from the target's name, and the description is taken from the target
        // unchanged.
        super(changeName(target.getName()), target.getDescription());
        this.target = target;
        this.blockSize = blockSize;
        // A null skill type makes the wrapper inherit the target's skill type.
        if (skillType == null) {
            this.setSkillType(target.getSkillType());
        } else {
            this.setSkillType(skillType);
        }
        // initialize must run first because the next lines use the parameter bouncelets it
        // creates. Only the two window inputs and the output block size are marked EXPERT.
        initialize(blockSize, preWindow, postWindow, overlapFactor);
        windowType.inData.setSkillType(SkillType.EXPERT);
        postWindowType.inData.setSkillType(SkillType.EXPERT);
        outBlockSize.inData.setSkillType(SkillType.EXPERT);
    }
    
    @Override
    public BounceletBase newInstance() {
        // The copy wraps a fresh target instance. The analysis block size comes from the
        // constructor argument, while overlap and both windows come from the current port values
        // via peek.
        BounceletBase targetCopy = target.newInstance();
        return new IncarnatedBouncelet(targetCopy, this.getSkillType(), blockSize, windowType.inData.peek(), postWindowType.inData.peek(), overlap.inData.peek());
    }
    
    private static String changeName(String name) {
        // Replaces every lowercase occurrence, so "spectrum gain" becomes "fourier gain"; other
        // casings are left unchanged.
        return name.replace("spectrum", "fourier");
    }

    private void initialize(PowerOf2 blockSize, org.welrano.decklight.bouncelets.audio.base.WindowType preWindow, org.welrano.decklight.bouncelets.audio.base.WindowType postWindow, PowerOf2 overlapFactor) {
        List<InputPort<?>> inSpectrumPorts = new ArrayList<>();
        List<OutputPort<?>> outSpectrumPorts = new ArrayList<>();
        // Ports are selected by an exact match on the SpectrumData data type.
        for (InputPort<?> port : target.getInputPorts()) {
            if (port.getDataType().equals(SpectrumData.class)) {
                inSpectrumPorts.add(port);
            }
        }
        for (OutputPort<?> port : target.getOutputPorts()) {
            if (port.getDataType().equals(SpectrumData.class)) {
                outSpectrumPorts.add(port);
            }
        }
        this.inSpectrums = new InSpectrum[inSpectrumPorts.size()];
        // Storing into an InSpectrum[] throws ArrayStoreException if a selected port is not an
        // InSpectrum; the same holds for OutSpectrum below.
        inSpectrumPorts.toArray(inSpectrums);
        this.outSpectrums = new OutSpectrum[outSpectrumPorts.size()];
        outSpectrumPorts.toArray(outSpectrums);
        
        this.wave2spectrums = new WaveToSpectrum[inSpectrums.length];
        for (int i = 0; i < this.wave2spectrums.length; i++) {
            this.wave2spectrums[i] = new WaveToSpectrum();
            // Each audio input takes the name and description of the spectrum port it feeds.
            this.wave2spectrums[i].nameInAudio(inSpectrums[i].getName(), inSpectrums[i].getDescription());
        }
        
        // The overlap factor is limited to the range p2 to p64.
        overlap = new PowerOfTwo("overlap", "Overlap factor", overlapFactor, PowerOf2.p2, PowerOf2.p64);
        
        // widen the allowed block size range if the requested size lies outside of it
        PowerOf2 minBS = PowerOf2.p128;
        PowerOf2 maxBS = PowerOf2.p65536;
        // For example, a requested p64 lowers the minimum and gives a range of p64 to p65536;
        // p131072 would raise the maximum instead.
        if (blockSize.intValue() < minBS.intValue()) {
            minBS = blockSize;
        } else if (blockSize.intValue() > maxBS.intValue()) {
            maxBS = blockSize;
        }
        inBlockSize = new PowerOfTwo("blockSize", "Window size for the FFT", blockSize, minBS, maxBS);
        windowType = new WindowType("window", "Analysis window", preWindow);
        
        this.spectrum2waves = new SpectrumToWave[outSpectrums.length];
        for (int i = 0; i < this.spectrum2waves.length; i++) {
            this.spectrum2waves[i] = new SpectrumToWave();
            this.spectrum2waves[i].nameOutAudio(outSpectrums[i].getName(), outSpectrums[i].getDescription());
        }
        // The output block size starts at the global audio block size, and no range is given here.
        outBlockSize = new PowerOfTwo("outBlockSize", "Output block sizes", AudioConfig.getBlockSize());
        postWindowType = new WindowType("postWindow", "Synthesis window", postWindow);

        
        // Exposed inputs come in a fixed order: converter audio inputs in spectrum-port order,
        // then the target's non-spectrum inputs, then the five parameter inputs.
        List<InputPort<?>> inputPortList = new ArrayList<>();
        for (WaveToSpectrum w2s : wave2spectrums) {
            inputPortList.add(w2s.inAudio());
        }
        for (InputPort<?> port : target.getInputPorts()) {
            if (!inSpectrumPorts.contains(port))
                inputPortList.add(port);
        }
        inputPortList.add(overlap.inData);
        inputPortList.add(inBlockSize.inData);
        inputPortList.add(windowType.inData);
        inputPortList.add(outBlockSize.inData);
        inputPortList.add(postWindowType.inData);
        
        inputPorts = new InputPort[inputPortList.size()];
        inputPortList.toArray(inputPorts);

        // Exposed outputs are the converter audio outputs first, then the target's non-spectrum
        // outputs.
        List<OutputPort<?>> outputPortList = new ArrayList<>();
        for (SpectrumToWave s2w : spectrum2waves) {
            outputPortList.add(s2w.outAudio());
        }
        for (OutputPort<?> port : target.getOutputPorts()) {
            if (!outSpectrumPorts.contains(port))
                outputPortList.add(port);
        }

        outputPorts = new OutputPort[outputPortList.size()];
        outputPortList.toArray(outputPorts);

        // The target's own parts are listed, not the target itself, followed by the converter
        // parts and the parameter bouncelets.
        List<BounceletBase> partList = new ArrayList<>();
        for (BounceletBase b : target.getParts()) {
            partList.add(b);
        }
        for (int i = 0; i < inSpectrums.length; i++) {
            partList.addAll(Arrays.asList(wave2spectrums[i].getParts()));
        }
        partList.add(overlap);
        partList.add(inBlockSize);
        partList.add(windowType);
        for (int i = 0; i < outSpectrums.length; i++) {
            partList.addAll(Arrays.asList(spectrum2waves[i].getParts()));
        }
        partList.add(outBlockSize);
        partList.add(postWindowType);
        
        // Because the array is a Bouncelet[], any part that is not a Bouncelet causes an
        // ArrayStoreException here.
        this.parts = new Bouncelet[partList.size()];
        partList.toArray(this.parts);
        
        // Registration lets preset writes on the target reach the four setters of this wrapper.
        for (InputPort<?> port : target.getInputPorts()) {
            if (port instanceof InSpectrumPreset) {
                ((InSpectrumPreset<?, ?>) port).setSpectrumPortValueSetter(this);
            }
        }
    }
    
    @Override
    public void createInternalConnections(Connector connector) {
        // A macro target wires its own internals first.
        if (target instanceof MacroBouncelet) {
            ((MacroBouncelet) target).createInternalConnections(connector);
        }
        for (int i = 0; i < inSpectrums.length; i++) {
            this.wave2spectrums[i].createInternalConnections(connector);
            // Converter i's spectrum output feeds the target's i-th spectrum input.
            connector.connect(this.wave2spectrums[i].outSpectrum(), this.inSpectrums[i]);
        }
        for (int i = 0; i < outSpectrums.length; i++) {
            this.spectrum2waves[i].createInternalConnections(connector);
            connector.connect(this.outSpectrums[i], this.spectrum2waves[i].inSpectrum());
        }
        for (int i = 0; i < inSpectrums.length; i++) {
            // All analysis converters share one overlap, block size and window source, so every
            // spectrum input is analysed with the same settings.
            connector.connect(this.overlap.outData, this.wave2spectrums[i].inOverlap());
            connector.connect(this.inBlockSize.outData, this.wave2spectrums[i].inWindowSize());
            connector.connect(this.windowType.outData, this.wave2spectrums[i].inWindowType());
        }
        // A GhostTwin's own converters are tied to the same analysis parameters as the wrapper's
        // converters.
        if (target instanceof GhostTwin) {
            GhostTwin twin = (GhostTwin) target;
            for (WaveToSpectrum wtc : twin.getTwins()) {
                connector.connect(this.overlap.outData, wtc.inOverlap());
                connector.connect(this.inBlockSize.outData, wtc.inWindowSize());
                connector.connect(this.windowType.outData, wtc.inWindowType());
            }
        }
        // Synthesis converters receive only the output block size and the synthesis window;
        // overlap and analysis block size are not wired to them.
        for (int i = 0; i < outSpectrums.length; i++) {
            connector.connect(this.outBlockSize.outData, this.spectrum2waves[i].inBlockSize());
            connector.connect(this.postWindowType.outData, this.spectrum2waves[i].inWindow());
        }
    }

    public BounceletBase getTarget() {
        return target;
    }

    @Override protected InputPort<?>[] getMacroInputPorts() {
        return inputPorts;
    }

    @Override protected OutputPort<?>[] getMacroOutputPorts() {
        return outputPorts;
    }

    @Override
    public BounceletBase[] getParts() {
        return parts;
    }

    /**
     * The index is a position among the target's spectrum inputs; an index outside that range
     * throws ArrayIndexOutOfBoundsException.
     */
    public InAudio getInAudio(int index) {
        return wave2spectrums[index].inAudio();
    }

    public OutAudio getOutAudio(int index) {
        return spectrum2waves[index].outAudio();
    }

    @Override
    public void setBlockSize(PowerOf2 blockSize) {
        // The value is scheduled on the parameter bouncelet rather than written at once; the other
        // three setters work the same way.
        inBlockSize.scheduleSetPortValue(inBlockSize.inData, blockSize);
    }

    @Override
    public void setOverlap(PowerOf2 value) {
        overlap.scheduleSetPortValue(overlap.inData, value);
    }

    @Override
    public void setAnalysisWindow(org.welrano.decklight.bouncelets.audio.base.WindowType window) {
        windowType.scheduleSetPortValue(windowType.inData, window);
    }

    @Override
    public void setSynthesisWindow(org.welrano.decklight.bouncelets.audio.base.WindowType window) {
        postWindowType.scheduleSetPortValue(postWindowType.inData, window);
    }

    @Override
    public <E> void setPortValue(InputPort<E> port, E value) {
        // Only the four spectrum setters are supported; generic port values always throw.
        throw new UnsupportedOperationException();
    }
}
