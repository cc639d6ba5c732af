/*
 * Value key pairing a campaign id with a mind id; both are required and equality compares both.
 */
package com.sx.sporeaimod;

import java.util.Objects;
import java.util.UUID;

public record WarStrategyRequestKey(UUID campaignId, UUID mindId) {
    public WarStrategyRequestKey {
        Objects.requireNonNull(campaignId, "campaignId");
        Objects.requireNonNull(mindId, "mindId");
    }
}
