/*
 * Decides in the live world what a war unit attacks and where it walks. resolve and detachmentGoal
 * pick a goal; apply stores the target UUID and position in the unit's persistent data and starts
 * it moving. refreshCorePursuit and advanceToFront later read that stored objective back and clear
 * it once the unit arrives. Attacks on a mind's core are gated everywhere through mayTarget,
 * mayAssaultCore and playerPrioritizesCore. When a core may not be assaulted, the unit is sent to
 * a defender or to an approach point from WarCoreAssaultRules instead. walk does all movement and
 * breaks long trips into waypoints.
 */
package com.sx.sporeaimod;

import java.util.Comparator;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** World side of war objectives: which enemy a unit goes for, where it gathers, and when it may touch a core. */
public final class WarCombatObjectiveRuntime {
    /**
     * These four keys are the objective's only storage; apply writes them, storedTarget and
     * storedPosition read them, and clearObjective removes them.
     */
    private static final String TARGET_KEY = "spore_ai_war_objective_target";
    private static final String X_KEY = "spore_ai_war_objective_x";
    private static final String Y_KEY = "spore_ai_war_objective_y";
    private static final String Z_KEY = "spore_ai_war_objective_z";
    private static final long TICKS_PER_SECOND = 20L;
    /**
     * Defenders of a protected core are searched within this many blocks of the core's bounding
     * box.
     */
    private static final double DEFENDER_RADIUS = 48.0D;
    /**
     * Compared both as a plain distance and squared (9), so a unit within 3 blocks counts as
     * arrived.
     */
    private static final double ARRIVAL_DISTANCE = 3.0D;
    /**
     * Longest leg handed to the navigator at once; a goal 80 blocks away is reached in legs of 32.
     */
    private static final double WAYPOINT_DISTANCE = 32.0D;
    /**
     * A unit whose living target is within 16 blocks (256 squared) is left to fight, and walk does
     * not steer it.
     */
    private static final double ENGAGED_DISTANCE = 16.0D;
    private static final double SPEED = 1.0D;

    private WarCombatObjectiveRuntime() {
    }

    /** target may be null when only a position (an approach point short of a protected core) is known. */
    public record Objective(LivingEntity target, Vec3 position) {
    }

    /**
     * Returns null on bad input, or when the target mind's entity is missing, dead or in another
     * level. A non-core mind, or a core the source may assault or that a player order prioritises,
     * is attacked directly.
     */
    public static Objective resolve(ServerLevel level, MultiMindWorldData state, UUID sourceMind, UUID targetMind,
                                    Vec3 sourcePos) {
        if (level == null || state == null || sourceMind == null || targetMind == null
                || sourceMind.equals(targetMind) || sourcePos == null) {
            return null;
        }
        Entity mind = MindIdentityManager.findMindEntity(level.getServer(), targetMind);
        if (!(mind instanceof LivingEntity living) || !living.isAlive() || living.level() != level) {
            return null;
        }
        // The defender must be a living, non-core mob affiliated with targetMind, other than the
        // core itself. The nearest one is measured by squared distance from sourcePos, not from
        // the core.
        if (!isCore(living) || mayAssaultCore(level, state, sourceMind, targetMind)
                || playerPrioritizesCore(level, sourceMind, targetMind)) {
            return new Objective(living, living.position());
        }
        // The core is off limits: go for its nearest defender, or stop halfway.
        Mob defender = level.getEntitiesOfClass(Mob.class, living.getBoundingBox().inflate(DEFENDER_RADIUS),
                        mob -> mob.isAlive() && mob != living && !isCore(mob)
                                && targetMind.equals(MindAffiliationManager.getAffiliatedMindId(mob)))
                .stream()
                .min(Comparator.comparingDouble(mob -> mob.position().distanceToSqr(sourcePos)))
                .orElse(null);
        if (defender != null) {
            return new Objective(defender, defender.position());
        }
        // With no defender the objective has no entity, only a point on the line from the source
        // toward the core at the core's height, with the assault flag passed as false.
        double[] point = WarCoreAssaultRules.approach(sourcePos.x, sourcePos.z, living.getX(), living.getZ(), true, false);
        return new Objective(null, new Vec3(point[0], living.getY(), point[1]));
    }

