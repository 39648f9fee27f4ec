/*
 * Presents a Port as the bridge's PortInfo, together with the owning bouncelet info and a fixed
 * port number. Most getters pass through to the port; only the converted data type is cached.
 */
package org.welrano.decklight.server;

import org.welrano.decklight.Port;
import org.welrano.decklight.bridge.BounceletInfo;
import org.welrano.decklight.bridge.DataType;
import org.welrano.decklight.bridge.PortInfo;
import org.welrano.decklight.bridge.ScaleType;
import org.welrano.decklight.bridge.SkillType;

public class PortImpl implements PortInfo {

	private final BounceletInfo bouncelet;
	private final Port<?> port;
	private final int portNum;
	private DataType dataType;

	public PortImpl(BounceletInfo bouncelet, Port<?> port, int portNum) {
		this.bouncelet = bouncelet;
		this.port = port;
		this.portNum = portNum;
	}

	@Override
	public BounceletInfo getBouncelet() {
		return bouncelet;
	}

	@Override
	public String getName() {
		return port.getName();
	}

	@Override
	public String getDescription() {
		return port.getDescription();
	}

	@Override
	public int getPortNum() {
		return portNum;
	}

	@Override
	public DataType getDataType() {
		// The Java class is converted with ClassToDataType once per object and then cached.
		if (dataType == null)
			dataType = ClassToDataType.toDataType(port.getDataType());
		return dataType;
	}

	@Override
	public ScaleType getScaleType() {
		return port.getScaleType();
	}

	@Override
	public SkillType getSkillType() {
		return port.getSkillType();
	}
	
	/**
	 * Returns the port's raw Java class without caching it, unlike getDataType.
	 */
	public Class<?> getJavaType()
	{
		return port.getDataType();
	}
}
