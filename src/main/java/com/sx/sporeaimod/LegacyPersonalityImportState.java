/*
 * Enumerates three states: not yet decided, imported, or dismissed.
 */
package com.sx.sporeaimod;

public enum LegacyPersonalityImportState {
    NOT_DECIDED,
    IMPORTED,
    DISMISSED
}
