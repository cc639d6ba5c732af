package com.sx.sporeaimod;

import java.util.UUID;

/**
 * Small pure gates for war-objective navigation.
 */
public final class WarObjectiveNavigationRules {
    private WarObjectiveNavigationRules() {
    }

    public static boolean mayDriveUnassigned(
            boolean assignedToDetachment,
            boolean returningToNest,
            boolean hasPersonalJob
    ) {
        return !assignedToDetachment && !returningToNest && !hasPersonalJob;
    }

    public static boolean freshExactPlan(
            UUID observerMindId,
            UUID subjectMindId,
            WarStrategyPlan plan,
            long nowTick,
            long maxAgeTicks
    ) {
        if (observerMindId == null || subjectMindId == null || observerMindId.equals(subjectMindId)
                || plan == null || !observerMindId.equals(plan.mindId())
                || !WarStrategyFactRules.campaignIdFor(observerMindId, subjectMindId).equals(plan.campaignId())
                || nowTick < plan.decidedAtTick() || maxAgeTicks <= 0L) {
            return false;
        }
        return nowTick - plan.decidedAtTick() < maxAgeTicks;
    }

    /**
     * Disabling War AI removes the plan gate; an enabled plan must still be the exact fresh
     * owner/subject plan and must place the enemy node in {@code targetIds}.
     */
    public static boolean mayApproachFront(
            boolean warArtificialIntelligenceEnabled,
            UUID observerMindId,
            UUID subjectMindId,
            WarStrategyPlan plan,
            UUID enemyObjectiveNodeId,
            long nowTick,
            long maxAgeTicks
    ) {
        if (!warArtificialIntelligenceEnabled) {
            return true;
        }
        if (!freshExactPlan(observerMindId, subjectMindId, plan, nowTick, maxAgeTicks)
                || enemyObjectiveNodeId == null
                || !plan.targetIds().contains(enemyObjectiveNodeId)) {
            return false;
        }
        return switch (plan.action()) {
            case ASSAULT_FRONT, SIEGE_CORE, FLANK_SUPPLY, FEINT, RECONNOITER, COMMIT_CALAMITY -> true;
            default -> false;
        };
    }

    /**
     * Disabling War AI removes the plan gate; an enabled plan must be the exact fresh owner/subject
     * plan. Unlike {@link #mayApproachFront}, no target is checked and RETREAT_REGROUP is accepted.
     */
    public static boolean mayReissueMovement(
            boolean warArtificialIntelligenceEnabled,
            UUID observerMindId,
            UUID subjectMindId,
            WarStrategyPlan plan,
            long nowTick,
            long maxAgeTicks
    ) {
        if (!warArtificialIntelligenceEnabled) {
            return true;
        }
        if (!freshExactPlan(observerMindId, subjectMindId, plan, nowTick, maxAgeTicks)) {
            return false;
        }
        return switch (plan.action()) {
            case ASSAULT_FRONT, SIEGE_CORE, FLANK_SUPPLY, FEINT, RECONNOITER,
                    COMMIT_CALAMITY, RETREAT_REGROUP -> true;
            default -> false;
        };
    }

    /**
     * An exact core-pursuit target always allows reissuing movement; otherwise the plan gate applies.
     */
    public static boolean mayReissueMovement(
            boolean warArtificialIntelligenceEnabled,
            UUID observerMindId,
            UUID subjectMindId,
            WarStrategyPlan plan,
            long nowTick,
            long maxAgeTicks,
            boolean exactTargetIsCorePursuit
    ) {
        return exactTargetIsCorePursuit
                || mayReissueMovement(
                        warArtificialIntelligenceEnabled,
                        observerMindId,
                        subjectMindId,
                        plan,
                        nowTick,
                        maxAgeTicks
                );
    }

    /**
     * A Core is pursued only by a living, authorized unit that is free of detachment, return and
     * personal work.
     */
    public static boolean mayPursueCore(
            boolean alive,
            boolean targetIsCore,
            boolean authorized,
            boolean assignedToDetachment,
            boolean returningToNest,
            boolean hasPersonalJob
    ) {
        return alive
                && targetIsCore
                && authorized
                && mayDriveUnassigned(assignedToDetachment, returningToNest, hasPersonalJob);
    }

    /**
     * With War AI enabled, the core is selected only when the plan lists it among its targets.
     */
    public static boolean selectsCore(
            boolean warArtificialIntelligenceEnabled,
            WarStrategyPlan strategyPlan,
            UUID enemyCoreNodeId
    ) {
        return !warArtificialIntelligenceEnabled
                || strategyPlan != null && enemyCoreNodeId != null
                && strategyPlan.targetIds().contains(enemyCoreNodeId);
    }
}
