/*
 * Stages of a mind body, with a lenient parser that maps null, blank or unknown stored names to
 * CORE_ONLY.
 */
package com.sx.sporeaimod;

public enum MindBodyStage {
    CORE_ONLY, FIRST_COCOON, INITIAL_FORM, ADAPTING, HUMANIZATION_READY,
    HUMANIZING, HUMANOID, PRIMAL_FORM;

    public static MindBodyStage fromStoredName(String stored) {
        if (stored == null || stored.isBlank()) return CORE_ONLY;
        try { return valueOf(stored); }
        catch (IllegalArgumentException ignored) { return CORE_ONLY; }
    }
}
