/*
 * Decides whether an entity is a mind's real proto core, requiring all four conditions. It also
 * decides how much spreading-spore damage such a core takes when the spore is not live.
 */
package com.sx.sporeaimod;

import java.util.UUID;

public final class MindCoreSporeDamageRules {
    private MindCoreSporeDamageRules() {
    }

    public static boolean isActualProtoCore(
            boolean protoEntity,
            UUID entityMindId,
            UUID maternalMindId,
            boolean registeredAsProto
    ) {
        return protoEntity
                && entityMindId != null
                && entityMindId.equals(maternalMindId)
                && registeredAsProto;
    }

    /** Scales spore damage to an actual core by the multiplier clamped to [0, 1]; other damage stays unchanged. */
    public static float scale(float amount, boolean actualCore, boolean spreadingSpore, boolean live, double multiplier) {
        // Zero or negative damage always returns 0, before any other check.
        if (amount <= 0.0F) {
            return 0.0F;
        }

        if (!actualCore || !spreadingSpore || live) {
            return amount;
        }

        // A NaN or infinite multiplier counts as 1, so damage is left whole. For example, 10
        // damage with 0.25 gives 2.5, and with 1.7 it is clamped to 1 and gives 10.
        double safeMultiplier = Double.isFinite(multiplier) ? multiplier : 1.0D;
        safeMultiplier = Math.max(0.0D, Math.min(1.0D, safeMultiplier));
        return (float) (amount * safeMultiplier);
    }
}
