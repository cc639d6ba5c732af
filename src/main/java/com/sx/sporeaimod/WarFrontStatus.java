/*
 * Lifecycle states of a war front, read and written by the front rules.
 */
package com.sx.sporeaimod;

public enum WarFrontStatus {
	SCOUTING,
	ASSEMBLING,
	CONTESTED,
	BREACHED,
	DORMANT
}