    /** The source's own active node closest to the objective, when it is nearer than the mind itself. */
    public static Vec3 stagingAnchor(ServerLevel level, UUID sourceMind, Entity sourceMindEntity, Vec3 objectivePos) {
        // The anchor falls back to the mind's own position, or to the objective itself when the
        // mind entity is absent.
        Vec3 fallback = sourceMindEntity != null ? sourceMindEntity.position() : objectivePos;
        if (level == null || sourceMind == null || objectivePos == null || fallback == null) {
            return fallback;
        }
        String dimension = level.dimension().location().toString();
        Vec3 best = fallback;
        double bestDistance = fallback.distanceToSqr(objectivePos);
        // Nodes are read from the overworld's data whatever level is passed, then filtered to this
        // level's dimension.
        for (TerritoryNodeRecord node : MultiMindWorldData.get(level.getServer().overworld()).getTerritoryNodes()) {
            if (node == null || !node.active() || !sourceMind.equals(node.ownerMindId())
                    || !dimension.equals(node.dimension())) {
                continue;
            }
            BlockPos pos = BlockPos.of(node.packedPosition());
            Vec3 candidate = Vec3.atBottomCenterOf(pos);
            double distance = candidate.distanceToSqr(objectivePos);
            // A node wins only if strictly nearer and its chunk is loaded. For example, with the
            // mind 100 blocks from the objective, a node 40 away replaces it; ties keep the
            // earlier candidate.
            if (distance < bestDistance && level.hasChunkAt(pos)) {
                best = candidate;
                bestDistance = distance;
            }
        }
        return best;
    }

    public static void apply(Mob unit, Objective objective) {
        if (unit == null || objective == null) {
            return;
        }
        // An explicit position wins over the target's current position; with neither, nothing is
        // stored.
        Vec3 position = objective.position() != null ? objective.position()
                : objective.target() != null ? objective.target().position() : null;
        if (position == null) {
            return;
        }
        CompoundTag data = unit.getPersistentData();
        if (objective.target() != null) {
            data.putUUID(TARGET_KEY, objective.target().getUUID());
        } else {
            // Removing the old UUID stops storedTarget from reviving a target left over from an
            // earlier objective when only a point is given.
            data.remove(TARGET_KEY);
        }
        data.putDouble(X_KEY, position.x);
        data.putDouble(Y_KEY, position.y);
        data.putDouble(Z_KEY, position.z);
        LivingEntity target = objective.target();
        // The target is stored even when the unit may not attack it yet, but it is only set as the
        // attack target when mayTarget allows.
        if (target != null && target.isAlive() && mayTarget(unit, target)) {
            unit.setTarget(target);
        }
        if (unit.level() instanceof ServerLevel level) {
            // For a core target, the unit walks to the approach point, which stops short unless
            // the attack is authorised.
            walk(unit, approachPoint(unit, target, position), level);
        }
    }

    /**
     * Requires the registered entity type spore:proto in a server level. The final decision goes
     * to MindCoreSporeDamageRules, and the hive's tracked-proto check is only asked when the
     * entity carries a mind id.
     */
    public static boolean isCore(Entity entity) {
        if (entity == null || !(entity.level() instanceof ServerLevel level)) {
            return false;
        }
        ResourceLocation type = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        boolean proto = type != null && "spore:proto".equals(type.toString());
        if (!proto) {
            return false;
        }
        UUID mindId = MindIdentityManager.peekMindId(entity);
        HiveWorldData hive = HiveWorldData.get(level.getServer().overworld());
        return MindCoreSporeDamageRules.isActualProtoCore(true, mindId,
                MindAffiliationManager.getAffiliatedMindId(entity),
                mindId != null && hive.isTrackedProto(mindId, entity));
    }

    /** Anything but a core may be targeted; a core only by a raid member, a player's core order or a siege plan. */
    public static boolean mayTarget(Mob attacker, LivingEntity target) {
        if (attacker == null || target == null || !target.isAlive()) {
            return false;
        }
        if (!isCore(target)) {
            return true;
        }
        // Cores in another level, or attacked by a unit being sent home, are refused before any
        // mind lookup.
        if (!(attacker.level() instanceof ServerLevel level) || target.level() != level
                || WarRepatriationRuntime.isReturning(attacker)) {
            return false;
        }
        UUID attackerMind = MindAffiliationManager.getAffiliatedMindId(attacker);
        UUID defenderMind = MindIdentityManager.peekMindId(target);
        if (attackerMind == null || defenderMind == null || attackerMind.equals(defenderMind)) {
            return false;
        }
        // The checks run in order: raid membership first, then a player's core order, then the
        // strategy plan's assault rule.
        if (WarCoreRaidService.mayAttack(attacker, target)) {
            return true;
        }
        MultiMindWorldData state = MultiMindWorldData.get(level.getServer().overworld());
        return playerPrioritizesCore(level, attackerMind, defenderMind)
                || mayAssaultCore(level, state, attackerMind, defenderMind);
    }

