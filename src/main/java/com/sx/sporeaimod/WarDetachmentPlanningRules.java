/*
 * Turns one war strategy plan into at most one abstract detachment, or into an outcome saying why
 * none was planned. plan checks that the request matches the plan's campaign and mind and that the
 * action is legal. It then maps the action to a detachment order, picks an objective and a staging
 * origin from the request's node lists, and sizes and staffs the detachment from the plan's
 * doctrine. detachmentsFor runs the same steps but keeps only the list.
 */
package com.sx.sporeaimod;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

public final class WarDetachmentPlanningRules {
    public record Request(UUID campaignId, UUID mindId, WarStrategyPlan plan,
                          List<UUID> candidateTargets, List<UUID> suppliedNodeIds,
                          List<WarStrategyAction> legalActions, long nowTick) {
        /**
         * Both node lists must be given, even if empty. A null legalActions becomes an empty list,
         * so every plan then comes back PLAN_NOT_LEGAL. List.copyOf also throws on null elements.
         */
        public Request {
            Objects.requireNonNull(campaignId, "campaignId");
            Objects.requireNonNull(mindId, "mindId");
            if (candidateTargets == null) {
                throw new IllegalArgumentException("candidateTargets must be supplied, even when empty");
            }
            if (suppliedNodeIds == null) {
                throw new IllegalArgumentException("suppliedNodeIds must be supplied, even when empty");
            }
            candidateTargets = List.copyOf(candidateTargets);
            suppliedNodeIds = List.copyOf(suppliedNodeIds);
            legalActions = legalActions == null ? List.of() : List.copyOf(legalActions);
        }
    }

    /**
     * Only PLANNED comes with a detachment; every other outcome carries an empty list.
     */
    public enum Outcome { PLANNED, NOT_A_DEPLOYMENT_ACTION, PLAN_NOT_LEGAL, UNKNOWN_TARGET, NO_TARGET,
        NO_SUPPLIED_ORIGIN, NO_DISTINCT_STAGING_AREA, INVALID_REQUEST }

    public record Result(Outcome outcome, List<WarDetachmentRecord> detachments) {
        public Result {
            detachments = detachments == null ? List.of() : List.copyOf(detachments);
        }
    }

    /**
     * Every failed outcome, including a null request, yields an empty list here rather than an
     * exception.
     */
    public static List<WarDetachmentRecord> detachmentsFor(Request request) {
        return plan(request).detachments();
    }

    /**
     * The checks run in a fixed order and the first one that fails names the outcome. For example,
     * BUILD_OUTPOST left out of legalActions reports PLAN_NOT_LEGAL, not NOT_A_DEPLOYMENT_ACTION.
     */
    public static Result plan(Request request) {
        if (request == null) { return new Result(Outcome.INVALID_REQUEST, List.of()); }
        WarStrategyPlan strategyPlan = request.plan();
        if (strategyPlan == null) { return new Result(Outcome.INVALID_REQUEST, List.of()); }
        // A plan whose campaign or mind differs from the request, or is null, counts as an invalid
        // request.
        if (!request.campaignId().equals(strategyPlan.campaignId())
                || !request.mindId().equals(strategyPlan.mindId())) {
            return new Result(Outcome.INVALID_REQUEST, List.of());
        }
        WarStrategyAction action = strategyPlan.action();
        if (!request.legalActions().contains(action)) { return new Result(Outcome.PLAN_NOT_LEGAL, List.of()); }
        WarDetachmentOrder order = orderFor(action);
        // A null order means the action deploys nothing, for example SEEK_TRUCE or REINFORCE.
        if (order == null) { return new Result(Outcome.NOT_A_DEPLOYMENT_ACTION, List.of()); }
        UUID objective = objectiveFor(action, strategyPlan, request);
        if (objective == null) { return new Result(Outcome.NO_TARGET, List.of()); }
        // The objective must appear in at least one of the two lists. firstAuthoritativeTarget may
        // fall back to a target that is in neither, and that case is rejected here.
        if (!request.candidateTargets().contains(objective) && !request.suppliedNodeIds().contains(objective)) {
            return new Result(Outcome.UNKNOWN_TARGET, List.of());
        }
        UUID origin = stagingOrigin(request, objective);
        // With no supplied nodes the origin is missing. Otherwise every supplied node equals the
        // objective. For example, FORTIFY with supplied nodes [X] aims at X and has no other node
        // to stage from.
        if (origin == null) {
            return request.suppliedNodeIds().isEmpty()
                ? new Result(Outcome.NO_SUPPLIED_ORIGIN, List.of())
                : new Result(Outcome.NO_DISTINCT_STAGING_AREA, List.of());
        }
        int strength = strengthFor(action, strategyPlan.doctrine());
        // maxStrength 200 matches the 200 scale in strengthFor. The detachment starts ABSTRACT,
        // never materialized (tick 0), and is created at nowTick.
        WarDetachmentRecord detachment = new WarDetachmentRecord(
            detachmentId(request, action, objective), request.mindId(), request.campaignId(),
            WarTerritoryRules.frontId(origin, objective), roleMixFor(action, strategyPlan.doctrine()), origin, objective, order,
            strength, 200, WarDetachmentState.ABSTRACT, 0L, request.nowTick());
        return new Result(Outcome.PLANNED, List.of(detachment));
    }

    /**
     * With no default branch, this switch stops compiling when WarStrategyAction gains a constant
     * that is not mapped here.
     */
    private static WarDetachmentOrder orderFor(WarStrategyAction action) {
        return switch (action) {
            case ASSAULT_FRONT, SIEGE_CORE, FEINT, RECONNOITER -> WarDetachmentOrder.ADVANCE;
            case FLANK_SUPPLY -> WarDetachmentOrder.RAID;
            case FORTIFY, RETREAT_REGROUP, PROTECT_RECOVERY -> WarDetachmentOrder.HOLD;
            case BUILD_OUTPOST, BUILD_RESOURCE_NODE, CONSERVE_RESOURCES, REINFORCE,
                COMMIT_CALAMITY, SEEK_TRUCE, ACCEPT_SURRENDER, LAST_STAND, CORE_RAID -> null;
        };
    }

