/*
 * Decides what happens to an outpost or resource node's ownership when a war outcome names a
 * winner and a loser, and keeps queued transfer records in step when Minds merge or are removed.
 * stepAtOutcome filters out nodes the loser does not own and other node kinds, defers when the
 * physical anchor is not loaded, and otherwise reuses settleOnLoad's anchor check to choose
 * between completing now and rejecting. settleOnLoad builds the reassigned node through
 * completedAtOutcome. migrateMindId and sweepForMind edit a caller-owned list in place and return
 * how many entries they changed.
 */
package com.sx.sporeaimod;

import java.util.List;
import java.util.UUID;

/**
 * Pure lifecycle rules for outpost/resource node ownership transfers.
 */
public final class WarNodeTransferRules {

    public enum Step {
        SKIP,
        COMPLETE_NOW,
        MARK_PENDING,
        REJECT
    }

    public enum SettlementKind {
        COMPLETE,
        REJECT,
        NONE
    }

    public record Settlement(SettlementKind kind, TerritoryNodeRecord node) {
    }

    /**
     * The unloaded form carries only nulls; stepAtOutcome reads the other fields only when loaded
     * is true.
     */
    public record AnchorFacts(boolean loaded, UUID nodeId, TerritoryNodeKind kind, UUID ownerMindId) {
        public static AnchorFacts unloaded() {
            return new AnchorFacts(false, null, null, null);
        }

        public static AnchorFacts loaded(UUID nodeId, TerritoryNodeKind kind, UUID ownerMindId) {
            return new AnchorFacts(true, nodeId, kind, ownerMindId);
        }
    }

    private WarNodeTransferRules() {
    }

    public static Step stepAtOutcome(
            TerritoryNodeRecord node,
            UUID loserMindId,
            UUID winnerMindId,
            AnchorFacts anchor
    ) {
        // Missing inputs yield SKIP rather than an exception.
        if (node == null || loserMindId == null || winnerMindId == null) {
            return Step.SKIP;
        }
        // Only nodes the loser currently owns move; a node already held by the winner or a third
        // Mind is skipped.
        if (!loserMindId.equals(node.ownerMindId())) {
            return Step.SKIP;
        }
        if (node.kind() != TerritoryNodeKind.OUTPOST && node.kind() != TerritoryNodeKind.RESOURCE) {
            return Step.SKIP;
        }
        // A null anchor counts as unloaded, so the transfer is deferred because it cannot be
        // verified yet.
        if (anchor == null || !anchor.loaded()) {
            return Step.MARK_PENDING;
        }
        // Only the settlement kind is used here and the built record is discarded, so the tick
        // passed in has no effect.
        Settlement settlement = settleOnLoad(
                node,
                winnerMindId,
                anchor.nodeId(),
                anchor.kind(),
                anchor.ownerMindId(),
                0L
        );
        // NONE cannot come back here because node and winner were checked non-null, so any
        // non-COMPLETE result is a rejection.
        return settlement.kind() == SettlementKind.COMPLETE ? Step.COMPLETE_NOW : Step.REJECT;
    }

    /**
     * Copies every field except the owner, which becomes the winner, and the argument after
     * captureProgress, which is passed as null. The update tick never moves backwards: with a last
     * update of 500, now 0 keeps 500 and now 900 gives 900.
     */
    public static TerritoryNodeRecord completedAtOutcome(
            TerritoryNodeRecord node,
            UUID winnerMindId,
            long now
    ) {
        if (node == null || winnerMindId == null) {
            return node;
        }
        return new TerritoryNodeRecord(
                node.nodeId(),
                winnerMindId,
                node.kind(),
                node.dimension(),
                node.packedPosition(),
                node.controlRadius(),
                node.active(),
                node.physicalAnchorId(),
                node.garrisonCapacity(),
                node.abstractReserve(),
                node.captureProgress(),
                null,
                node.createdTick(),
                Math.max(node.lastAuthoritativeUpdateTick(), now)
        );
    }

    /**
     * The anchor must match the node's id and kind, and its owner must be either the winner or the
     * node's recorded owner. For a node owned by L with winner W, an anchor owned by W or L
     * completes, while one owned by X is rejected.
     */
    public static Settlement settleOnLoad(
            TerritoryNodeRecord node,
            UUID winnerMindId,
            UUID anchorNodeId,
            TerritoryNodeKind anchorKind,
            UUID anchorOwnerMindId,
            long now
    ) {
        if (node == null || winnerMindId == null) {
            return new Settlement(SettlementKind.NONE, null);
        }
        boolean sameAnchor = anchorNodeId != null
                && node.nodeId().equals(anchorNodeId)
                && anchorKind == node.kind();
        boolean ownerValid = sameAnchor
                && anchorOwnerMindId != null
                && (winnerMindId.equals(anchorOwnerMindId) || node.ownerMindId().equals(anchorOwnerMindId));
        if (!sameAnchor || !ownerValid) {
            return new Settlement(SettlementKind.REJECT, null);
        }
        return new Settlement(SettlementKind.COMPLETE, completedAtOutcome(node, winnerMindId, now));
    }

    public static WarNodeTransferRecord migratedForMerge(
            WarNodeTransferRecord record,
            UUID sourceMindId,
            UUID targetMindId
    ) {
        // Returning the same instance on every no-op path lets migrateMindId detect changes by
        // identity.
        if (record == null || sourceMindId == null || targetMindId == null || sourceMindId.equals(targetMindId)) {
            return record;
        }
        // Each side is rewritten independently, so a record naming the source Mind on both sides
        // ends with the target on both.
        UUID winner = sourceMindId.equals(record.winnerMindId()) ? targetMindId : record.winnerMindId();
        UUID loser = sourceMindId.equals(record.loserMindId()) ? targetMindId : record.loserMindId();
        if (winner.equals(record.winnerMindId()) && loser.equals(record.loserMindId())) {
            return record;
        }
        return new WarNodeTransferRecord(
                record.nodeId(),
                winner,
                loser,
                record.requestedTick()
        );
    }

    /**
     * Replaces records through List.set, so the list must be mutable. Example: three records, one
     * with the source as winner and one with it as loser, returns 2.
     */
    public static int migrateMindId(
            List<WarNodeTransferRecord> records,
            UUID sourceMindId,
            UUID targetMindId
    ) {
        if (records == null || records.isEmpty() || sourceMindId == null || targetMindId == null
                || sourceMindId.equals(targetMindId)) {
            return 0;
        }
        int changed = 0;
        for (int index = 0; index < records.size(); index++) {
            WarNodeTransferRecord current = records.get(index);
            WarNodeTransferRecord migrated = migratedForMerge(current, sourceMindId, targetMindId);
            if (migrated != current) {
                records.set(index, migrated);
                changed++;
            }
        }
        return changed;
    }

    public static boolean referencesMind(WarNodeTransferRecord record, UUID mindId) {
        return record != null
                && mindId != null
                && (mindId.equals(record.winnerMindId()) || mindId.equals(record.loserMindId()));
    }

    /**
     * Removes every record that names the Mind on either side and returns the number removed; the
     * list must support removeIf.
     */
    public static int sweepForMind(List<WarNodeTransferRecord> records, UUID mindId) {
        if (records == null || records.isEmpty() || mindId == null) {
            return 0;
        }
        int before = records.size();
        records.removeIf(record -> referencesMind(record, mindId));
        return before - records.size();
    }
}
