/*
 * Plans which war detachments become loaded entities this tick and keeps the pending-arrival set
 * in step with live detachments. materializationPlan combines the loaded-unit budget from
 * WarLoadedUnitCapRules with the per-tick cap. It picks detachments through
 * WarDetachmentMovementRules and pairs them with evenly spaced arrival offsets. isMaterializable
 * checks one detachment against its front and origin node, and prunePendingArrivals drops ids
 * whose detachments are gone.
 */
package com.sx.sporeaimod;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/** Pure materialization and pending-arrival pruning decisions. */
public final class WarDetachmentMaterializationRules {
    private WarDetachmentMaterializationRules() {}

    /**
     * Null lists become empty and both lists are stored as immutable copies. Offset i belongs to
     * detachment i.
     */
    public record MaterializationPlan(List<WarDetachmentRecord> toMaterialize, List<Long> staggerOffsets) {
        public MaterializationPlan {
            toMaterialize = toMaterialize == null ? List.of() : List.copyOf(toMaterialize);
            staggerOffsets = staggerOffsets == null ? List.of() : List.copyOf(staggerOffsets);
        }
    }

    public static MaterializationPlan materializationPlan(List<WarDetachmentRecord> detachments,
                                                          int alreadyLoadedUnits, int maxPerSidePerFront,
                                                          int maxPerTick, long staggerTicks) {
        // The selection holds at most the smaller of this budget and maxPerTick; for example, a
        // budget of 3 with maxPerTick 2 selects at most 2.
        final int budget = WarLoadedUnitCapRules.remainingBudget(alreadyLoadedUnits, maxPerSidePerFront);
        final List<WarDetachmentRecord> selected =
                WarDetachmentMovementRules.selectForMaterialization(detachments, budget, Math.max(0, maxPerTick));
        return new MaterializationPlan(selected,
                WarDetachmentMovementRules.arrivalStaggerOffsets(selected.size(), staggerTicks));
    }

    public static boolean isMaterializable(WarDetachmentRecord detachment, WarFrontRecord front,
                                           List<TerritoryNodeRecord> nodes, Set<UUID> suppliedOriginNodeIds,
                                           WarFrontLoadRules.ChunkProbe probe) {
        // Any null input means not materializable rather than an exception.
        if (detachment == null || front == null || nodes == null
                || suppliedOriginNodeIds == null || probe == null) return false;
        // Returning detachments never materialize, and the detachment must belong to this front
        // and the front must be loaded.
        if (detachment.state() == WarDetachmentState.RETURNING) return false;
        if (!front.frontId().equals(detachment.frontId())) return false;
        if (!WarFrontLoadRules.isFrontLoaded(front, nodes, probe)) return false;
        // The origin must exist, be active, be owned by the detachment's source mind, be supplied
        // and sit in a loaded chunk.
        final TerritoryNodeRecord origin = WarFrontLoadRules.nodeById(nodes, detachment.originNodeId());
        return origin != null
                && origin.active()
                && detachment.sourceMindId().equals(origin.ownerMindId())
                && suppliedOriginNodeIds.contains(origin.nodeId())
                && WarFrontLoadRules.isNodeLoaded(origin, probe);
    }

    /** A pending id survives only while its detachment is neither destroyed nor returning. */
    public static Set<UUID> prunePendingArrivals(Set<UUID> pendingDetachmentIds,
                                                 List<WarDetachmentRecord> liveDetachments) {
        // A null or empty pending set yields an empty set.
        if (pendingDetachmentIds == null || pendingDetachmentIds.isEmpty()) return Set.of();
        final Set<UUID> live = new HashSet<>();
        if (liveDetachments != null) {
            for (WarDetachmentRecord detachment : liveDetachments) {
                // Destroyed and returning detachments do not count as live, so their ids are
                // dropped even while their records remain.
                if (detachment == null || detachment.isDestroyed()) continue;
                if (detachment.state() == WarDetachmentState.RETURNING) continue;
                live.add(detachment.detachmentId());
            }
        }
        // retainAll keeps only ids still live, and the result is immutable.
        final Set<UUID> retained = new HashSet<>(pendingDetachmentIds);
        retained.retainAll(live);
        return Set.copyOf(retained);
    }
}
