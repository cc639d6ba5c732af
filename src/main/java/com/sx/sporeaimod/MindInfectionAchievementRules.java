/*
 * Pure checks for infection achievements: ownership needs a non-null source mind equal to the
 * child's, parentage also needs a different mind nearby, and child generations are capped at 2.
 */
package com.sx.sporeaimod;

import java.util.UUID;

final class MindInfectionAchievementRules {
    private MindInfectionAchievementRules() {}

    static boolean childOwnershipEligible(UUID sourceMind, UUID childMind) {
        return sourceMind != null && sourceMind.equals(childMind);
    }

    static boolean parentageEligible(UUID sourceMind, UUID childMind, boolean differentMindNearby) {
        return childOwnershipEligible(sourceMind, childMind) && differentMindNearby;
    }

    /**
     * Example: a source of -3 is treated as 0 and gives 1; source 1 gives 2; source 5 also caps at
     * 2.
     */
    static int childGeneration(int sourceGeneration, boolean exactSameMind) {
        if (!exactSameMind) return 0;
        int normalizedSource = Math.max(0, sourceGeneration);
        return Math.min(2, normalizedSource + 1);
    }

    static boolean endlessDescendantsEligible(int sourceGeneration, int childGeneration, boolean exactSameMind) {
        return exactSameMind && sourceGeneration >= 1 && childGeneration >= 2;
    }
}
