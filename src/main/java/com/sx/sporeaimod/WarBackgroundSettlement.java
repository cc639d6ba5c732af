/*
 * Applies background war results and casualties to campaign, front and detachment records. apply
 * changes the campaign in place. The other public methods return new immutable lists in which only
 * affected records are replaced, matched by id, with order and null entries kept. settleCasualties
 * asks WarStrengthLedger for a side's strength and takes losses first from standalone detachments
 * through reduce, then front by front, splitting each front's cut between its attached detachments
 * and its committed and reserve pools. settleEligibleCasualties and shiftEligibleControl run the
 * same logic on a subset of fronts and merge the results back into the full lists.
 */
package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class WarBackgroundSettlement {
    private WarBackgroundSettlement() {
    }

    /**
     * Mutates the campaign, and only losses raise exhaustion: a strength delta of -4 on a side
     * with exhaustion 10 sets it to 14, while a positive delta leaves it unchanged.
     */
    public static void apply(
        WarCampaignRecord campaign,
        WarBackgroundResult result,
        long now
    ) {
        if (campaign == null || result == null) {
            return;
        }
        if (result.firstSideStrengthDelta() < 0) {
            campaign.setExhaustion(campaign.firstMindId(),
                campaign.exhaustion(campaign.firstMindId())
                    - result.firstSideStrengthDelta());
        }
        if (result.secondSideStrengthDelta() < 0) {
            campaign.setExhaustion(campaign.secondMindId(),
                campaign.exhaustion(campaign.secondMindId())
                    - result.secondSideStrengthDelta());
        }
        // Any control movement counts as meaningful combat; max keeps the tick from moving
        // backwards when now is older.
        if (result.frontControlDelta() != 0) {
            campaign.setLastMeaningfulCombatTick(Math.max(
                campaign.lastMeaningfulCombatTick(), now));
        }
        // Stamped on every call, even for an unchanged result.
        campaign.setLastBackgroundResolutionTick(now);
    }

    /// Returns a copy of the front with control shifted by delta and its status
    /// re-evaluated. A non-finite control is replaced by delta.
    public static WarFrontRecord shiftControl(
        WarFrontRecord front,
        int delta,
        long now
    ) {
        if (front == null) {
            return null;
        }
        // Control 40 with delta -15 gives 25, and a NaN control with delta -15 gives -15; the
        // result is not clamped here.
        double shifted = Double.isFinite(front.control())
            ? front.control() + delta : delta;
        // Status comes from WarFrontBreachRules using both the old and the new control. The last
        // argument, the background simulation tick, is set to now, while the loaded battle tick is
        // kept.
        return new WarFrontRecord(front.frontId(),
            front.firstMindId(), front.secondMindId(),
            front.firstNodeId(), front.secondNodeId(),
            WarFrontBreachRules.status(front.status(), front.control(), shifted),
            shifted,
            front.firstCommittedStrength(), front.firstReserve(),
            front.firstObjective(), front.secondCommittedStrength(),
            front.secondReserve(), front.secondObjective(),
            front.lastLoadedBattleTick(), now);
    }

    /// Applies losses to the side's detachments in the given campaign,
    /// strongest first. Other detachments are copied unchanged.
    public static List<WarDetachmentRecord> applyDetachmentCasualties(
        List<WarDetachmentRecord> detachments,
        UUID campaignId,
        UUID mindId,
        int losses
    ) {
        // Invalid input or a non-positive loss returns an unchanged copy, which is empty for a
        // null list.
        if (detachments == null || detachments.isEmpty() || campaignId == null
            || mindId == null || losses <= 0) {
            return detachments == null ? List.of() : List.copyOf(detachments);
        }
        List<WarDetachmentRecord> owned = new ArrayList<>();
        // Keeps only detachments of this campaign whose source mind is the given side.
        for (WarDetachmentRecord detachment : detachments) {
            if (detachment != null && campaignId.equals(detachment.campaignId())
                && mindId.equals(detachment.sourceMindId())) {
                owned.add(detachment);
            }
        }
        if (owned.isEmpty()) {
            return List.copyOf(detachments);
        }
        // The ledger's comparator makes reduce cut the strongest detachment first. Losses left
        // once all owned detachments are exhausted are dropped, because only the reduction's
        // records are used.
        owned.sort(WarStrengthLedger.STRONGEST_FIRST);
        Reduction reduction = reduce(owned, losses);
        Map<UUID, WarDetachmentRecord> replacements = new HashMap<>();
        for (WarDetachmentRecord record : reduction.records()) {
            replacements.put(record.detachmentId(), record);
        }
        return replaceDetachments(List.copyOf(detachments), replacements);
    }

    /// Spreads a side's losses over standalone detachments first, then over
    /// each front force, charging its attached detachments before the front's
    /// committed and reserve pools. Losses beyond the side's total strength are
    /// reported as unabsorbed. The caller's lists are not modified.
    public static SideSettlement settleCasualties(
        WarCampaignRecord campaign,
        UUID mindId,
        List<WarFrontRecord> fronts,
        List<WarDetachmentRecord> detachments,
        int losses
    ) {
        // Inputs are copied first, so later replacement never touches the caller's lists.
        List<WarFrontRecord> safeFronts = fronts == null
            ? List.of() : List.copyOf(fronts);
        List<WarDetachmentRecord> safeDetachments = detachments == null
            ? List.of() : List.copyOf(detachments);
        // Nothing to settle: the copies come back with zero absorbed and zero unabsorbed.
        if (campaign == null || mindId == null || losses <= 0) {
            return new SideSettlement(
                safeFronts,
                safeDetachments,
                0,
                0);
        }

        WarStrengthLedger ledger = WarStrengthLedger.forSide(
            campaign, mindId, safeFronts, safeDetachments);
        // Losses above the side's total cannot be absorbed. For example, 50 losses against a total
        // of 30 give a budget of 30 and, if all of it is absorbed, 20 unabsorbed.
        int budget = Math.min(losses, ledger.total());
        int remaining = budget;
        Map<UUID, WarDetachmentRecord> detachmentReplacements = new HashMap<>();
        // Standalone detachments are charged first; remaining is the part they could not absorb.
        Reduction standalone = reduce(ledger.standaloneDetachments(),
            remaining);
        remaining = standalone.remaining();
        for (WarDetachmentRecord record : standalone.records()) {
            detachmentReplacements.put(record.detachmentId(), record);
        }

        Map<UUID, WarFrontRecord> frontReplacements = new HashMap<>();
        for (WarStrengthLedger.FrontForce force : ledger.frontForces()) {
            if (remaining <= 0) {
                break;
            }
            // Forces with no counted strength are skipped and take no losses.
            int counted = force.countedStrength();
            if (counted <= 0) {
                continue;
            }
            int applied = Math.min(remaining, counted);
            remaining -= applied;
            int surviving = counted - applied;

            // Attached strength is cut down to at most the surviving counted strength, and so is
            // the committed plus reserve pool below. With counted 12 and applied 5, surviving is
            // 7, so attached strength 9 loses 2 and a pool of 12 loses 5.
            Reduction attached = reduce(ledger.attachedTo(force.frontId()),
                force.attachedStrength()
                    - Math.min(force.attachedStrength(), surviving));
            for (WarDetachmentRecord record : attached.records()) {
                detachmentReplacements.put(record.detachmentId(), record);
            }

            int losingPool = force.committed() + force.reserve()
                - Math.min(force.committed() + force.reserve(), surviving);
            // The pool's loss comes from committed first, then reserve: committed 4, reserve 8 and
            // a loss of 5 leave committed 0 and reserve 7.
            int committedLoss = Math.min(force.committed(), losingPool);
            WarFrontRecord current = frontById(safeFronts, force.frontId());
            // A force with no matching front in the list keeps its attached detachment losses, but
            // no front record is replaced.
            if (current == null) {
                continue;
            }
            frontReplacements.put(force.frontId(),
                withPool(current, mindId,
                    force.committed() - committedLoss,
                    force.reserve() - (losingPool - committedLoss)));
        }

        // unabsorbed is losses minus absorbed, so it covers both the losses above the budget and
        // any budget left in remaining.
        int absorbed = budget - remaining;
        return new SideSettlement(
            replaceFronts(safeFronts, frontReplacements),
            replaceDetachments(safeDetachments, detachmentReplacements),
            absorbed,
            losses - absorbed);
    }

    /// Charges a side's casualties only to the eligible fronts and detachments.
    /// All other fronts and detachments are copied unchanged.
    public static SideSettlement settleEligibleCasualties(
        WarCampaignRecord campaign,
        UUID mindId,
        List<WarFrontRecord> allFronts,
        List<WarDetachmentRecord> allDetachments,
        List<WarFrontRecord> eligibleFronts,
        List<WarDetachmentRecord> eligibleDetachments,
        int losses
    ) {
        List<WarFrontRecord> safeFronts = allFronts == null
            ? List.of() : List.copyOf(allFronts);
        List<WarDetachmentRecord> safeDetachments = allDetachments == null
            ? List.of() : List.copyOf(allDetachments);
        Set<UUID> eligibleFrontIds = idsOfFronts(eligibleFronts);
        Set<UUID> eligibleDetachmentIds =
            idsOfDetachments(eligibleDetachments);
        // The eligible lists only supply ids; the records actually settled are the current ones
        // from the full lists, in the full lists' order.
        List<WarFrontRecord> currentEligibleFronts = safeFronts.stream()
            .filter(front -> front != null
                && eligibleFrontIds.contains(front.frontId()))
            .toList();
        List<WarDetachmentRecord> currentEligibleDetachments =
            safeDetachments.stream()
            .filter(detachment -> detachment != null
                && eligibleDetachmentIds.contains(detachment.detachmentId()))
            .toList();
        // The ledger sees only the eligible subset, so losses beyond its strength come back as
        // unabsorbed instead of reaching other fronts.
        SideSettlement scoped = settleCasualties(campaign, mindId,
            currentEligibleFronts, currentEligibleDetachments, losses);

        // Every settled record, changed or not, is written back by id into the full lists.
        Map<UUID, WarFrontRecord> frontReplacements = new HashMap<>();
        for (WarFrontRecord front : scoped.fronts()) {
            if (front != null) {
                frontReplacements.put(front.frontId(), front);
            }
        }
        Map<UUID, WarDetachmentRecord> detachmentReplacements = new HashMap<>();
        for (WarDetachmentRecord detachment : scoped.detachments()) {
            if (detachment != null) {
                detachmentReplacements.put(
                    detachment.detachmentId(), detachment);
            }
        }
        return new SideSettlement(
            replaceFronts(safeFronts, frontReplacements),
            replaceDetachments(safeDetachments, detachmentReplacements),
            scoped.absorbed(), scoped.unabsorbed());
    }

    /// Shifts control only on the eligible fronts; all other fronts are kept
    /// as they are.
    public static List<WarFrontRecord> shiftEligibleControl(
        List<WarFrontRecord> fronts,
        Set<UUID> eligibleFrontIds,
        int delta,
        long now
    ) {
        List<WarFrontRecord> safeFronts = fronts == null
            ? List.of() : List.copyOf(fronts);
        // Ids are copied once before the loop; null fronts and ineligible fronts pass through as
        // the same records.
        Set<UUID> eligible = eligibleFrontIds == null
            ? Set.of() : Set.copyOf(eligibleFrontIds);
        List<WarFrontRecord> shifted = new ArrayList<>(safeFronts.size());
        for (WarFrontRecord front : safeFronts) {
            shifted.add(front == null || !eligible.contains(front.frontId())
                ? front : shiftControl(front, delta, now));
        }
        return List.copyOf(shifted);
    }

    public record SideSettlement(
        List<WarFrontRecord> fronts,
        List<WarDetachmentRecord> detachments,
        int absorbed,
        int unabsorbed
    ) {
        /**
         * Null lists become empty, and negative counts are raised to zero.
         */
        public SideSettlement {
            fronts = fronts == null ? List.of() : List.copyOf(fronts);
            detachments = detachments == null
                ? List.of() : List.copyOf(detachments);
            absorbed = Math.max(0, absorbed);
            unabsorbed = Math.max(0, unabsorbed);
        }
    }

    /**
     * records keeps the input order; remaining is the part of the losses that no detachment
     * absorbed.
     */
    private record Reduction(
        List<WarDetachmentRecord> records,
        int remaining
    ) {
    }

    private static Reduction reduce(
        List<WarDetachmentRecord> ordered,
        int losses
    ) {
        List<WarDetachmentRecord> safe = ordered == null ? List.of() : ordered;
        // With no detachments or no positive loss, the list is copied and the whole non-negative
        // loss is reported as remaining.
        if (safe.isEmpty() || losses <= 0) {
            return new Reduction(List.copyOf(safe), Math.max(0, losses));
        }
        List<WarDetachmentRecord> result = new ArrayList<>(safe.size());
        int remaining = losses;
        // Walks in the given order, and each detachment takes as much as its strength allows:
        // strengths 6, 4 and 3 with 8 losses give a cut of 6, a cut of 2 and an untouched third,
        // with 0 remaining.
        for (WarDetachmentRecord detachment : safe) {
            if (remaining <= 0) {
                result.add(detachment);
                continue;
            }
            int applied = Math.min(remaining, detachment.strength());
            remaining -= applied;
            // A detachment with no positive cut is kept as the same record and is not passed to
            // applyCasualty.
            result.add(applied <= 0
                ? detachment
                : WarDetachmentMovementRules.applyCasualty(detachment, applied));
        }
        return new Reduction(List.copyOf(result), remaining);
    }

    private static List<WarDetachmentRecord> replaceDetachments(
        List<WarDetachmentRecord> detachments,
        Map<UUID, WarDetachmentRecord> replacements
    ) {
        // With nothing to replace, an immutable copy is returned as it is.
        if (replacements.isEmpty()) {
            return List.copyOf(detachments);
        }
        List<WarDetachmentRecord> result = new ArrayList<>(detachments.size());
        for (WarDetachmentRecord detachment : detachments) {
            // Null entries stay in place; replacements are looked up by id.
            WarDetachmentRecord replacement = detachment == null
                ? null : replacements.get(detachment.detachmentId());
            result.add(replacement == null ? detachment : replacement);
        }
        return List.copyOf(result);
    }

    /**
     * Same id-based replacement as replaceDetachments, applied to fronts.
     */
    private static List<WarFrontRecord> replaceFronts(
        List<WarFrontRecord> fronts,
        Map<UUID, WarFrontRecord> replacements
    ) {
        if (replacements.isEmpty()) {
            return List.copyOf(fronts);
        }
        List<WarFrontRecord> result = new ArrayList<>(fronts.size());
        for (WarFrontRecord front : fronts) {
            WarFrontRecord replacement = front == null
                ? null : replacements.get(front.frontId());
            result.add(replacement == null ? front : replacement);
        }
        return List.copyOf(result);
    }

    private static WarFrontRecord withPool(
        WarFrontRecord front,
        UUID mindId,
        int committed,
        int reserve
    ) {
        // Only the first mind id selects the first side's pools; any other id, including one that
        // belongs to neither side, writes the second side's pools. Status, control and both ticks
        // are kept.
        boolean first = mindId.equals(front.firstMindId());
        return new WarFrontRecord(front.frontId(),
            front.firstMindId(), front.secondMindId(),
            front.firstNodeId(), front.secondNodeId(),
            front.status(), front.control(),
            first ? committed : front.firstCommittedStrength(),
            first ? reserve : front.firstReserve(),
            front.firstObjective(),
            first ? front.secondCommittedStrength() : committed,
            first ? front.secondReserve() : reserve,
            front.secondObjective(),
            front.lastLoadedBattleTick(),
            front.lastBackgroundSimulationTick());
    }

    /**
     * Linear search that returns the first front with this id, or null.
     */
    private static WarFrontRecord frontById(
        List<WarFrontRecord> fronts,
        UUID frontId
    ) {
        if (frontId == null) {
            return null;
        }
        for (WarFrontRecord front : fronts) {
            if (front.frontId().equals(frontId)) {
                return front;
            }
        }
        return null;
    }

    private static Set<UUID> idsOfFronts(List<WarFrontRecord> fronts) {
        if (fronts == null || fronts.isEmpty()) {
            return Set.of();
        }
        // Null fronts and null ids are skipped, and the returned set is immutable.
        Set<UUID> ids = new HashSet<>();
        for (WarFrontRecord front : fronts) {
            if (front != null && front.frontId() != null) {
                ids.add(front.frontId());
            }
        }
        return Set.copyOf(ids);
    }

    private static Set<UUID> idsOfDetachments(
        List<WarDetachmentRecord> detachments
    ) {
        if (detachments == null || detachments.isEmpty()) {
            return Set.of();
        }
        Set<UUID> ids = new HashSet<>();
        for (WarDetachmentRecord detachment : detachments) {
            if (detachment != null && detachment.detachmentId() != null) {
                ids.add(detachment.detachmentId());
            }
        }
        return Set.copyOf(ids);
    }
}
