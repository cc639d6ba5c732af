package com.sx.sporeaimod;

import java.util.UUID;

/** Recent war outcome of a mind within a campaign. */
public record WarOverviewOutcome(UUID campaignId, UUID mindId, WarOverviewOutcome.Kind kind, long atTick) {
    public WarOverviewOutcome {
        atTick = Math.max(0, atTick);
    }

    public enum Kind {
        NODE_CAPTURED,
        NODE_LOST,
        MAJOR_CASUALTIES
    }
}
