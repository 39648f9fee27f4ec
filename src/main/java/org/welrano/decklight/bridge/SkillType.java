package org.welrano.decklight.bridge;

/**
 * The user level from which a bouncelet or port is shown.
 */
public enum SkillType {
	NORMAL, SIMPLIFIED, ADVANCED, EXPERT
}
