/*
 * Decides whether a Mind, or a pair of Minds, is under recovery protection at a given tick, and
 * whether an autonomous unit must break off from a protected core. A single Mind is protected
 * while its native recovery runs or while the current tick is before its protection tick. A pair
 * is protected when either side is, and the relation-aware form also requires the relation to be
 * CONFLICT. mustDisengage combines a protection flag the caller has already computed with Mind
 * identity and target checks.
 */
package com.sx.sporeaimod;

import java.util.UUID;

/**
 * Recovery protection checks: protection holds while native recovery is active
 * or until the protection tick has passed.
 */
public final class WarRecoveryProtectionRules {
    private WarRecoveryProtectionRules() {
    }

    public static boolean isProtected(boolean nativeRecoveryActive, long protectionUntil, long now) {
        // A negative protectionUntil is clamped to 0, so for any tick at or after 0 it grants
        // nothing; with protectionUntil 100, tick 99 is protected and tick 100 is not.
        return nativeRecoveryActive || now < Math.max(0L, protectionUntil);
    }

    public static boolean isPairProtected(
        boolean firstRecoveryActive,
        long firstProtectionUntil,
        boolean secondRecoveryActive,
        long secondProtectionUntil,
        long now
    ) {
        return isProtected(firstRecoveryActive, firstProtectionUntil, now)
            || isProtected(secondRecoveryActive, secondProtectionUntil, now);
    }

    public static boolean isPairProtected(
        MindRelationState relation,
        boolean firstRecoveryActive,
        long firstProtectionUntil,
        boolean secondRecoveryActive,
        long secondProtectionUntil,
        long now
    ) {
        // Any relation other than CONFLICT returns false, even when both Minds are still
        // recovering.
        return relation == MindRelationState.CONFLICT
            && isPairProtected(
            firstRecoveryActive,
            firstProtectionUntil,
            secondRecoveryActive,
            secondProtectionUntil,
            now
        );
    }

    public static boolean mustDisengage(
        UUID attackerMind,
        UUID defenderMind,
        boolean targetIsCore,
        boolean protectedNow,
        boolean autonomousMindUnit
    ) {
        // True only when both Mind ids are present and differ, the target is a core, protection
        // holds and the unit is autonomous. A null id returns false instead of throwing.
        return attackerMind != null
            && defenderMind != null
            && !attackerMind.equals(defenderMind)
            && targetIsCore
            && protectedNow
            && autonomousMindUnit;
    }

    /** Same as mustDisengage, using the protection state of the Mind pair. */
    public static boolean mustDisengagePair(
        UUID attackerMind,
        UUID defenderMind,
        boolean targetIsCore,
        boolean pairProtectedNow,
        boolean autonomousMindUnit
    ) {
        return mustDisengage(
            attackerMind,
            defenderMind,
            targetIsCore,
            pairProtectedNow,
            autonomousMindUnit
        );
    }
}