    /**
     * All inputs come from overworld data and overworld game time: the player's order for this
     * campaign, the target's core node in this level's dimension, whether the pair is in conflict,
     * and whether the pair is protected.
     */
    public static boolean playerPrioritizesCore(ServerLevel level, UUID attackerMind, UUID targetMind) {
        if (level == null || attackerMind == null || targetMind == null || attackerMind.equals(targetMind)) {
            return false;
        }
        MinecraftServer server = level.getServer();
        MultiMindWorldData state = MultiMindWorldData.get(server.overworld());
        HiveWorldData hive = HiveWorldData.get(server.overworld());
        long now = server.overworld().getGameTime();
        UUID campaignId = WarStrategyFactRules.campaignIdFor(attackerMind, targetMind);
        return WarCoreAssaultRules.playerPrioritizesCore(
                state.getWarPlayerOrder(campaignId, attackerMind, now),
                attackerMind, targetMind,
                WarTerritoryService.coreNodeId(targetMind, level.dimension().location().toString()),
                now,
                WarCoreRaidService.conflict(state, attackerMind, targetMind),
                WarCoreRaidService.protectedPair(hive, state, attackerMind, targetMind, now));
    }

    /** True while the unit is busy with an authorized core pursuit, so target acquisition is skipped. */
    public static boolean refreshCorePursuit(Mob unit) {
        // Returns false when the unit is not chasing a core, so the caller's normal target search
        // runs.
        if (unit == null || !(unit.level() instanceof ServerLevel level)) {
            return false;
        }
        LivingEntity current = unit.getTarget();
        LivingEntity core;
        if (current != null && current.isAlive()) {
            // A living non-core target ends the check here; the stored objective is only consulted
            // when the current target is gone.
            core = isCore(current) ? current : null;
        } else {
            core = storedTarget(unit, level) instanceof LivingEntity stored && isCore(stored) ? stored : null;
        }
        if (core == null) {
            return false;
        }
        boolean authorized = mayTarget(unit, core);
        if (!WarObjectiveNavigationRules.mayPursueCore(unit.isAlive() && core.isAlive(), true, authorized,
                assignedToDetachment(unit), WarRepatriationRuntime.isReturning(unit), hasPersonalJob(unit))) {
            return false;
        }
        if (unit.getTarget() != core) {
            unit.setTarget(core);
        }
        // Navigation is only reissued when the previous path has finished and the core is more
        // than 3 blocks away, so an ongoing path is not restarted each call.
        if (unit.getNavigation().isDone() && unit.distanceToSqr(core) > ARRIVAL_DISTANCE * ARRIVAL_DISTANCE) {
            unit.getNavigation().moveTo(core, SPEED);
        }
        return true;
    }

