/*
 * Decides whether a player's war order is accepted and builds the stored Order, then judges later
 * whether a stored order has expired, lost its target or addresses a campaign its Mind is not part
 * of. submit runs its checks in a fixed sequence (source fields, Mind identity, source liveness,
 * player authority, banned core-raid verbs, target resolution), and the first check that fails
 * picks the Outcome. isExpired, isImpossible and mindIsForeignToCampaign are what the order store
 * uses to prune orders. strategyAction and forbiddenStrategyAction translate a player action into
 * the strategy layer's actions.
 */
package com.sx.sporeaimod;

import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/**
 * Authority, lifetime and target-validity rules for player-issued war orders.
 */
public final class WarPlayerOrderRules {
    public static final long DEFAULT_ORDER_LIFETIME_TICKS = 24_000L; // one Minecraft day

    /**
     * Caller-supplied facts about the addressed Mind and the player's standing; submit needs
     * mindId to equal the addressed Mind, sourceLive to be true and sourceArchived to be false.
     */
    public record Authority(
            UUID mindId,
            UUID favoredPlayerId,
            boolean operator,
            boolean sourceLive,
            boolean sourceArchived
    ) {}

    public record Order(
            UUID campaignId,
            UUID mindId,
            UUID issuingPlayerId,
            WarPlayerAction action,
            UUID targetId,
            long issuedAtTick
    ) {
        /**
         * issuingPlayerId and targetId may be null; a negative issue tick is clamped, e.g. -5
         * becomes 0, so the elapsed-time arithmetic in isExpired starts from a non-negative tick.
         */
        public Order {
            Objects.requireNonNull(campaignId, "campaignId");
            Objects.requireNonNull(mindId, "mindId");
            Objects.requireNonNull(action, "action");
            issuedAtTick = Math.max(0L, issuedAtTick);
        }

        /** Stored orders are always mandatory. */
        public boolean mandatory() {
            return true;
        }
    }

    /**
     * Only ACCEPTED comes with an Order from submit; every other outcome is returned with a null
     * order.
     */
    public enum Outcome {
        ACCEPTED,
        UNAUTHORIZED,
        INVALID_SOURCE,
        IDENTITY_MISMATCH,
        UNKNOWN_TARGET,
        NEEDS_CLARIFICATION
    }

    /**
     * order is allowed to be null and is null for every rejected submission.
     */
    public record Result(Outcome outcome, Order order) {
        public Result {
            Objects.requireNonNull(outcome, "outcome");
        }
    }

    private WarPlayerOrderRules() {
    }

