/*
 * Decides whether a unit may be recalled.
 */
package com.sx.sporeaimod;

import java.util.UUID;

public final class MindRecallRules {
    private MindRecallRules() {
    }

    /**
     * True only when the mind is not independent and the unit belongs to the currently active
     * mind. Then either an owned helper qualifies, or an ordinary unit qualifies when the player
     * is favored, since && binds tighter than ||.
     */
    public static boolean canRecall(
            UUID activeMind,
            UUID unitMind,
            boolean ownedHelper,
            boolean favoredPlayer,
            boolean ordinaryUnit,
            boolean independentMind
    ) {
        if (independentMind || activeMind == null || !activeMind.equals(unitMind)) {
            return false;
        }
        return ownedHelper || favoredPlayer && ordinaryUnit;
    }
}
