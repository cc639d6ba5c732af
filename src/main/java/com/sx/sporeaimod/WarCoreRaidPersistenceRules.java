/*
 * Converts a raid record to and from a version 1 NBT compound. toTag writes every field, but
 * writes the core only when one is known and the dispatch fields only for a manual dispatch. It
 * stores members as a count plus indexed keys. fromTag checks the version, each required key and
 * the member list before building anything. It turns the record's own validation failures into an
 * empty result, so a damaged save loads as no raid rather than throwing.
 */
package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

public final class WarCoreRaidPersistenceRules {
    private WarCoreRaidPersistenceRules() {
    }

    public static CompoundTag toTag(WarCoreRaidRecord record) {
        CompoundTag tag = new CompoundTag();
        tag.putInt("Version", 1);
        tag.putUUID("Task", record.taskId());
        tag.putUUID("Source", record.sourceMindId());
        tag.putUUID("Target", record.targetMindId());
        tag.putUUID("Campaign", record.campaignId());
        tag.putUUID("Scout", record.scoutId());
        // A null core is written by leaving the key out; fromTag reads a missing key back as null.
        if (record.coreId() != null) tag.putUUID("Core", record.coreId());
        tag.putString("Dimension", record.dimension());
        tag.putString("Phase", record.phase().name());
        tag.putString("EndReason", record.endReason().name());
        // Dispatch keys are left out for non-manual records; on load the record constructor
        // decides whether the defaults read for the missing keys form a valid non-dispatch pair.
        if (record.manualDispatch()) {
            tag.putString("DispatchMode", record.dispatchMode());
            tag.putInt("RequestedUnits", record.requestedUnits());
        }
        tag.putLong("Position", record.knownPosition());
        tag.putLong("Started", record.startedAt());
        tag.putLong("Deadline", record.deadline());
        tag.putLong("Cooldown", record.cooldownUntil());
        tag.putLong("Detected", record.detectedAt());
        tag.putInt("Charged", record.charged());
        tag.putBoolean("Announced", record.announced());
        // Members are flattened to MemberCount plus Member0, Member1 and so on; two members give
        // MemberCount 2 with keys Member0 and Member1.
        tag.putInt("MemberCount", record.members().size());
        for (int index = 0; index < record.members().size(); index++) {
            tag.putUUID("Member" + index, record.members().get(index));
        }
        return tag;
    }

    public static Optional<WarCoreRaidRecord> fromTag(CompoundTag tag) {
        // Any version other than 1 is rejected, including a tag with no Version key at all.
        if (tag == null || tag.getInt("Version") != 1) return Optional.empty();
        // These five UUIDs have no fallback in the record, so any one missing rejects the whole
        // tag.
        for (String key : new String[]{"Task", "Source", "Target", "Campaign", "Scout"}) {
            if (!tag.hasUUID(key)) return Optional.empty();
        }
        for (String key : new String[]{"Dimension", "Phase", "Position", "Started", "Deadline",
                "Cooldown", "Detected", "Charged", "Announced", "MemberCount"}) {
            if (!tag.contains(key)) return Optional.empty();
        }
        // A Core key that is present but not a UUID counts as damage, not as "no core known".
        if (tag.contains("Core") && !tag.hasUUID("Core")) return Optional.empty();
        int count = tag.getInt("MemberCount");
        // The count is bounded before the loop, so a negative or oversized value is rejected
        // without reading any member keys.
        if (count < 0 || count > WarCoreRaidRecord.MAX_MEMBERS) return Optional.empty();
        List<UUID> members = new ArrayList<>();
        for (int index = 0; index < count; index++) {
            // Each index up to the count must hold a UUID; a gap such as a missing Member1 rejects
            // the tag.
            if (!tag.hasUUID("Member" + index)) return Optional.empty();
            members.add(tag.getUUID("Member" + index));
        }
        // Phase.valueOf on an unknown name and the record's validation both throw
        // IllegalArgumentException. Those, and any NullPointerException, become an empty result.
        try {
            return Optional.of(new WarCoreRaidRecord(
                    tag.getUUID("Task"), tag.getUUID("Source"), tag.getUUID("Target"),
                    tag.getUUID("Campaign"), tag.getString("Dimension"),
                    tag.getLong("Position"), tag.getLong("Started"), tag.getLong("Deadline"),
                    tag.getLong("Cooldown"), WarCoreRaidRules.Phase.valueOf(tag.getString("Phase")),
                    tag.getUUID("Scout"), tag.hasUUID("Core") ? tag.getUUID("Core") : null,
                    tag.getLong("Detected"), members, tag.getInt("Charged"),
                    tag.getBoolean("Announced"), WarCoreRaidEndReason.decode(
                            tag.getString("EndReason"), WarCoreRaidRules.Phase.valueOf(tag.getString("Phase"))),
                    tag.getString("DispatchMode"), tag.getInt("RequestedUnits")));
        } catch (IllegalArgumentException | NullPointerException invalid) {
            return Optional.empty();
        }
    }
}
