/*
 * Queued request for a strategy decision by one mind in one campaign; the constructor requires
 * both ids, defaults a null trigger, clamps a negative tick to 0 and drops null or repeated
 * targets while keeping their order.
 */
package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

public record WarStrategyRequest(UUID campaignId, UUID mindId, WarStrategyTrigger trigger,
                                 long enqueuedAtTick, List<UUID> targetIds) {

    public static final WarStrategyTrigger DEFAULT_TRIGGER =
            WarStrategyTrigger.MANUAL_RECONSIDERATION;

    public WarStrategyRequest {
        Objects.requireNonNull(campaignId, "campaignId");
        Objects.requireNonNull(mindId, "mindId");
        trigger = trigger == null ? DEFAULT_TRIGGER : trigger;
        enqueuedAtTick = Math.max(0L, enqueuedAtTick);
        targetIds = normaliseTargets(targetIds);
    }

    /**
     * Trigger, tick and targets are left out, so two requests for the same campaign and mind share
     * one key.
     */
    public WarStrategyRequestKey key() {
        return new WarStrategyRequestKey(campaignId, mindId);
    }

    private static List<UUID> normaliseTargets(List<UUID> raw) {
        if (raw == null || raw.isEmpty()) return List.of();
        var ordered = new ArrayList<UUID>(raw.size());
        for (UUID candidate : raw) {
            if (candidate != null && !ordered.contains(candidate)) ordered.add(candidate);
        }
        return List.copyOf(ordered);
    }
}