    /**
     * Each check returns at once, so the sequence decides which outcome a caller sees: a player
     * without authority who addresses an archived Mind gets INVALID_SOURCE, not UNAUTHORIZED,
     * because source liveness is tested first.
     */
    public static Result submit(
            WarPlayerAction action,
            UUID campaignId,
            UUID addressedMindId,
            UUID playerId,
            UUID requestedTarget,
            List<UUID> candidateTargets,
            Authority authority,
            long now
    ) {
        if (action == null || campaignId == null || addressedMindId == null) {
            return new Result(Outcome.INVALID_SOURCE, null);
        }
        if (authority == null || authority.mindId() == null) {
            return new Result(Outcome.INVALID_SOURCE, null);
        }
        if (!authority.mindId().equals(addressedMindId)) {
            return new Result(Outcome.IDENTITY_MISMATCH, null);
        }
        if (!authority.sourceLive() || authority.sourceArchived()) {
            return new Result(Outcome.INVALID_SOURCE, null);
        }
        if (playerId == null) {
            return new Result(Outcome.UNAUTHORIZED, null);
        }
        // Only operators and the Mind's favored player may issue orders.
        if (!authority.operator()
                && !playerId.equals(authority.favoredPlayerId()))
            return new Result(Outcome.UNAUTHORIZED, null);

        // Core raid verbs are not accepted as orders.
        if (action == WarPlayerAction.CORE_RAID
                || action == WarPlayerAction.CANCEL_CORE_RAID) {
            return new Result(Outcome.UNKNOWN_TARGET, null);
        }
        // A null candidate list counts as empty, so any explicitly requested target is then
        // rejected as UNKNOWN_TARGET.
        List<UUID> candidates = candidateTargets == null ? List.of() : candidateTargets;
        UUID resolvedTarget = null;
        // With no requested target, a targeted action takes a single candidate: [A] gives A, [A,
        // B] gives NEEDS_CLARIFICATION and [] gives UNKNOWN_TARGET. An untargeted action keeps a
        // null target. A requested target is kept whenever it is among the candidates, even for an
        // action that needs none.
        if (requestedTarget == null) {
            if (action.requiresTarget()) {
                if (candidates.size() == 1) resolvedTarget = candidates.get(0);
                else if (candidates.size() > 1) return new Result(Outcome.NEEDS_CLARIFICATION, null);
                else return new Result(Outcome.UNKNOWN_TARGET, null);
            }
        } else if (candidates.contains(requestedTarget)) {
            resolvedTarget = requestedTarget;
        } else {
            // The requested target is not among the prepared candidates.
            return new Result(Outcome.UNKNOWN_TARGET, null);
        }
        if (action.requiresTarget() && resolvedTarget == null) {
            return new Result(Outcome.UNKNOWN_TARGET, null);
        }
        // The current tick becomes issuedAtTick, which the Order constructor clamps to zero or
        // above.
        return new Result(Outcome.ACCEPTED, new Order(
                campaignId, addressedMindId, playerId, action, resolvedTarget, now));
    }

    /**
     * An order is expired once the elapsed ticks reach the lifetime. For an order issued at 1000
     * with a lifetime of 24000, tick 24999 is live and tick 25000 is expired. A null order or a
     * non-positive lifetime always counts as expired.
     */
    public static boolean isExpired(Order order, long nowTick, long lifetimeTicks) {
        if (order == null) return true;
        if (lifetimeTicks <= 0L) return true;
        return nowTick - order.issuedAtTick() >= lifetimeTicks;
    }

    public enum TargetOwnership {
        FRIENDLY,
        ENEMY,
        NEUTRAL,
        OTHER,
        UNKNOWN
    }

    /**
     * Facts about an order's target; a missing ownership is treated as UNKNOWN.
     */
    public record TargetPossibility(
            TargetOwnership ownership,
            boolean capturable,
            boolean visibleToMind
    ) {
        /**
         * Mapping null to UNKNOWN means ownership is never null, and UNKNOWN fails every ownership
         * test in isImpossible.
         */
        public TargetPossibility {
            ownership = ownership == null ? TargetOwnership.UNKNOWN : ownership;
        }
    }

    /** Whether a stored order's target can no longer be acted on. */
    public static boolean isImpossible(Order order, TargetPossibility possibility) {
        if (order == null) return true;
        // Actions that take no target can never become impossible, whatever the facts say.
        if (!order.action().requiresTarget()) return false;
        // Without facts an order is not judged impossible.
        if (possibility == null) return false;
        // Once facts exist, a targeted action whose order carries no target id is impossible.
        if (order.targetId() == null) return true;
        // Because && binds tighter than ||, CAPTURE_NODE is impossible when the owner is neither
        // ENEMY nor NEUTRAL, or when the target is not capturable. A neutral node that cannot be
        // captured is therefore impossible. Raid and core orders need an enemy owner, defend and
        // assemble orders need a friendly one, and scouting needs visibility.
        return switch (order.action()) {
            case CAPTURE_NODE -> possibility.ownership() != TargetOwnership.ENEMY
                    && possibility.ownership() != TargetOwnership.NEUTRAL
                    || !possibility.capturable();
            case RAID_SUPPLY, PRIORITIZE_CORE -> possibility.ownership() != TargetOwnership.ENEMY;
            case DEFEND_NODE, ASSEMBLE -> possibility.ownership() != TargetOwnership.FRIENDLY;
            case SCOUT -> !possibility.visibleToMind();
            default -> false;
        };
    }

