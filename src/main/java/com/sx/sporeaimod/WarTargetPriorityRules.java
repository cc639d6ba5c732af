/*
 * Decides whether a unit should look for a new target: always once its current target is dead,
 * otherwise only when it is not a player-controlled helper and is not already fighting a rival.
 */
package com.sx.sporeaimod;

public final class WarTargetPriorityRules {
    private WarTargetPriorityRules() {
    }

    public static boolean shouldAcquire(
            boolean playerControlledHelper,
            boolean currentTargetAlive,
            boolean currentTargetIsRival
    ) {
        if (!currentTargetAlive) {
            return true;
        }
        return !playerControlledHelper && !currentTargetIsRival;
    }
}
