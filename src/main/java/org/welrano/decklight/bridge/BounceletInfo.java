package org.welrano.decklight.bridge;

import java.util.List;

/**
 * What a client sees of a bouncelet type: its names, documentation and ports.
 */
public interface BounceletInfo {

	String getName();

	String getDescription();

	/**
	 * The type's documentation text, or null when it has none.
	 */
	String getDocumentation();

	SkillType getSkillType();

	List<InputPortInfo> getInputPorts();

	List<OutputPortInfo> getOutputPorts();
}
