/*
 * Counts the remnants that could still exist for one mind and generation, and reports when that
 * count falls short of a minimum.
 */
package com.sx.sporeaimod;

import java.util.Collection;
import java.util.UUID;

/** 纯残梦补足规则；未加载或仍存在的残梦计入，已加载但缺失的残梦不计入。 */
public final class MindRemnantReconciliationRules {

    private MindRemnantReconciliationRules() {
    }

    public record Remnant(UUID mindId, int generation, boolean loaded, boolean present) {
    }

    public static boolean mustFallback(
            UUID mindId, int generation, Collection<Remnant> remnants, int minimum) {
        // A null mind, a null collection or a non-positive minimum never requires fallback.
        // Example: with minimum 3 and remnants that are unloaded, loaded and present, and loaded
        // and absent, the count is 2, so fallback is required.
        if (mindId == null || remnants == null || minimum <= 0) return false;
        long possible = remnants.stream()
                .filter(r -> r != null && mindId.equals(r.mindId())
                        && generation == r.generation()
                        && (!r.loaded() || r.present()))
                .count();
        return possible < minimum;
    }
}
