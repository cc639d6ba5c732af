/*
 * Pure rules for how war units treat a mind's core: ranking a candidate target against the current
 * one, a periodic window that gates core assault, a check for a live player order to prioritize
 * the core, and the point a unit moves toward. Each method computes only from its arguments.
 */
package com.sx.sporeaimod;

import java.util.UUID;

/**
 * 核心攻击的判定规则。
 */
public final class WarCoreAssaultRules {
    private WarCoreAssaultRules() {
    }

    /**
     * 候选是否优于当前目标：不允许攻击核心时拒绝核心候选，否则优先非核心目标，其次取更近者。
     */
    public static boolean preferCandidate(
        boolean candidateCoreOrder,
        boolean currentCoreOrder,
        boolean playerAllowsCore,
        double candidateDistanceSqr,
        double currentDistanceSqr) {
        // Differing core flags favor the non-core target even when the core is closer. For
        // example, a core candidate at distance 4 against a non-core current target at distance
        // 100 returns false. With equal flags the nearer target wins, and a tie keeps the current
        // target.
        if (candidateCoreOrder && !playerAllowsCore) {
            return false;
        }
        if (candidateCoreOrder != currentCoreOrder) {
            return !candidateCoreOrder;
        }
        return candidateDistanceSqr < currentDistanceSqr;
    }

    /**
     * 战役开始后按周期循环，只在每个周期开头的窗口内允许攻击核心。
     */
    public static boolean mayAssaultCore(
        UUID attacker,
        UUID defender,
        WarStrategyPlan plan,
        long campaignStartTick,
        long now,
        long planLifetimeTicks,
        long plannerCycleTicks,
        long windowTicks,
        boolean conflict,
        boolean defenderProtected) {
        // This overload passes warAiEnabled as true, so the fresh SIEGE_CORE plan requirement
        // always applies through it.
        return mayAssaultCore(
            attacker, defender, plan, campaignStartTick, now, planLifetimeTicks, plannerCycleTicks,
            windowTicks, conflict, defenderProtected, true);
    }

    /**
     * 同上；启用战争 AI 时还要求存在新鲜且精确的 SIEGE_CORE 计划。
     */
    public static boolean mayAssaultCore(
        UUID attacker,
        UUID defender,
        WarStrategyPlan plan,
        long campaignStartTick,
        long now,
        long planLifetimeTicks,
        long plannerCycleTicks,
        long windowTicks,
        boolean conflict,
        boolean defenderProtected,
        boolean warAiEnabled) {
        // A cycle or window that is not positive is rejected here, which also keeps the modulo
        // below from dividing by zero. A time before the campaign start is rejected too.
        if (attacker == null || defender == null
            || attacker.equals(defender)
            || !conflict
            || defenderProtected
            || now < campaignStartTick
            || plannerCycleTicks <= 0
            || windowTicks <= 0) {
            return false;
        }
        // plan.action() is read only after freshExactPlan has returned true.
        if (warAiEnabled
            && (!WarObjectiveNavigationRules.freshExactPlan(
                attacker, defender, plan, now, planLifetimeTicks)
                || plan.action() != WarStrategyAction.SIEGE_CORE)) {
            return false;
        }
        // Example: start 100, cycle 200, window 40. At now 530 the offset is 430 % 200 = 30, which
        // is below 40, so assault is allowed; at now 560 the offset is 60, so it is not. A window
        // longer than the cycle is clamped, which allows every tick.
        long offset = (now - campaignStartTick) % plannerCycleTicks;
        return offset < Math.min(plannerCycleTicks, windowTicks);
    }

    /**
     * 玩家是否对当前战役下达了仍有效的优先攻击核心命令。
     */
    public static boolean playerPrioritizesCore(
        WarPlayerOrderRules.Order order,
        UUID attacker,
        UUID defender,
        UUID coreNodeId,
        long now,
        boolean conflict,
        boolean defenderProtected) {
        // The order must come from the attacker and belong to this pair's campaign id. It must
        // target this exact core node and be issued no later than now. It must not be expired
        // under the default order lifetime.
        return order != null
            && attacker != null
            && defender != null
            && !attacker.equals(defender)
            && conflict
            && !defenderProtected
            && attacker.equals(order.mindId())
            && WarStrategyFactRules.campaignIdFor(attacker, defender).equals(order.campaignId())
            && order.action() == WarPlayerAction.PRIORITIZE_CORE
            && coreNodeId != null
            && coreNodeId.equals(order.targetId())
            && now >= order.issuedAtTick()
            && !WarPlayerOrderRules.isExpired(
                order, now, WarPlayerOrderRules.DEFAULT_ORDER_LIFETIME_TICKS);
    }

    /** 非核心或允许攻击的目标返回目标坐标；不允许攻击的核心只接近到两点的中点。 */
    public static double[] approach(
        double fromX,
        double fromZ,
        double targetX,
        double targetZ,
        boolean coreTarget,
        boolean assaultAllowed) {
        // A core that may not be assaulted is approached only halfway; for example, moving from
        // (0, 0) toward (10, 20) stops at (5, 10).
        if (!coreTarget || assaultAllowed) {
            return new double[] {targetX, targetZ};
        }
        return new double[] {
            fromX + (targetX - fromX) * 0.5,
            fromZ + (targetZ - fromZ) * 0.5
        };
    }
}
