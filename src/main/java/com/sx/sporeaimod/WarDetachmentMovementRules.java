/*
 * Stateless rules for war detachments: which orders are legal, which detachments materialize first
 * and how far apart they arrive, how much strength reinforcement adds and exhaustion removes, and
 * where a retreat goes. WarDetachmentRecord is handled as a value: applyCasualty, withOrder and
 * withState return a new record with one field changed and every other field copied. Null orders
 * and states default to HOLD and ABSTRACT. Negative budgets, counts, drains and ticks are clamped
 * to zero.
 */
package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

/** Pure movement, exhaustion, reinforcement, durability, and materialization-ordering policy. */
public final class WarDetachmentMovementRules {
    private WarDetachmentMovementRules() {}

    public static boolean orderIsLegal(WarDetachmentOrder order,
                                       boolean supplied,
                                       boolean hasContact,
                                       boolean assemblyAreaClear) {
        // A null order is treated as HOLD, the only order legal without supply, so an unsupplied
        // detachment can only hold.
        final WarDetachmentOrder safeOrder = order == null ? WarDetachmentOrder.HOLD : order;
        return switch (safeOrder) {
            case HOLD -> true;
            case ADVANCE, ESCORT -> supplied;
            case RAID -> supplied && hasContact;
            case PURSUE -> supplied && hasContact;
            case RETREAT -> supplied && assemblyAreaClear;
        };
    }

    public static List<WarDetachmentRecord> selectForMaterialization(List<WarDetachmentRecord> candidates,
                                                                     int remainingBudget,
                                                                     int maxPerTick) {
        // The effective budget is the smaller of the clamped remaining budget and the per-tick
        // cap.
        final int budget = Math.min(Math.max(0, remainingBudget), Math.max(0, maxPerTick));
        if (candidates == null || candidates.isEmpty() || budget == 0) return List.of();
        final List<WarDetachmentRecord> eligible = new ArrayList<>();
        for (WarDetachmentRecord candidate : candidates) {
            if (candidate == null || candidate.isDestroyed()) continue;
            if (candidate.state() == WarDetachmentState.RETURNING) continue;
            eligible.add(candidate);
        }
        // Strongest first. For example, with strengths 5, 8 and 8 and a budget of 2, the two 8s
        // are kept, ordered by id.
        eligible.sort(MATERIALIZATION_ORDER);
        return eligible.size() <= budget
                ? List.copyOf(eligible)
                : List.copyOf(eligible.subList(0, budget));
    }

    public static List<Long> arrivalStaggerOffsets(int groupCount, long staggerTicks) {
        // With 3 groups and a stagger of 20 the offsets are 0, 20 and 40; a negative stagger gives
        // all zeros.
        if (groupCount <= 0) return List.of();
        final long step = Math.max(0L, staggerTicks);
        final List<Long> offsets = new ArrayList<>(groupCount);
        for (int i = 0; i < groupCount; i++) offsets.add(step * i);
        return List.copyOf(offsets);
    }

    public static int reinforcementFor(WarDetachmentRecord detachment,
                                       boolean supplied,
                                       int reserve,
                                       int requested) {
        // The result is the smallest of missing strength, reserve and request. For example, max
        // 10, strength 7, reserve 5 and request 4 gives 3. An unsupplied or null detachment gets
        // nothing.
        if (detachment == null || !supplied) return 0;
        final int headroom = Math.max(0, detachment.maxStrength() - detachment.strength());
        final int supply = Math.max(0, reserve);
        final int planned = Math.max(0, requested);
        return Math.min(headroom, Math.min(supply, planned));
    }

    public static int applyExhaustion(WarDetachmentRecord detachment,
                                      boolean supplied,
                                      int drainPerStep) {
        // Returns the new strength, not a record. A supplied detachment keeps its strength and a
        // null one gives 0. Otherwise strength 3 with a drain of 5 becomes 0.
        if (detachment == null || supplied) return detachment == null ? 0 : detachment.strength();
        final int drain = Math.max(0, drainPerStep);
        return Math.max(0, detachment.strength() - drain);
    }

    /** Reduces detachment strength by the losses, never below zero. */
    public static WarDetachmentRecord applyCasualty(WarDetachmentRecord detachment, int losses) {
        // The same instance comes back when losses are zero or negative or when strength is
        // already zero.
        if (detachment == null || losses <= 0) return detachment;
        final int strength = Math.max(0, detachment.strength() - losses);
        if (strength == detachment.strength()) return detachment;
        return new WarDetachmentRecord(
                detachment.detachmentId(), detachment.sourceMindId(), detachment.campaignId(),
                detachment.frontId(), detachment.roleMix(), detachment.originNodeId(),
                detachment.targetNodeId(), detachment.order(), strength, detachment.maxStrength(),
                detachment.state(), detachment.lastMaterializedTick(), detachment.createdAtTick());
    }

    public static WarDetachmentRecord withOrder(WarDetachmentRecord detachment,
                                                WarDetachmentOrder order) {
        // Unlike the other helpers, a null detachment throws here.
        if (detachment == null) throw new NullPointerException("detachment");
        final WarDetachmentOrder safeOrder = order == null ? WarDetachmentOrder.HOLD : order;
        return new WarDetachmentRecord(detachment.detachmentId(), detachment.sourceMindId(),
                detachment.campaignId(), detachment.frontId(), detachment.roleMix(),
                detachment.originNodeId(), detachment.targetNodeId(), safeOrder,
                detachment.strength(), detachment.maxStrength(), detachment.state(),
                detachment.lastMaterializedTick(), detachment.createdAtTick());
    }

    public static WarDetachmentRecord withState(WarDetachmentRecord detachment,
                                                WarDetachmentState state,
                                                long tick) {
        if (detachment == null) throw new NullPointerException("detachment");
        // Every state change also overwrites lastMaterializedTick with the given tick, clamped at
        // zero.
        final WarDetachmentState safeState = state == null ? WarDetachmentState.ABSTRACT : state;
        return new WarDetachmentRecord(detachment.detachmentId(), detachment.sourceMindId(),
                detachment.campaignId(), detachment.frontId(), detachment.roleMix(),
                detachment.originNodeId(), detachment.targetNodeId(), detachment.order(),
                detachment.strength(), detachment.maxStrength(), safeState,
                Math.max(0L, tick), detachment.createdAtTick());
    }

    /** Chooses the lowest supplied friendly node other than the origin; null when there is none. */
    public static UUID retreatDestination(WarDetachmentRecord detachment,
                                          List<UUID> suppliedFriendlyNodeIds) {
        // The choice follows UUID ordering, so it does not depend on list order. The result is
        // null when the list is null, empty or holds only the origin.
        if (detachment == null || suppliedFriendlyNodeIds == null) return null;
        UUID best = null;
        for (UUID candidate : suppliedFriendlyNodeIds) {
            if (candidate == null || candidate.equals(detachment.originNodeId())) continue;
            if (best == null || candidate.compareTo(best) < 0) best = candidate;
        }
        return best;
    }

    /**
     * Descending strength, then ascending id, so equal-strength detachments always sort the same
     * way.
     */
    private static final Comparator<WarDetachmentRecord> MATERIALIZATION_ORDER =
            Comparator.comparingInt(WarDetachmentRecord::strength).reversed()
                    .thenComparing(WarDetachmentRecord::detachmentId);
}
