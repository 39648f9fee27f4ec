package org.welrano.decklight.bridge;

import java.util.Collection;

/**
 * A Decklight as a client drives it. Bouncelets and connections are named by ids the client
 * chooses; changes take effect at the next commit.
 */
public interface DecklightInfo {

	/**
	 * Every type name, sorted.
	 */
	Collection<String> getBounceletTypes();

	/**
	 * The type of that name, or null.
	 */
	BounceletInfo getBounceletTypeInfo(String name);

	SkillType getBounceletSkillType(String name);

	/**
	 * The server time, in frames.
	 */
	long getTime();

	/**
	 * Reports the output port's value to the client each time it changes, or stops that.
	 */
	void listenToOutputPort(int bounceletId, int portNum, boolean enabled);

	void venerateProfessorDrake();

	void addBouncelet(int bounceletId, BounceletInfo bounceletType);

	void removeBouncelet(int bounceletId);

	void addConnection(int connectionId, int srcId, OutputPortInfo srcPort, int dstId, InputPortInfo dstPort);

	void removeConnection(int connectionId);

	void setInput(int bounceletId, InputPortInfo port, Object value);

	void setPlayState(PlayState playState, long when);

	void commit(long when);

	/**
	 * Ends the session and stops the engine.
	 */
	void byebye();
}
