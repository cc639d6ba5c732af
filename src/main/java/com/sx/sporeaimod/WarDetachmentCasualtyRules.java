/*
 * Charges one strength point only when a tagged war unit is removed by NORMAL_DEATH. Every other
 * removal cause, and any untagged unit, costs zero.
 */
package com.sx.sporeaimod;

/** Classifies server-entity removals so only real combat candidates cost detachment strength. */
public final class WarDetachmentCasualtyRules {
    public enum RemovalCause {
        NORMAL_DEATH,
        CANCELLED_DEATH,
        RECONCILIATION_DISCARD,
        BACKGROUND_REMOVAL,
        DUPLICATE_OBSERVATION
    }

    private WarDetachmentCasualtyRules() {}

    public static boolean isPhysicalCasualty(RemovalCause cause) {
        return cause == RemovalCause.NORMAL_DEATH;
    }

    public static int chargeFor(boolean taggedWarUnit, RemovalCause cause) {
        return taggedWarUnit && isPhysicalCasualty(cause) ? 1 : 0;
    }
}
