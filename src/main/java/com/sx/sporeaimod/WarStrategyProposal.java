/*
 * Holds one strategy proposal as a value whose constructor repairs bad input instead of rejecting
 * it: null action, doctrine or targets get defaults, a negative revision becomes 0, targets lose
 * nulls and repeats, and the rationale loses control characters and is capped.
 */
package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public record WarStrategyProposal(WarStrategyAction action, List<UUID> targetIds,
        WarStrategyDoctrine doctrine, long revision, String rationale) {

    public static final int MAX_RATIONALE_LENGTH = 400;

    public WarStrategyProposal {
        action = action == null ? WarStrategyPlanRules.conservativeFallback(List.of()) : action;
        targetIds = normaliseTargets(targetIds);
        doctrine = doctrine == null ? WarStrategyDoctrine.NEUTRAL : doctrine;
        revision = Math.max(0L, revision);
        rationale = sanitiseRationale(rationale);
    }

    /**
     * Keeps the first occurrence of each non-null id in input order, so [a, null, b, a] becomes an
     * unmodifiable [a, b].
     */
    private static List<UUID> normaliseTargets(List<UUID> raw) {
        if (raw == null || raw.isEmpty()) return List.of();
        var ordered = new ArrayList<UUID>(raw.size());
        for (UUID candidate : raw) {
            if (candidate != null && !ordered.contains(candidate)) {
                ordered.add(candidate);
            }
        }
        return List.copyOf(ordered);
    }

    /**
     * Only kept characters count toward the 400 cap and trimming comes last, so "  go\n" yields
     * "go" and the result can be shorter than the cap.
     */
    private static String sanitiseRationale(String raw) {
        if (raw == null || raw.isEmpty()) return "";
        var cleaned = new StringBuilder(Math.min(raw.length(), MAX_RATIONALE_LENGTH));
        for (int index = 0; index < raw.length() && cleaned.length() < MAX_RATIONALE_LENGTH; index++) {
            char character = raw.charAt(index);
            if (!Character.isISOControl(character)) cleaned.append(character);
        }
        return cleaned.toString().trim();
    }
}
