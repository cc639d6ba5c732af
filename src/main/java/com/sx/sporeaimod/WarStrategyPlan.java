package com.sx.sporeaimod;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/**
 * A committed strategy decision of one mind within one campaign.
 *
 * <p>The campaign and mind ids are mandatory. A null action falls back to
 * {@link #CONSERVATIVE_ACTION} and a null doctrine to the neutral doctrine;
 * targets become a duplicate-free, null-free list in first-seen order, and
 * the decision tick is clamped at zero.</p>
 */
public record WarStrategyPlan(
        UUID campaignId,
        UUID mindId,
        WarStrategyAction action,
        List<UUID> targetIds,
        WarStrategyDoctrine doctrine,
        long decidedAtTick) {

    public static final WarStrategyAction CONSERVATIVE_ACTION = WarStrategyAction.CONSERVE_RESOURCES;

    public WarStrategyPlan {
        Objects.requireNonNull(campaignId, "campaignId");
        Objects.requireNonNull(mindId, "mindId");
        action = action == null ? CONSERVATIVE_ACTION : action;
        doctrine = doctrine == null ? WarStrategyDoctrine.NEUTRAL : doctrine;
        targetIds = normaliseTargets(targetIds);
        decidedAtTick = Math.max(0L, decidedAtTick);
    }

    public static WarStrategyPlan create(
            UUID campaignId,
            UUID mindId,
            WarStrategyAction action,
            long decidedAtTick,
            WarStrategyDoctrine doctrine) {
        return create(campaignId, mindId, action, decidedAtTick, doctrine, new UUID[0]);
    }

    public static WarStrategyPlan create(
            UUID campaignId,
            UUID mindId,
            WarStrategyAction action,
            long decidedAtTick,
            WarStrategyDoctrine doctrine,
            UUID... targetIds) {
        return new WarStrategyPlan(
                campaignId,
                mindId,
                action,
                targetIds == null ? List.of() : Arrays.asList(targetIds),
                doctrine,
                decidedAtTick);
    }

    private static List<UUID> normaliseTargets(List<UUID> raw) {
        if (raw == null || raw.isEmpty()) {
            return List.of();
        }
        Set<UUID> ordered = new LinkedHashSet<>();
        for (UUID candidate : raw) {
            if (candidate != null) {
                ordered.add(candidate);
            }
        }
        return List.copyOf(ordered);
    }
}
