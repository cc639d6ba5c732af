/*
 * Turns a finished war's outcome into a Transaction that states what to apply: nothing, a truce,
 * node transfer plus truce, or ending the campaign. plan checks the outcome in OutcomeFacts and
 * hands off to one private builder per outcome, while acceptOffer and negotiatedTruce build a
 * Transaction straight from a surrender offer or two mind ids. Each rejected or continuing input
 * gets the same empty CONTINUE/NONE transaction, with null minds and tick 0. Truce deadlines are
 * now plus MINIMUM_TRUCE_TICKS, and transferred nodes come from transferableNodes filtering the
 * loser's holdings. The class keeps no state.
 */
package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class WarOutcomeService {
    /**
     * Added to the current tick to get the truce deadline; for example, now = 10_000 gives
     * truceUntilTick = 16_000.
     */
    public static final long MINIMUM_TRUCE_TICKS = 6_000;

    private WarOutcomeService() {
    }

    public enum Action {
        NONE,
        SET_TRUCE,
        TRANSFER_NODES_AND_TRUCE,
        END_CAMPAIGN
    }

    public record Transaction(
            WarOutcomeRules.Outcome outcome,
            Action action,
            UUID winnerMindId,
            UUID loserMindId,
            UUID firstMindId,
            UUID secondMindId,
            List<UUID> transferredNodeIds,
            long truceUntilTick) {
        /**
         * A null node list becomes empty and is copied unmodifiable, so later changes by the
         * caller don't leak in; a negative truce tick is clamped to 0.
         */
        public Transaction {
            transferredNodeIds = transferredNodeIds == null ? List.of() : List.copyOf(transferredNodeIds);
            truceUntilTick = Math.max(0, truceUntilTick);
        }
    }

    public record OutcomeFacts(
            WarOutcomeRules.Outcome outcome,
            UUID firstMindId,
            UUID secondMindId,
            boolean firstPermanentlyDead,
            boolean secondPermanentlyDead,
            double firstSuppliedShare,
            double secondSuppliedShare,
            int firstExhaustion,
            int secondExhaustion,
            List<TerritoryNodeRecord> nodes) {
        public OutcomeFacts {
            // A null list becomes empty and the copy is unmodifiable, so transferableNodes never
            // sees a null list from here.
            nodes = nodes == null ? List.of() : List.copyOf(nodes);
        }
    }

    public static Transaction plan(OutcomeFacts facts, long now) {
        // A null fact set or null outcome is treated the same as CONTINUE.
        if (facts == null || facts.outcome() == null || facts.outcome() == WarOutcomeRules.Outcome.CONTINUE) {
            return new Transaction(WarOutcomeRules.Outcome.CONTINUE, Action.NONE, null, null, null, null, List.of(), 0);
        }
        return switch (facts.outcome()) {
            case DECISIVE_VICTORY -> decisive(facts, now);
            case TERRITORIAL_SURRENDER -> territorial(facts, now);
            case EXHAUSTION_SURRENDER -> exhaustion(facts, now);
            case NEGOTIATED_TRUCE, STALEMATE_TRUCE -> truce(facts, now);
            // The guard above already returns for CONTINUE; this arm is here so that the switch
            // expression covers every constant.
            case CONTINUE -> new Transaction(facts.outcome(), Action.NONE, null, null, null, null, List.of(), 0);
        };
    }


    public static Transaction acceptOffer(WarSurrenderOffer offer, List<TerritoryNodeRecord> nodes, long now) {
        // Because && binds tighter than ||, the last test rejects any outcome that is neither
        // exhaustion nor territorial surrender.
        if (offer == null || offer.campaignId() == null || offer.offeringMindId() == null
                || offer.receivingMindId() == null
                || offer.outcome() != WarOutcomeRules.Outcome.EXHAUSTION_SURRENDER
                        && offer.outcome() != WarOutcomeRules.Outcome.TERRITORIAL_SURRENDER) {
            return new Transaction(WarOutcomeRules.Outcome.CONTINUE, Action.NONE, null, null, null, null, List.of(), 0);
        }
        // The offering mind is the loser and gives up its nodes, and the receiving mind is the
        // winner; first/second are ordered offering, then receiving.
        return new Transaction(offer.outcome(), Action.TRANSFER_NODES_AND_TRUCE, offer.receivingMindId(),
                offer.offeringMindId(), offer.offeringMindId(), offer.receivingMindId(),
                transferableNodes(nodes, offer.offeringMindId()), now + MINIMUM_TRUCE_TICKS);
    }

    public static Transaction negotiatedTruce(UUID firstMindId, UUID secondMindId, long now) {
        // Asking a mind to make a truce with itself is rejected.
        if (firstMindId == null || secondMindId == null || firstMindId.equals(secondMindId)) {
            return new Transaction(WarOutcomeRules.Outcome.CONTINUE, Action.NONE, null, null, null, null, List.of(), 0);
        }
        return new Transaction(WarOutcomeRules.Outcome.NEGOTIATED_TRUCE, Action.SET_TRUCE,
                null, null, firstMindId, secondMindId, List.of(), now + MINIMUM_TRUCE_TICKS);
    }

    private static Transaction decisive(OutcomeFacts facts, long now) {
        // Only the first mind's death is checked: if neither mind is dead, first wins; if both are
        // dead, second wins.
        UUID winner = facts.firstPermanentlyDead() ? facts.secondMindId() : facts.firstMindId();
        UUID loser = facts.firstPermanentlyDead() ? facts.firstMindId() : facts.secondMindId();
        // No truce tick is set, because the campaign ends instead.
        return new Transaction(WarOutcomeRules.Outcome.DECISIVE_VICTORY, Action.END_CAMPAIGN, winner, loser,
                facts.firstMindId(), facts.secondMindId(), List.of(), 0);
    }

    private static Transaction territorial(OutcomeFacts facts, long now) {
        // Ties go to the first mind; with shares 0.5 and 0.5, second loses.
        boolean firstWins = facts.firstSuppliedShare() >= facts.secondSuppliedShare();
        UUID winner = firstWins ? facts.firstMindId() : facts.secondMindId();
        UUID loser = firstWins ? facts.secondMindId() : facts.firstMindId();
        return new Transaction(WarOutcomeRules.Outcome.TERRITORIAL_SURRENDER, Action.TRANSFER_NODES_AND_TRUCE,
                winner, loser, facts.firstMindId(), facts.secondMindId(), transferableNodes(facts.nodes(), loser),
                now + MINIMUM_TRUCE_TICKS);
    }

    private static Transaction exhaustion(OutcomeFacts facts, long now) {
        // The second mind is the loser whenever the first is below the threshold, whatever the
        // second's own exhaustion is.
        boolean firstSurrenders = facts.firstExhaustion() >= WarOutcomeRules.EXHAUSTION_SURRENDER_THRESHOLD;
        UUID loser = firstSurrenders ? facts.firstMindId() : facts.secondMindId();
        UUID winner = firstSurrenders ? facts.secondMindId() : facts.firstMindId();
        return new Transaction(WarOutcomeRules.Outcome.EXHAUSTION_SURRENDER, Action.TRANSFER_NODES_AND_TRUCE,
                winner, loser, facts.firstMindId(), facts.secondMindId(), transferableNodes(facts.nodes(), loser),
                now + MINIMUM_TRUCE_TICKS);
    }

    private static Transaction truce(OutcomeFacts facts, long now) {
        return new Transaction(facts.outcome(), Action.SET_TRUCE, null, null,
                facts.firstMindId(), facts.secondMindId(), List.of(), now + MINIMUM_TRUCE_TICKS);
    }

    /**
     * Keeps only the ids of OUTPOST or RESOURCE nodes the loser owns, in input order, and skips
     * null nodes and null ids; the result is unmodifiable.
     */
    private static List<UUID> transferableNodes(List<TerritoryNodeRecord> nodes, UUID loserMindId) {
        if (nodes == null || loserMindId == null) {
            return List.of();
        }
        List<UUID> transferable = new ArrayList<>();
        for (TerritoryNodeRecord node : nodes) {
            if (node != null && node.nodeId() != null && loserMindId.equals(node.ownerMindId())
                    && (node.kind() == TerritoryNodeKind.OUTPOST || node.kind() == TerritoryNodeKind.RESOURCE)) {
                transferable.add(node.nodeId());
            }
        }
        return List.copyOf(transferable);
    }
}
