package com.sx.sporeaimod;

import java.util.UUID;

/**
 * A truce offer by one mind for a campaign, live from offeredAtTick until expiresAtTick.
 */
public record WarTruceIntent(UUID campaignId, UUID mindId, long offeredAtTick, long expiresAtTick) {

    public WarTruceIntent {
        offeredAtTick = Math.max(0L, offeredAtTick);
        expiresAtTick = Math.max(offeredAtTick, expiresAtTick);
    }
}
