/*
 * Clamps configured lives to 0..10 and tracks deaths: each death removes one life down to zero,
 * and zero or fewer lives means permanent.
 */
package com.sx.sporeaimod;

/** Pure life-charge arithmetic. */
final class MindLifeRules {
    private static final int MIN_CONFIGURED_LIVES = 0;
    private static final int MAX_CONFIGURED_LIVES = 10;

    private MindLifeRules() {}

    /**
     * Example: 15 clamps to 10, and -2 clamps to 0.
     */
    static int maxLives(int configured) {
        return Math.max(MIN_CONFIGURED_LIVES, Math.min(MAX_CONFIGURED_LIVES, configured));
    }

    /** Lives left after one death, never below zero. */
    static int remainingAfterDeath(int remainingLives) { return Math.max(0, remainingLives - 1); }

    static boolean canSpendReconstructionCharge(int remainingCharges) {
        return remainingCharges > 0;
    }

    static boolean isPermanent(int remainingLives) { return remainingLives <= 0; }
}
