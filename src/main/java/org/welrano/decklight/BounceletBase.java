package org.welrano.decklight;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.ports.InputPort;
import org.welrano.decklight.ports.OutputPort;

/**
 * A block of the graph, a leaf {@link Bouncelet} or a macro made of leaves.
 */
public abstract class BounceletBase {

	private static final AtomicInteger nextId = new AtomicInteger();

	private final int id = nextId.getAndIncrement();
	private final String name;
	private final String description;
	private SkillType skillType = SkillType.NORMAL;

	public BounceletBase(String name, String description) {
		this.name = name;
		this.description = description;
	}

	/**
	 * The type name, such as "audio.line.file.file-reader".
	 */
	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public SkillType getSkillType() {
		return skillType;
	}

	public void setSkillType(SkillType skillType) {
		this.skillType = skillType;
	}

	/**
	 * Unique among all bouncelets of the process.
	 */
	public int getId() {
		return id;
	}

	public abstract List<InputPort<?>> getInputPorts();

	public abstract List<OutputPort<?>> getOutputPorts();

	/**
	 * The leaf bouncelets the server runs for this one.
	 */
	public abstract BounceletBase[] getParts();

	/**
	 * A new bouncelet of the same type, made with the type's no-argument constructor.
	 */
	public BounceletBase newInstance() {
		try {
			return getClass().getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException ex) {
			throw new IllegalStateException(ex);
		}
	}

	@Override
	public String toString() {
		return name + "#" + id;
	}
}
