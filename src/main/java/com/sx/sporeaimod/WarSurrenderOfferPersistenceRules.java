/*
 * Converts surrender offers to and from NBT compound tags under fixed keys: campaign, both minds,
 * outcome name, offer tick and expiry tick. Writing a null offer gives an empty tag. Reading
 * returns empty when a UUID key is missing or the data cannot be parsed, so callers can skip bad
 * saved entries.
 */
package com.sx.sporeaimod;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;

public final class WarSurrenderOfferPersistenceRules {
    private WarSurrenderOfferPersistenceRules() {
    }

    public static CompoundTag offerToTag(WarSurrenderOffer offer) {
        CompoundTag tag = new CompoundTag();
        if (offer == null) {
            return tag;
        }
        tag.putUUID("Campaign", offer.campaignId());
        tag.putUUID("OfferingMind", offer.offeringMindId());
        tag.putUUID("ReceivingMind", offer.receivingMindId());
        tag.putString("Outcome", offer.outcome().name());
        tag.putLong("OfferedAt", offer.offeredAtTick());
        tag.putLong("ExpiresAt", offer.expiresAtTick());
        return tag;
    }

    public static Optional<WarSurrenderOffer> offerFromTag(CompoundTag tag) {
        // Only the three UUID keys are checked up front; the outcome and ticks are read without a
        // presence check.
        if (tag == null
                || !tag.hasUUID("Campaign")
                || !tag.hasUUID("OfferingMind")
                || !tag.hasUUID("ReceivingMind")) {
            return Optional.empty();
        }
        // An outcome string that names no constant makes valueOf throw IllegalArgumentException.
        // That exception, or one from the offer constructor, becomes an empty result.
        try {
            return Optional.of(new WarSurrenderOffer(
                    tag.getUUID("Campaign"),
                    tag.getUUID("OfferingMind"),
                    tag.getUUID("ReceivingMind"),
                    WarOutcomeRules.Outcome.valueOf(tag.getString("Outcome")),
                    tag.getLong("OfferedAt"),
                    tag.getLong("ExpiresAt")));
        } catch (IllegalArgumentException ignored) {
            return Optional.empty();
        }
    }
}
