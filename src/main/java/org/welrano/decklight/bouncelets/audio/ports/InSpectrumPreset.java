/*
 * Provides an input port whose value is an enum preset. Writing a preset stores it and then calls
 * the preset's apply with the owning bouncelet and this port. The port acts as a PortValueSetter.
 * Block size, overlap and window changes are forwarded to a separately registered setter, and
 * generic values are scheduled on the bouncelet only for unconnected ports.
 */
package org.welrano.decklight.bouncelets.audio.ports;

import org.welrano.decklight.Bouncelet;
import org.welrano.decklight.bouncelets.audio.base.PowerOf2;
import org.welrano.decklight.bouncelets.audio.base.WindowType;
import org.welrano.decklight.ports.InputPort;

/**
 * InPort containing spectrum presets. When written the presets can change
 * the internal state of the bouncelet.
 * @param B bouncelet type
 * @param E type of the Enum implementing the Presetter interface
 */
public class InSpectrumPreset<B extends Bouncelet, E extends Enum<E> & Presetter<B>> extends InputPort<E> 
    implements PortValueSetter {
    /**
     * Receives the four spectrum settings. It stays null until setSpectrumPortValueSetter is
     * called, and until then those settings are silently dropped.
     */
    private PortValueSetter portValueSetter;

    public InSpectrumPreset(boolean isSpeedModifier, Class<E> dataType, String name, String description,
        E defaultValue) {
        super(isSpeedModifier, dataType, name, description, defaultValue);
    }

    public InSpectrumPreset(Class<E> dataType, String name, String description, E defaultValue) {
        super(dataType, name, description, defaultValue);
    }

    @Override
    public void write(E data) {
        // The preset is stored in the port before it is applied, so apply runs after the port
        // holds the new value.
        super.write(data);
        @SuppressWarnings("unchecked")
        B bouncelet = (B) getBouncelet();
        // The preset receives this port as its setter, so its changes go through the methods
        // below.
        data.apply(bouncelet, this);
    }

    public void setSpectrumPortValueSetter(PortValueSetter setter) {
        this.portValueSetter = setter;
    }

    @Override public void setBlockSize(PowerOf2 blockSize) {
        if (portValueSetter != null) {
            portValueSetter.setBlockSize(blockSize);
        }
    }

    @Override public void setOverlap(PowerOf2 overlap) {
        if (portValueSetter != null) {
            portValueSetter.setOverlap(overlap);
        }
    }

    @Override public void setAnalysisWindow(WindowType window) {
        if (portValueSetter != null) {
            portValueSetter.setAnalysisWindow(window);
        }
    }

    @Override public void setSynthesisWindow(WindowType window) {
        if (portValueSetter != null) {
            portValueSetter.setSynthesisWindow(window);
        }
    }

    @Override public <T> void setPortValue(InputPort<T> port, T value) {
        // A connected port is left alone; only unconnected ports get a value.
        if (port.isConnected()) {
            return;
        }
        // The value is scheduled on the owning bouncelet rather than written into the port
        // directly.
        getBouncelet().scheduleSetPortValue(port, value);
    }
}
