/*
 * Immutable outcome of one background resolution for a campaign.
 */
package com.sx.sporeaimod;

import java.util.UUID;

public record WarBackgroundResult(
    UUID campaignId,
    long resolvedAtTick,
    int firstSideStrengthDelta,
    int secondSideStrengthDelta,
    int frontControlDelta
) {
    /**
     * Clamps the tick to at least 0 and the control delta to -100..100, so 250 becomes 100;
     * strength deltas are kept as given.
     */
    public WarBackgroundResult {
        resolvedAtTick = Math.max(0L, resolvedAtTick);
        frontControlDelta = Math.max(-100, Math.min(100, frontControlDelta));
    }

    public boolean anyChange() {
        return firstSideStrengthDelta != 0
            || secondSideStrengthDelta != 0
            || frontControlDelta != 0;
    }

    public static WarBackgroundResult unchanged(UUID campaignId, long tick) {
        return new WarBackgroundResult(campaignId, tick, 0, 0, 0);
    }
}
