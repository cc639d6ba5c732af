/*
 * Immutable state of one detachment: owner, front, route, order, role mix, strength and lifecycle
 * ticks. The compact constructor fills defaults and clamps values so every instance stays within
 * range. withOrder rebuilds through that same constructor, so its checks apply again.
 */
package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

public record WarDetachmentRecord(UUID detachmentId, UUID sourceMindId, UUID campaignId, UUID frontId,
                                  List<UnitTacticalRole> roleMix, UUID originNodeId, UUID targetNodeId,
                                  WarDetachmentOrder order, int strength, int maxStrength,
                                  WarDetachmentState state, long lastMaterializedTick, long createdAtTick) {
    /**
     * Upper bound for both strength and maxStrength.
     */
    public static final int MAX_STRENGTH = 1_000_000;
    private static final UnitTacticalRole DEFAULT_ROLE = UnitTacticalRole.STANDARD;

    public WarDetachmentRecord {
        Objects.requireNonNull(detachmentId, "detachmentId");
        Objects.requireNonNull(sourceMindId, "sourceMindId");
        Objects.requireNonNull(campaignId, "campaignId");
        Objects.requireNonNull(frontId, "frontId");
        Objects.requireNonNull(originNodeId, "originNodeId");
        // A missing order defaults to HOLD and a missing state to ABSTRACT.
        order = order == null ? WarDetachmentOrder.HOLD : order;
        state = state == null ? WarDetachmentState.ABSTRACT : state;
        maxStrength = clampStrength(maxStrength);
        strength = clampStrength(strength);
        // Strength is clamped to 0..MAX_STRENGTH and then capped at maxStrength. For example,
        // strength 300 with maxStrength 200 becomes 200, and -5 becomes 0, which counts as
        // destroyed.
        if (strength > maxStrength) { strength = maxStrength; }
        lastMaterializedTick = Math.max(0L, lastMaterializedTick);
        createdAtTick = Math.max(0L, createdAtTick);
        // Roles are kept in enum order; a missing or empty mix falls back to the default role.
        roleMix = normaliseRoles(roleMix);
        // The target may be null; only a target equal to the origin is rejected.
        if (targetNodeId != null && originNodeId.equals(targetNodeId)) {
            throw new IllegalArgumentException("a detachment cannot have the same origin and target");
        }
    }

    public boolean isDestroyed() { return strength <= 0; }
    /**
     * Any null argument gives false rather than an exception.
     */
    public boolean belongsTo(UUID campaign, UUID mindId) {
        return campaign != null && mindId != null && campaignId.equals(campaign) && sourceMindId.equals(mindId);
    }
    public boolean isMaterialized() { return state == WarDetachmentState.MATERIALIZED; }

    /**
     * Everything else is kept. It throws if the new target equals the origin and accepts a null
     * target.
     */
    public WarDetachmentRecord withOrder(WarDetachmentOrder newOrder, UUID newTargetNodeId) {
        return new WarDetachmentRecord(detachmentId, sourceMindId, campaignId, frontId, roleMix,
            originNodeId, newTargetNodeId, newOrder, strength, maxStrength, state,
            lastMaterializedTick, createdAtTick);
    }

    /**
     * Walking the enum values drops duplicates and anything not in the enum order.
     */
    private static List<UnitTacticalRole> normaliseRoles(List<UnitTacticalRole> raw) {
        List<UnitTacticalRole> ordered =
            new ArrayList<>(UnitTacticalRole.values().length);
        for (UnitTacticalRole candidate : UnitTacticalRole.values()) {
            if (raw != null && raw.contains(candidate)) { ordered.add(candidate); }
        }
        if (ordered.isEmpty()) { ordered.add(DEFAULT_ROLE); }
        return List.copyOf(ordered);
    }

    private static int clampStrength(int value) { return Math.max(0, Math.min(MAX_STRENGTH, value)); }
}
