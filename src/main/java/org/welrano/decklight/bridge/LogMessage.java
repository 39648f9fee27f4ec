package org.welrano.decklight.bridge;

import java.util.logging.Level;

/**
 * A message of the engine, with where it comes from and the server time (frames) it was made.
 */
public class LogMessage {

	/** What itemId names. */
	public enum LocationType {
		DECKLIGHT, BOUNCELET, PORT
	}

	private final Level level;
	private final LocationType locationType;
	private final int itemId;
	private final String type;
	private final String message;
	private final long time;

	public LogMessage(Level level, LocationType locationType, int itemId, String type, String message, long time) {
		this.level = level;
		this.locationType = locationType;
		this.itemId = itemId;
		this.type = type;
		this.message = message;
		this.time = time;
	}

	public Level getLevel() {
		return level;
	}

	public LocationType getLocationType() {
		return locationType;
	}

	public int getItemId() {
		return itemId;
	}

	public String getType() {
		return type;
	}

	public String getMessage() {
		return message;
	}

	public long getTime() {
		return time;
	}
}
