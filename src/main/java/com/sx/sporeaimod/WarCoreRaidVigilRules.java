/*
 * Small rules for raiders marked as tagged: native behaviour is suppressed while tagged, and
 * burrowing only until departure.
 */
package com.sx.sporeaimod;

public final class WarCoreRaidVigilRules {
    public static final String TASK_KEY = "spore_ai_core_raid_task";

    private WarCoreRaidVigilRules() {
    }

    public static boolean suppressNative(boolean tagged) {
        return tagged;
    }

    public static boolean suppressBurrowing(boolean tagged, boolean departing) {
        return tagged && !departing;
    }

    /**
     * A player cancel departs now. Every other reason, like a completed raid, holds until 400
     * after the start: started 1000 and now 1100 gives 1400, now 1500 gives 1500. The sum
     * saturates at Long.MAX_VALUE.
     */
    public static long failureDepartureAt(long started, long now, WarCoreRaidEndReason reason) {
        return departureAt(started, now, reason != WarCoreRaidEndReason.PLAYER_CANCELLED);
    }

    public static long departureAt(long started, long now, boolean completed) {
        return completed
                ? Math.max(now, started > Long.MAX_VALUE - 400L
                        ? Long.MAX_VALUE
                        : started + 400L)
                : now;
    }
}
