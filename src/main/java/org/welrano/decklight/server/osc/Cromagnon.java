package org.welrano.decklight.server.osc;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.welrano.decklight.bouncelets.audio.base.SpectrumData;
import org.welrano.decklight.bouncelets.audio.base.WaveData;
import org.welrano.decklight.bridge.BounceletInfo;
import org.welrano.decklight.bridge.InputPortInfo;
import org.welrano.decklight.bridge.LogMessage;
import org.welrano.decklight.bridge.OutputPortInfo;

/**
 * Turns bridge objects and port values into OSC arguments and back. The formats are those of
 * the DecklightServer section of the README.
 */
public class Cromagnon {

	/**
	 * Level name, location (DECKLIGHT, BOUNCELET or PORT), item id, type, message, time (frames).
	 */
	public static Object[] fromLogMessage(LogMessage message) {
		return new Object[] { message.getLevel().getName(), message.getLocationType().name(), message.getItemId(),
				message.getType(), message.getMessage(), message.getTime() };
	}

	public static Object[] fromStringCollection(Collection<String> strings) {
		return strings.toArray();
	}

	/**
	 * Name, description, documentation ("" for none), skill, number of inputs, number of outputs;
	 * then for each input: name, description, data type, scale type, skill, default, min, max;
	 * then for each output: name, description, data type, scale type, skill.
	 */
	public static Object[] fromBouncelet(BounceletInfo info) {
		List<Object> result = new ArrayList<Object>();
		String documentation = info.getDocumentation();
		result.add(info.getName());
		result.add(info.getDescription());
		result.add(documentation == null ? "" : documentation);
		result.add(info.getSkillType().ordinal());
		result.add(info.getInputPorts().size());
		result.add(info.getOutputPorts().size());
		for (InputPortInfo port : info.getInputPorts()) {
			result.add(port.getName());
			result.add(port.getDescription());
			result.add(port.getDataType().name());
			result.add(port.getScaleType().name());
			result.add(port.getSkillType().ordinal());
			result.add(fromValue(port.getDefaultValue()));
			result.add(fromValue(port.getMinValue()));
			result.add(fromValue(port.getMaxValue()));
		}
		for (OutputPortInfo port : info.getOutputPorts()) {
			result.add(port.getName());
			result.add(port.getDescription());
			result.add(port.getDataType().name());
			result.add(port.getScaleType().name());
			result.add(port.getSkillType().ordinal());
		}
		return result.toArray();
	}

	/**
	 * The value for a port of that type: numbers of any OSC type for number ports, a URL text
	 * for URL ports, a constant's name for enum ports; nil stays null.
	 *
	 * @throws ClassCastException when the argument does not fit the port
	 * @throws IllegalArgumentException for a bad URL or an unknown constant
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static Object toValue(Class<?> portType, Object oscArg) {
		if (oscArg == null || portType.isInstance(oscArg)) {
			return oscArg;
		} else if (portType == Double.class) {
			return ((Number) oscArg).doubleValue();
		} else if (portType == Float.class) {
			return ((Number) oscArg).floatValue();
		} else if (portType == Integer.class) {
			return ((Number) oscArg).intValue();
		} else if (portType == Long.class) {
			return ((Number) oscArg).longValue();
		} else if (portType == URL.class) {
			try {
				return new URL((String) oscArg);
			} catch (MalformedURLException ex) {
				throw new IllegalArgumentException(ex);
			}
		} else if (portType.isEnum()) {
			return Enum.valueOf((Class<? extends Enum>) portType, (String) oscArg);
		}
		throw new ClassCastException(oscArg.getClass().getName() + " for a " + portType.getName() + " port");
	}

	/**
	 * A port value as one OSC argument: numbers, booleans and texts as they are, null as nil, an
	 * audio block as the text "channels frames peak", a spectrum as "channels windowSize overlap
	 * frames", anything else as its text.
	 */
	public static Object fromValue(Object value) {
		if (value == null || value instanceof Number || value instanceof Boolean || value instanceof String) {
			return value;
		} else if (value instanceof Enum) {
			return ((Enum<?>) value).name();
		} else if (value instanceof WaveData) {
			WaveData wave = (WaveData) value;
			float peak = 0;
			for (float[] channel : wave.data) {
				for (float sample : channel) {
					peak = Math.max(peak, Math.abs(sample));
				}
			}
			return wave.nbChannels + " " + wave.nbFrames + " " + peak;
		} else if (value instanceof SpectrumData) {
			SpectrumData spectrum = (SpectrumData) value;
			return spectrum.nbChannels + " " + spectrum.windowSize + " " + spectrum.overlap + " "
					+ spectrum.frames.size();
		}
		return value.toString();
	}
}
