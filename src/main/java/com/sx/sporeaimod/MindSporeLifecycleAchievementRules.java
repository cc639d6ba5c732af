/*
 * Side-effect-free predicates that decide evolution and starvation advancement eligibility.
 */
package com.sx.sporeaimod;

import java.util.UUID;

/** 成就认证所使用的无副作用生命周期含义。 */
public final class MindSporeLifecycleAchievementRules {
    private MindSporeLifecycleAchievementRules() {
    }

    public static boolean evolutionEligible(UUID sourceMind, UUID replacementMind,
                                            boolean spawned, boolean typeChanged) {
        // The source mind must be non-null and equal to the replacement's mind, so a replacement
        // with no mind fails.
        return sourceMind != null
                && sourceMind.equals(replacementMind)
                && spawned
                && typeChanged;
    }

    public static boolean starvationEligible(UUID mindId, boolean damaged) {
        return mindId != null && damaged;
    }
}
