/*
 * Normalizes the campaign and mind ids, legal actions and candidate target ids once, in the
 * compact constructor, so that permits and knowsTarget only test membership against the stored
 * lists. Both ids must be non-null; the action list goes through
 * WarStrategyPlanRules.canonicalLegalActions, and the target ids are deduplicated.
 */
package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * The current legal facts the provider result must move within: the legal
 * action vocabulary and the known candidate targets.
 */
public record WarStrategySnapshotContext(
        UUID campaignId,
        UUID mindId,
        List<WarStrategyAction> legalActions,
        List<UUID> candidateTargetIds
) {
    public WarStrategySnapshotContext {
        Objects.requireNonNull(campaignId, "campaignId");
        Objects.requireNonNull(mindId, "mindId");
        // A null action list is treated as empty before canonicalization, so legalActions is never
        // null.
        legalActions = WarStrategyPlanRules.canonicalLegalActions(legalActions == null ? List.of() : legalActions);
        candidateTargetIds = distinct(candidateTargetIds);
    }

    /**
     * A null action returns false without touching the list.
     */
    public boolean permits(WarStrategyAction action) {
        return action != null && legalActions.contains(action);
    }

    public boolean knowsTarget(UUID targetId) {
        return targetId != null && candidateTargetIds.contains(targetId);
    }

    /**
     * Keeps the first occurrence of each non-null id in input order, so [a, null, b, a] becomes
     * [a, b]; the result is an unmodifiable list.
     */
    private static List<UUID> distinct(List<UUID> raw) {
        if (raw == null || raw.isEmpty()) return List.of();
        List<UUID> ordered = new ArrayList<>(raw.size());
        for (UUID candidate : raw) {
            if (candidate != null && !ordered.contains(candidate)) ordered.add(candidate);
        }
        return List.copyOf(ordered);
    }
}
