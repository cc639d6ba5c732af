/*
 * Decides whether a mind may be recovered and runs an insert step followed by a commit step; both
 * helpers are static and keep no state.
 */
package com.sx.sporeaimod;

import java.util.function.BooleanSupplier;

public final class MindEmergencyRecoveryRules {
    private MindEmergencyRecoveryRules() {
    }

    public static boolean mayRecover(boolean known,
                                     boolean archived,
                                     boolean permanentlyDead,
                                     boolean transformed,
                                     boolean liveCoreExists,
                                     boolean activeNativeRecovery,
                                     boolean scheduledRespawn) {
        // Recovery needs a known mind with none of the four blocking flags set and at least one
        // recovery path. For example, a known, unarchived mind with no live core but neither
        // native recovery nor a scheduled respawn gets false.
        return known
                && !archived
                && !permanentlyDead
                && !transformed
                && !liveCoreExists
                && (activeNativeRecovery || scheduledRespawn);
    }

    /** Runs the commit only after the insertion has succeeded. */
    public static boolean completeAfterInsertion(BooleanSupplier inserted, Runnable commit) {
        // The supplier is called once; the return value tells the caller whether the commit ran.
        if (!inserted.getAsBoolean()) return false;
        commit.run();
        return true;
    }
}
