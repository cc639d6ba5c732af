/*
 * Names the ways a raid can end and restores a saved reason from its stored name.
 */
package com.sx.sporeaimod;

public enum WarCoreRaidEndReason {
    NONE,
    UNKNOWN,
    SCOUT_LOST,
    PLAYER_CANCELLED,
    TIMED_OUT,
    LIFECYCLE_CHANGED,
    RETREAT_ORDER,
    NOT_FOUND,
    RECOVERY_PROTECTED,
    NO_SAFE_ROUTE,
    INSUFFICIENT_NUTRIENTS,
    NO_SUITABLE_SQUAD,
    TARGET_MOVED,
    RESTORE_INCOMPLETE,
    SENSING_EXPIRED,
    PROBE_BUSY,
    ARMY_LIMIT,
    CANDIDATES_CHANGED,
    LANDING_BLOCKED,
    SPAWN_REJECTED;

    static WarCoreRaidEndReason decode(String saved, WarCoreRaidRules.Phase phase) {
        // Only a cancelled raid keeps a reason; every other phase yields NONE.
        if (phase != WarCoreRaidRules.Phase.CANCELLED) {
            return NONE;
        }
        try {
            WarCoreRaidEndReason reason = valueOf(saved);
            // A cancelled raid never reports NONE: a saved NONE, a null or an unknown name all
            // give UNKNOWN.
            return reason == NONE ? UNKNOWN : reason;
        } catch (IllegalArgumentException | NullPointerException invalid) {
            return UNKNOWN;
        }
    }
}