    /** With nothing to fight: follow the stored objective, else walk to the nearest enemy front node. */
    public static void advanceToFront(Mob unit) {
        // Detachment members, units being sent home and units with a helper tag are left alone.
        if (unit == null || !unit.isAlive() || !(unit.level() instanceof ServerLevel level)
                || !WarObjectiveNavigationRules.mayDriveUnassigned(assignedToDetachment(unit),
                WarRepatriationRuntime.isReturning(unit), hasPersonalJob(unit))) {
            return;
        }
        Vec3 stored = storedPosition(unit);
        if (stored != null) {
            Entity target = storedTarget(unit, level);
            if (target instanceof LivingEntity living && living.isAlive() && mayTarget(unit, living)) {
                unit.setTarget(living);
                return;
            }
            // A stored target that may not be attacked, or is no longer loaded, still leaves the
            // stored position as the walk goal.
            if (unit.position().distanceTo(stored) > ARRIVAL_DISTANCE) {
                walk(unit, approachPoint(unit, target instanceof LivingEntity living ? living : null, stored), level);
                return;
            }
            // Arrival clears the objective and falls through, so in the same call the unit picks a
            // front node.
            clearObjective(unit);
        }
        UUID mind = MindAffiliationManager.getAffiliatedMindId(unit);
        if (mind == null) {
            return;
        }
        MultiMindWorldData state = MultiMindWorldData.get(level.getServer().overworld());
        long now = level.getServer().overworld().getGameTime();
        // Computed once per call, because every front is checked against the same plan switch,
        // time and lifetime.
        boolean warAi = HiveConfig.ENABLE_WAR_AI_STRATEGY.get();
        long lifetime = planLifetimeTicks();
        String dimension = level.dimension().location().toString();
        Vec3 best = null;
        double bestDistance = Double.MAX_VALUE;
        for (WarFrontRecord front : state.getWarFronts()) {
            UUID enemy;
            UUID enemyNode;
            if (mind.equals(front.firstMindId())) {
                enemy = front.secondMindId();
                enemyNode = front.secondNodeId();
            } else if (mind.equals(front.secondMindId())) {
                enemy = front.firstMindId();
                enemyNode = front.firstNodeId();
            } else {
                continue;
            }
            // Only fronts where this mind is a side and the pair is in conflict count, and
            // WarObjectiveNavigationRules must allow the approach under the side's current plan.
            if (!WarCoreRaidService.conflict(state, mind, enemy)) {
                continue;
            }
            WarStrategyPlan plan = state.getWarStrategyPlan(WarStrategyFactRules.campaignIdFor(mind, enemy), mind);
            if (!WarObjectiveNavigationRules.mayApproachFront(warAi, mind, enemy, plan, enemyNode, now, lifetime)) {
                continue;
            }
            TerritoryNodeRecord node = node(state, enemyNode);
            if (node == null || !dimension.equals(node.dimension())) {
                continue;
            }
            // Nearness is measured to the adjusted goal, so a halfway point short of a protected
            // core is what gets compared.
            Vec3 goal = nodeGoal(unit, state, mind, node, level);
            double distance = goal.distanceToSqr(unit.position());
            if (distance < bestDistance) {
                best = goal;
                bestDistance = distance;
            }
        }
        // With no front found, best is null and walk does nothing.
        walk(unit, best, level);
    }

    /** Where a detachment unit heads for its node; an enemy core it may not assault is only approached halfway. */
    public static Vec3 detachmentGoal(Mob unit, MultiMindWorldData state, WarDetachmentRecord detachment,
                                      TerritoryNodeRecord node) {
        // Returns null when the node lies in another dimension than the unit.
        if (unit == null || state == null || detachment == null || node == null
                || !(unit.level() instanceof ServerLevel level)
                || !level.dimension().location().toString().equals(node.dimension())) {
            return null;
        }
        return nodeGoal(unit, state, detachment.sourceMindId(), node, level);
    }

    /**
     * Each call recomputes the leg from the unit's current position. It does not steer a unit that
     * is already engaged, and it stops navigation once the unit is within 3 blocks of the goal.
     */
    public static void walk(Mob unit, Vec3 goal, ServerLevel level) {
        if (unit == null || goal == null || level == null || !unit.isAlive() || unit.level() != level) {
            return;
        }
        LivingEntity target = unit.getTarget();
        if (target != null && target.isAlive() && unit.distanceToSqr(target) <= ENGAGED_DISTANCE * ENGAGED_DISTANCE) {
            return;
        }
        Vec3 from = unit.position();
        double distance = from.distanceTo(goal);
        if (distance <= ARRIVAL_DISTANCE) {
            unit.getNavigation().stop();
            return;
        }
        // Long walks go by waypoints so path finding stays within its range.
        Vec3 step = distance > WAYPOINT_DISTANCE
                ? from.add(goal.subtract(from).normalize().scale(WAYPOINT_DISTANCE)) : goal;
        // A leg ending in an unloaded chunk is not issued; the unit waits until a later call.
        if (!level.hasChunkAt(BlockPos.containing(step))) {
            return;
        }
        // On a long walk the order is reissued every call so the waypoint advances; a short walk
        // is only reissued once the current path is done.
        if (unit.getNavigation().isDone() || distance > WAYPOINT_DISTANCE) {
            unit.getNavigation().moveTo(step.x, step.y, step.z, SPEED);
        }
    }

    private static Vec3 nodeGoal(Mob unit, MultiMindWorldData state, UUID mind, TerritoryNodeRecord node,
                                 ServerLevel level) {
        Vec3 goal = Vec3.atBottomCenterOf(BlockPos.of(node.packedPosition()));
        UUID owner = node.ownerMindId();
        // Only an enemy-owned core node is adjusted; other nodes use the block's bottom centre.
        if (node.kind() != TerritoryNodeKind.CORE || owner == null || owner.equals(mind)) {
            return goal;
        }
        boolean allowed = mayAssaultCore(level, state, mind, owner) || playerPrioritizesCore(level, mind, owner);
        double[] point = WarCoreAssaultRules.approach(unit.getX(), unit.getZ(), goal.x, goal.z, true, allowed);
        return new Vec3(point[0], goal.y, point[1]);
    }

