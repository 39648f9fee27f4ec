package org.welrano.decklight;

import org.welrano.decklight.bridge.ScaleType;
import org.welrano.decklight.bridge.SkillType;

/**
 * A named, typed port of a bouncelet.
 *
 * @param <E> type of the values the port carries
 */
public abstract class Port<E> {

	private final Class<E> dataType;
	private final String name;
	private final String description;
	private SkillType skillType = SkillType.NORMAL;
	private ScaleType scaleType = ScaleType.LINEAR;
	private Bouncelet bouncelet;

	protected Port(Class<E> dataType, String name, String description) {
		this.dataType = dataType;
		this.name = name;
		this.description = description;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public Class<E> getDataType() {
		return dataType;
	}

	public ScaleType getScaleType() {
		return scaleType;
	}

	public void setScaleType(ScaleType scaleType) {
		this.scaleType = scaleType;
	}

	public SkillType getSkillType() {
		return skillType;
	}

	public void setSkillType(SkillType skillType) {
		this.skillType = skillType;
	}

	/**
	 * The leaf bouncelet holding the port, known once the bouncelet has listed its ports.
	 */
	public Bouncelet getBouncelet() {
		return bouncelet;
	}

	void setBouncelet(Bouncelet bouncelet) {
		this.bouncelet = bouncelet;
	}

	@Override
	public String toString() {
		return (bouncelet == null ? "" : bouncelet.getName() + ":") + name;
	}
}
