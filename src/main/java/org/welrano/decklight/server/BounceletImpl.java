/*
 * Wraps a BounceletBase as the bridge's BounceletInfo, passing name, description and skill type
 * straight through. Port info lists are built lazily, once per wrapper, and documentation is read
 * from a text resource beside the bouncelet's concrete class.
 */
package org.welrano.decklight.server;

import java.util.ArrayList;
import java.util.List;

import org.welrano.decklight.BounceletBase;
import org.welrano.decklight.bridge.BounceletInfo;
import org.welrano.decklight.bridge.InputPortInfo;
import org.welrano.decklight.bridge.OutputPortInfo;
import org.welrano.decklight.bridge.SkillType;
import org.welrano.decklight.macro.IncarnatedBouncelet;
import org.welrano.decklight.ports.InputPort;
import org.welrano.decklight.ports.OutputPort;
import org.welrano.utils.ResourceLoader;

public class BounceletImpl implements BounceletInfo {

	private final BounceletBase bouncelet;
	private List<InputPortInfo> inputPorts;
	private List<OutputPortInfo> outputPorts;

	public BounceletImpl(BounceletBase bouncelet) {
		this.bouncelet = bouncelet;
	}

	/**
	 * Package-private so DecklightImpl can get the wrapped template back and create new instances
	 * from it.
	 */
	BounceletBase getTarget() {
		return bouncelet;
	}

	@Override
	public String getName() {
		return bouncelet.getName();
	}

	@Override
	public String getDescription() {
		return bouncelet.getDescription();
	}

	@Override
	public String getDocumentation() {
		// unwrap incarnations
		BounceletBase bouncelet = this.bouncelet;
		// An incarnation can wrap another incarnation, so the loop follows targets down to the
		// first non-incarnated bouncelet. Its class then names the resource: a class Foo loads
		// Foo.txt from beside it.
		while (bouncelet instanceof IncarnatedBouncelet) {
			bouncelet = ((IncarnatedBouncelet) bouncelet).getTarget();
		}
		Class<?> bClass = bouncelet.getClass();
		return ResourceLoader.getResourceAsString(bClass, bClass.getSimpleName() + ".txt");
	}

	@Override
	public SkillType getSkillType() {
		return bouncelet.getSkillType();
	}

	@Override
	public List<InputPortInfo> getInputPorts() {
		// The list is built on the first call and reused after that, with each port's index in the
		// bouncelet's list used as its port number.
		if (inputPorts == null) {
			List<InputPort<?>> ports = bouncelet.getInputPorts();
			inputPorts = new ArrayList<InputPortInfo>(ports.size());
			for (int i = 0; i < ports.size(); i++)
				inputPorts.add(new InputPortImpl(this, ports.get(i), i));
		}
		return inputPorts;
	}

	@Override
	public List<OutputPortInfo> getOutputPorts() {
		if (outputPorts == null) {
			List<OutputPort<?>> ports = bouncelet.getOutputPorts();
			outputPorts = new ArrayList<OutputPortInfo>(ports.size());
			for (int i = 0; i < ports.size(); i++)
				outputPorts.add(new OutputPortImpl(this, ports.get(i), i));
		}
		return outputPorts;
	}
}