    private static Vec3 approachPoint(Mob unit, LivingEntity target, Vec3 position) {
        // Non-core targets are approached at the given position; for a core, mayTarget decides
        // whether approach may reach it.
        if (target == null || !isCore(target)) {
            return position;
        }
        double[] point = WarCoreAssaultRules.approach(unit.getX(), unit.getZ(), position.x, position.z, true,
                mayTarget(unit, target));
        return new Vec3(point[0], position.y, point[1]);
    }

    /**
     * Without a stored campaign for the pair, no core assault is allowed. Otherwise
     * WarCoreAssaultRules decides from the plan, the campaign start, the plan lifetime, the cycle
     * and half the cycle (at least 1).
     */
    private static boolean mayAssaultCore(ServerLevel level, MultiMindWorldData state, UUID attacker, UUID defender) {
        WarCampaignRecord campaign = state.getWarCampaign(attacker, defender);
        if (campaign == null) {
            return false;
        }
        MinecraftServer server = level.getServer();
        HiveWorldData hive = HiveWorldData.get(server.overworld());
        long now = server.overworld().getGameTime();
        long cycle = plannerCycleTicks();
        return WarCoreAssaultRules.mayAssaultCore(attacker, defender,
                state.getWarStrategyPlan(WarStrategyFactRules.campaignIdFor(attacker, defender), attacker),
                campaign.startTick(), now, planLifetimeTicks(), cycle, Math.max(1L, cycle / 2L),
                WarCoreRaidService.conflict(state, attacker, defender),
                WarCoreRaidService.protectedPair(hive, state, attacker, defender, now),
                HiveConfig.ENABLE_WAR_AI_STRATEGY.get());
    }

    private static long plannerCycleTicks() {
        // An interval of 30 seconds gives 600 ticks; zero or a negative interval is raised to 1
        // second, giving 20 ticks.
        return Math.max(1L, WarTheaterConfig.snapshot().strategyDecisionIntervalSeconds()) * TICKS_PER_SECOND;
    }

    /** A plan stays fresh for two decision cycles, so one missed answer does not stall the army. */
    private static long planLifetimeTicks() {
        // Example: a 600-tick cycle gives a 1200-tick lifetime.
        return plannerCycleTicks() * 2L;
    }

    private static boolean assignedToDetachment(Mob unit) {
        // Membership is read from the detachment UUID key, not from any detachment list.
        return unit.getPersistentData().hasUUID(WarDetachmentEntityTags.DETACHMENT_KEY);
    }

    private static boolean hasPersonalJob(Mob unit) {
        return unit.getTags().contains("spore_helper") || unit.getTags().contains("spore_peaceful_helper");
    }

    private static Entity storedTarget(Mob unit, ServerLevel level) {
        CompoundTag data = unit.getPersistentData();
        // The lookup only finds an entity loaded in this level, so a target elsewhere reads as
        // null.
        return data.hasUUID(TARGET_KEY) ? level.getEntity(data.getUUID(TARGET_KEY)) : null;
    }

    private static Vec3 storedPosition(Mob unit) {
        CompoundTag data = unit.getPersistentData();
        // The X and Z keys mark a stored position; the Y key is not checked.
        return data.contains(X_KEY) && data.contains(Z_KEY)
                ? new Vec3(data.getDouble(X_KEY), data.getDouble(Y_KEY), data.getDouble(Z_KEY)) : null;
    }

    private static void clearObjective(Mob unit) {
        CompoundTag data = unit.getPersistentData();
        data.remove(TARGET_KEY);
        data.remove(X_KEY);
        data.remove(Y_KEY);
        data.remove(Z_KEY);
    }

    private static TerritoryNodeRecord node(MultiMindWorldData state, UUID nodeId) {
        if (nodeId == null) {
            return null;
        }
        // Linear scan over all nodes; the first id match wins.
        for (TerritoryNodeRecord node : state.getTerritoryNodes()) {
            if (nodeId.equals(node.nodeId())) {
                return node;
            }
        }
        return null;
    }
}
