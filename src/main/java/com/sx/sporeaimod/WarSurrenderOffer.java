package com.sx.sporeaimod;

import java.util.UUID;

/** A surrender proposal from one side of a campaign to the other, valid until it expires. */
public record WarSurrenderOffer(
        UUID campaignId,
        UUID offeringMindId,
        UUID receivingMindId,
        WarOutcomeRules.Outcome outcome,
        long offeredAtTick,
        long expiresAtTick
) {
    public WarSurrenderOffer {
        offeredAtTick = Math.max(0L, offeredAtTick);
        expiresAtTick = Math.max(offeredAtTick, expiresAtTick);
    }
}
