/*
 * Pure numeric helpers used by the damage guard: one scales incoming damage into an expected loss,
 * and the other caps unexplained health loss at a fraction of maximum health.
 */
package com.sx.sporeaimod;

import java.util.UUID;

/** Numeric damage rules for Mind Girls. */
public final class MindGirlDamageRules {
    private MindGirlDamageRules() {
    }

    public static float scaleNormalDamage(float incomingDamage, UUID attackerMind,
                                          UUID targetMind, boolean hostileConflict,
                                          double normalHostileMultiplier) {
        if (incomingDamage <= 0.0F) return 0.0F;
        // The order of checks matters. Unknown minds pass the damage through unchanged, while the
        // same mind or no conflict gives zero.
        if (attackerMind == null || targetMind == null) return incomingDamage;
        if (attackerMind.equals(targetMind)) return 0.0F;
        if (!hostileConflict) return 0.0F;
        // The multiplier is clamped to the range 0 to 1, so scaled damage never exceeds the
        // incoming amount.
        double multiplier = Math.max(0.0D, Math.min(1.0D, normalHostileMultiplier));
        return (float)(incomingDamage * multiplier);
    }

    public static float capDirectHealthLoss(float requestedLoss, float maxHealth,
                                            double maximumFraction) {
        if (requestedLoss <= 0.0F || maxHealth <= 0.0F) return 0.0F;
        // Example: max health 20 with fraction 0.15 gives a limit of 3, so a requested loss of 6
        // returns 3. A fraction above 1 acts as 1.
        double fraction = Math.max(0.0D, Math.min(1.0D, maximumFraction));
        return Math.min(requestedLoss, (float)(maxHealth * fraction));
    }
}