    /**
     * A node is visible when the Mind owns it, when its id is in the contact set, or when one of
     * the observations that WarObservationRules.visibleObservations returns for this Mind, tick
     * and freshness window has the same packed position and dimension. The first match ends the
     * search.
     */
    public static boolean nodeVisibleToMind(
            TerritoryNodeRecord node,
            UUID mindId,
            List<WarObservationRecord> observations,
            long now,
            long freshnessTicks,
            Set<UUID> contactNodeIds
    ) {
        if (node == null || mindId == null) return false;
        if (mindId.equals(node.ownerMindId())) return true;
        if (contactNodeIds != null && node.nodeId() != null
                && contactNodeIds.contains(node.nodeId())) return true;
        // A fresh observation must match the node's position and dimension.
        for (WarObservationRecord observation : WarObservationRules.visibleObservations(
                observations, mindId, now, freshnessTicks)) {
            if (observation == null) continue;
            if (observation.packedPosition() == node.packedPosition()
                    && observation.dimension().equals(node.dimension())) {
                return true;
            }
        }
        return false;
    }

    /** Whether the issuing Mind is not one of the two sides of the campaign it addresses. */
    public static boolean mindIsForeignToCampaign(UUID campaignId, UUID mindId, WarCampaignRecord campaign) {
        // A missing campaign id or record means the order is not judged foreign, so
        // dropForeignOrders keeps it.
        if (campaignId == null || campaign == null) return false;
        // An order with no Mind counts as foreign to any campaign it names.
        if (mindId == null) return true;
        // If the record's two Minds do not derive the given campaign id, the record describes a
        // different campaign and the order is not judged against it.
        if (!campaignId.equals(WarStrategyFactRules.campaignIdFor(
                campaign.firstMindId(), campaign.secondMindId()))) return false;
        return !mindId.equals(campaign.firstMindId()) && !mindId.equals(campaign.secondMindId());
    }

    public static boolean mindIsForeignToCampaign(Order order, WarCampaignRecord campaign) {
        return order != null && mindIsForeignToCampaign(order.campaignId(), order.mindId(), campaign);
    }

    /**
     * Actions that only lift or forbid behaviour, reject a surrender or raid a core map to null.
     * The switch has no default, so adding a WarPlayerAction constant will not compile until it is
     * mapped here.
     */
    public static WarStrategyAction strategyAction(WarPlayerAction action) {
        if (action == null) return null;
        return switch (action) {
            case CAPTURE_NODE -> WarStrategyAction.ASSAULT_FRONT;
            case RAID_SUPPLY -> WarStrategyAction.FLANK_SUPPLY;
            case PRIORITIZE_CORE -> WarStrategyAction.SIEGE_CORE;
            case DEFEND_NODE, ASSEMBLE -> WarStrategyAction.FORTIFY;
            case SCOUT -> WarStrategyAction.RECONNOITER;
            case RETREAT_REGROUP -> WarStrategyAction.RETREAT_REGROUP;
            case PERMIT_CALAMITY -> WarStrategyAction.COMMIT_CALAMITY;
            case REQUEST_NEGOTIATION -> WarStrategyAction.SEEK_TRUCE;
            case RESUME_AUTONOMOUS, FORBID_CALAMITY, REJECT_SURRENDER,
                    CORE_RAID, CANCEL_CORE_RAID -> null;
        };
    }

    /**
     * FORBID_CALAMITY blocks COMMIT_CALAMITY, which is the action that PERMIT_CALAMITY maps to in
     * strategyAction.
     */
    public static WarStrategyAction forbiddenStrategyAction(WarPlayerAction action) {
        if (action == null) return null;
        return switch (action) {
            case FORBID_CALAMITY -> WarStrategyAction.COMMIT_CALAMITY;
            case REJECT_SURRENDER -> WarStrategyAction.ACCEPT_SURRENDER;
            default -> null;
        };
    }
}
