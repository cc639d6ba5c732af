/*
 * Holds static helpers that decide from the relation whether one mind may attack another, build an
 * order-independent key for a pair, and test whether hostility has timed out.
 */
package com.sx.sporeaimod;

import java.util.UUID;

final class MindConflictRules {
    private MindConflictRules() {
    }

    /**
     * Maps a plain conflict flag to CONFLICT or NEUTRAL, without border defense.
     */
    static boolean canAttack(UUID attackerMindId, UUID targetMindId, boolean namedConflictActive) {
        // With border proximity fixed at false, this overload returns true only for a named
        // conflict between two different, non-null minds.
        return canAttack(attackerMindId, targetMindId,
                namedConflictActive ? MindRelationState.CONFLICT : MindRelationState.NEUTRAL,
                false);
    }

    /** CONFLICT always allows an attack; HOSTILE only with border defense confirmed. */
    static boolean canAttack(UUID attackerMindId, UUID targetMindId,
                             MindRelationState relationState, boolean borderProximityConfirmed) {
        // A mind never attacks itself, and null ids always refuse.
        if (attackerMindId == null || targetMindId == null || attackerMindId.equals(targetMindId)) {
            return false;
        }
        if (relationState == null) {
            return false;
        }
        return relationState == MindRelationState.CONFLICT
                || relationState == MindRelationState.HOSTILE && borderProximityConfirmed;
    }

    static String pairKey(UUID first, UUID second) {
        if (first == null || second == null) {
            return "";
        }
        String firstText = first.toString();
        String secondText = second.toString();
        // The smaller string goes first, so either argument order yields the same "a|b" key; a
        // null id gives no pair at all.
        return firstText.compareTo(secondText) <= 0 ? firstText + "|" + secondText : secondText + "|" + firstText;
    }

    static boolean shouldExpire(long lastHostileTick, long now, long timeoutTicks) {
        if (timeoutTicks <= 0L) {
            // A non-positive timeout expires at once.
            return true;
        }
        // Example: last 100, timeout 600 and now 700 give 600, which expires; if now is before the
        // last tick, the negative difference never expires.
        return now - lastHostileTick >= timeoutTicks;
    }
}
