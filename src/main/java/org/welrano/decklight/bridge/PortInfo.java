package org.welrano.decklight.bridge;

/**
 * What a client sees of a port of a bouncelet type.
 */
public interface PortInfo {

	BounceletInfo getBouncelet();

	String getName();

	String getDescription();

	/**
	 * The port's index among the bouncelet's inputs, or among its outputs.
	 */
	int getPortNum();

	DataType getDataType();

	ScaleType getScaleType();

	SkillType getSkillType();
}
