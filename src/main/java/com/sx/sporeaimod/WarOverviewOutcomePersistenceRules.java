/*
 * Converts war outcomes to and from NBT compound tags under the keys Campaign, Mind, Kind and At,
 * storing the kind by its enum name.
 */
package com.sx.sporeaimod;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;

/** Serializes recent war outcomes to and from NBT. */
public final class WarOverviewOutcomePersistenceRules {
    private WarOverviewOutcomePersistenceRules() {
    }

    public static CompoundTag outcomeToTag(WarOverviewOutcome outcome) {
        CompoundTag tag = new CompoundTag();
        // A null outcome yields an empty tag, which outcomeFromTag reads back as empty because the
        // UUIDs are missing.
        if (outcome == null) {
            return tag;
        }
        tag.putUUID("Campaign", outcome.campaignId());
        tag.putUUID("Mind", outcome.mindId());
        tag.putString("Kind", outcome.kind().name());
        tag.putLong("At", outcome.atTick());
        return tag;
    }

    public static Optional<WarOverviewOutcome> outcomeFromTag(CompoundTag tag) {
        if (tag == null || !tag.hasUUID("Campaign") || !tag.hasUUID("Mind")) {
            return Optional.empty();
        }
        try {
            // valueOf throws IllegalArgumentException for a Kind string that names no constant,
            // and the catch turns that into an empty result instead of failing the load.
            return Optional.of(new WarOverviewOutcome(
                    tag.getUUID("Campaign"),
                    tag.getUUID("Mind"),
                    WarOverviewOutcome.Kind.valueOf(tag.getString("Kind")),
                    tag.getLong("At")));
        } catch (IllegalArgumentException ignored) {
            return Optional.empty();
        }
    }
}
