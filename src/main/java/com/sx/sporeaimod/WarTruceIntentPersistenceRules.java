/*
 * Writes a truce intent's campaign, mind, offer tick and expiry tick into an NBT compound and
 * reads them back, refusing intents that lack either id or have an empty time window.
 */
package com.sx.sporeaimod;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;

/** NBT serialization for truce intents. */
public final class WarTruceIntentPersistenceRules {
    private WarTruceIntentPersistenceRules() {}

    public static CompoundTag intentToTag(WarTruceIntent intent) {
        CompoundTag tag = new CompoundTag();
        // An intent missing either id produces an empty tag, which intentFromTag reads back as
        // empty.
        if (intent == null || intent.campaignId() == null || intent.mindId() == null) return tag;
        tag.putUUID("Campaign", intent.campaignId());
        tag.putUUID("Mind", intent.mindId());
        tag.putLong("OfferedAt", intent.offeredAtTick());
        tag.putLong("ExpiresAt", intent.expiresAtTick());
        return tag;
    }

    public static Optional<WarTruceIntent> intentFromTag(CompoundTag tag) {
        if (tag == null || !tag.hasUUID("Campaign") || !tag.hasUUID("Mind")) return Optional.empty();
        WarTruceIntent intent = new WarTruceIntent(tag.getUUID("Campaign"), tag.getUUID("Mind"),
                tag.getLong("OfferedAt"), tag.getLong("ExpiresAt"));
        // Absent tick keys read as 0, so a tag holding only the two ids gives 0 > 0, which is
        // false, and the intent is discarded.
        return intent.expiresAtTick() > intent.offeredAtTick()
                ? Optional.of(intent) : Optional.empty();
    }
}