    /**
     * Holding actions aim at the lowest supplied node, since they guard held ground; all other
     * actions aim at a plan target.
     */
    private static UUID objectiveFor(WarStrategyAction action, WarStrategyPlan plan, Request request) {
        return switch (action) {
            case FORTIFY, RETREAT_REGROUP, PROTECT_RECOVERY -> firstSuppliedNode(request);
            default -> firstAuthoritativeTarget(plan, request);
        };
    }

    /**
     * Package-visible view of the same action-to-order mapping.
     */
    static WarDetachmentOrder orderSemanticsFor(WarStrategyAction action) { return orderFor(action); }

    /**
     * Takes the smallest supplied node by UUID order, skipping the objective, so the pick does not
     * depend on list order. It returns null if no node other than the objective remains.
     */
    private static UUID stagingOrigin(Request request, UUID objective) {
        UUID best = null;
        for (UUID candidate : request.suppliedNodeIds()) {
            if (candidate == null || candidate.equals(objective)) { continue; }
            if (best == null || candidate.compareTo(best) < 0) { best = candidate; }
        }
        return best;
    }

    /**
     * Same smallest-UUID pick without excluding anything; null when no supplied nodes exist.
     */
    private static UUID firstSuppliedNode(Request request) {
        UUID best = null;
        for (UUID candidate : request.suppliedNodeIds()) {
            if (candidate == null) { continue; }
            if (best == null || candidate.compareTo(best) < 0) { best = candidate; }
        }
        return best;
    }

    /**
     * Plan order wins among targets that are also candidates. With targets [A, B] and candidates
     * [B], B is chosen. With no candidate match it returns the plan's first target, or null if the
     * plan has none.
     */
    private static UUID firstAuthoritativeTarget(WarStrategyPlan plan, Request request) {
        for (UUID target : plan.targetIds()) {
            if (target != null && request.candidateTargets().contains(target)) { return target; }
        }
        return plan.targetIds().isEmpty() ? null : plan.targetIds().get(0);
    }

    /**
     * FEINT and RECONNOITER are fixed at 50. Otherwise the weights 0.40, 0.20 and 0.10 add to a
     * 0.30 base. Doctrine values of 0.5 each give 0.30 + 0.20 + 0.10 + 0.05 = 0.65, so
     * round(130.0) = 130. The result is clamped to at least 1; the record later caps it at
     * maxStrength.
     */
    private static int strengthFor(WarStrategyAction action, WarStrategyDoctrine doctrine) {
        WarStrategyDoctrine safeDoctrine = doctrine == null ? WarStrategyDoctrine.NEUTRAL : doctrine;
        if (action == WarStrategyAction.FEINT || action == WarStrategyAction.RECONNOITER) { return 50; }
        double commitment = 0.30D + 0.40D * safeDoctrine.aggression()
            + 0.20D * safeDoctrine.casualtyTolerance() + 0.10D * safeDoctrine.territoriality();
        int strength = (int) Math.round(200.0D * commitment);
        return Math.max(1, Math.min(WarDetachmentRecord.MAX_STRENGTH, strength));
    }

    private static List<UnitTacticalRole> roleMixFor(WarStrategyAction action, WarStrategyDoctrine doctrine) {
        WarStrategyDoctrine safeDoctrine = doctrine == null ? WarStrategyDoctrine.NEUTRAL : doctrine;
        List<UnitTacticalRole> roles = new ArrayList<>(3);
        switch (action) {
            // Assault-type actions add cheap swarm units only when casualtyTolerance is at least
            // 0.5.
            case ASSAULT_FRONT, SIEGE_CORE -> {
                roles.add(UnitTacticalRole.STANDARD);
                roles.add(UnitTacticalRole.ELITE);
                if (safeDoctrine.casualtyTolerance() >= 0.5D) { roles.add(UnitTacticalRole.CHEAP_SWARM); }
            }
            case FEINT, RECONNOITER, FLANK_SUPPLY -> {
                roles.add(UnitTacticalRole.CHEAP_SWARM);
                roles.add(UnitTacticalRole.PRIORITY);
            }
            case FORTIFY, RETREAT_REGROUP, PROTECT_RECOVERY -> {
                roles.add(UnitTacticalRole.STANDARD);
                roles.add(UnitTacticalRole.ARTILLERY);
            }
            default -> roles.add(UnitTacticalRole.STANDARD);
        }
        // Reorders the roles into enum declaration order, the same order WarDetachmentRecord
        // keeps, so the stored mix does not depend on the order they were added above.
        List<UnitTacticalRole> ordered = new ArrayList<>(roles.size());
        for (UnitTacticalRole role : UnitTacticalRole.values()) {
            if (roles.contains(role)) { ordered.add(role); }
        }
        return List.copyOf(ordered);
    }

    // Name-based UUID, so the same plan always yields the same detachment id.
    private static UUID detachmentId(Request request, WarStrategyAction action, UUID objective) {
        // decidedAtTick is part of the name, so a later decision with the same action and
        // objective gets a new id.
        String value = "spore_ai:war_detachment/" + request.campaignId() + "/" + request.mindId()
            + "/" + action.name() + "/" + objective + "/" + request.plan().decidedAtTick();
        return UUID.nameUUIDFromBytes(value.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Holds only static rules; no instances.
     */
    private WarDetachmentPlanningRules() {}
}
