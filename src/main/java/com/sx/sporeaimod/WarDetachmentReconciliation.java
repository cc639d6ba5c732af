/*
 * Matches units loaded from a save back to the current detachment records, keeping per detachment
 * only as many units as its current strength allows. reconcileGroup groups units by detachment,
 * sorts ids so the split is the same whatever order they were saved in, and retains the lowest
 * entity ids first. materializationRoom then tells how many more units a detachment may still
 * spawn beyond those already loaded.
 */
package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

public final class WarDetachmentReconciliation {
    public record SavedUnit(UUID entityId, UUID detachmentId) {
        public SavedUnit {
            Objects.requireNonNull(entityId, "entityId");
            Objects.requireNonNull(detachmentId, "detachmentId");
        }
    }

    /**
     * Each non-null saved entry lands in exactly one of the two lists.
     */
    public record GroupReconciliation(List<UUID> retainedUnits, List<UUID> discardedUnits) {
        public GroupReconciliation {
            retainedUnits = retainedUnits == null ? List.of() : List.copyOf(retainedUnits);
            discardedUnits = discardedUnits == null ? List.of() : List.copyOf(discardedUnits);
        }
    }

    /**
     * For example, detachment D at strength 2 with units [c, a, b] sorts them to [a, b, c], keeps
     * a and b, and discards c. Units of an unknown or destroyed detachment are all discarded.
     */
    public static GroupReconciliation reconcileGroup(List<SavedUnit> savedUnits,
                                                     List<WarDetachmentRecord> currentDetachments) {
        if (savedUnits == null || savedUnits.isEmpty()) { return new GroupReconciliation(List.of(), List.of()); }
        Map<UUID, List<UUID>> byDetachment = new HashMap<>();
        for (SavedUnit unit : savedUnits) {
            if (unit == null) { continue; }
            byDetachment.computeIfAbsent(unit.detachmentId(), key -> new ArrayList<>()).add(unit.entityId());
        }
        List<UUID> detachmentIds = new ArrayList<>(byDetachment.keySet());
        detachmentIds.sort(Comparator.naturalOrder());
        List<UUID> retained = new ArrayList<>();
        List<UUID> discarded = new ArrayList<>();
        for (UUID detachmentId : detachmentIds) {
            List<UUID> entityIds = byDetachment.get(detachmentId);
            entityIds.sort(Comparator.naturalOrder());
            int survivors = survivingStrength(detachmentId, currentDetachments);
            for (int index = 0; index < entityIds.size(); index++) {
                if (index < survivors) { retained.add(entityIds.get(index)); }
                else { discarded.add(entityIds.get(index)); }
            }
        }
        return new GroupReconciliation(retained, discarded);
    }

    /**
     * For example, strength 5 with 3 loaded leaves room for 2. A negative loaded count counts as
     * 0, and more survivors than strength gives 0, never a negative.
     */
    public static int materializationRoom(WarDetachmentRecord detachment, int loadedSurvivors) {
        if (detachment == null || detachment.isDestroyed()) { return 0; }
        return Math.max(0, detachment.strength() - Math.max(0, loadedSurvivors));
    }

    /**
     * The first record with a matching id decides. A null list or no match counts as strength 0.
     */
    private static int survivingStrength(UUID detachmentId, List<WarDetachmentRecord> detachments) {
        if (detachments == null) { return 0; }
        for (WarDetachmentRecord detachment : detachments) {
            if (detachment != null && detachmentId.equals(detachment.detachmentId())) {
                return detachment.isDestroyed() ? 0 : detachment.strength();
            }
        }
        return 0;
    }

    private WarDetachmentReconciliation() {}
}
