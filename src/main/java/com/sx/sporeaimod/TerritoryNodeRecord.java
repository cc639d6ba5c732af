/*
 * Holds one territory node as an immutable record. The compact constructor requires nodeId and
 * kind to be non-null. It replaces the dimension with its canonical form and rejects dimensions
 * that have none. It forces the numeric fields into valid ranges instead of rejecting them, so any
 * record that exists already satisfies these bounds.
 */
package com.sx.sporeaimod;

import java.util.Objects;
import java.util.UUID;

public record TerritoryNodeRecord(
        UUID nodeId, UUID ownerMindId, TerritoryNodeKind kind, String dimension,
        long packedPosition, int controlRadius, boolean active, UUID physicalAnchorId,
        int garrisonCapacity, int abstractReserve, double captureProgress, UUID contestingMindId,
        long createdTick, long lastAuthoritativeUpdateTick) {
    public TerritoryNodeRecord {
        Objects.requireNonNull(nodeId, "nodeId");
        Objects.requireNonNull(kind, "kind");
        dimension = WarTheaterPersistenceRules.canonicalDimension(dimension)
                .orElseThrow(() -> new IllegalArgumentException("invalid dimension"));
        controlRadius = clamp(controlRadius, 1, 2048);
        garrisonCapacity = clamp(garrisonCapacity, 0, 1_000_000);
        // This must follow the capacity clamp. For example, capacity -5 becomes 0, and a reserve
        // of 10 is then clamped to 0.
        abstractReserve = clamp(abstractReserve, 0, garrisonCapacity);
        // NaN and infinite progress become 0.0; other values are limited to the range 0 to 1.
        captureProgress = Double.isFinite(captureProgress) ? clamp(captureProgress, 0.0, 1.0) : 0.0;
        createdTick = Math.max(0L, createdTick);
        // This uses the already clamped createdTick. For example, created -3 and last update -1
        // both end at 0.
        lastAuthoritativeUpdateTick = Math.max(createdTick, lastAuthoritativeUpdateTick);
    }

    private static int clamp(int value, int min, int max) { return Math.max(min, Math.min(max, value)); }
    private static double clamp(double value, double min, double max) { return Math.max(min, Math.min(max, value)); }
}
