/*
 * Pure predicates for recovery achievements: the vigil distance test and checks on
 * before-and-after recovery state.
 */
package com.sx.sporeaimod;

public final class MindRecoveryAchievementRules {
    /**
     * 32 blocks squared, 1024, so callers compare squared distances and never take a square root.
     */
    static final double VIGIL_RADIUS_SQUARED = 32.0D * 32.0D;

    private MindRecoveryAchievementRules() {
    }

    static boolean withinVigilRadius(boolean online, boolean sameDimension, double distanceSquared) {
        return online && sameDimension && distanceSquared <= VIGIL_RADIUS_SQUARED;
    }

    /**
     * Eligible when a tumor recovery has ended with the life count unchanged, e.g. 3 before and 3
     * after.
     */
    static boolean nativeCompletionEligible(
            boolean wasTumorRecovery,
            boolean recoveryStillActiveAfter,
            int livesBefore,
            int livesAfter
    ) {
        return wasTumorRecovery && !recoveryStillActiveAfter && livesBefore == livesAfter;
    }

    /**
     * Eligible only when a native recovery ended by spending exactly one life without permanent
     * death, e.g. 3 to 2. With 0 lives before it always fails, so max(0, ...) never changes the
     * expected value.
     */
    static boolean fallbackEligible(
            boolean wasNativeRecovery,
            boolean recoveryStillActiveAfter,
            int livesBefore,
            int livesAfter,
            boolean permanentDeadAfter
    ) {
        if (!wasNativeRecovery
                || recoveryStillActiveAfter
                || livesBefore <= 0) {
            return false;
        }
        if (livesAfter != Math.max(0, livesBefore - 1)) {
            return false;
        }
        return !permanentDeadAfter;
    }
}
