/*
 * Every 40 server ticks, while the conflict system is enabled, walks every loaded entity in every
 * level and steers spore mobs that belong to a mind onto units of rival minds. For each attacker,
 * a pursuit claimed by the war objective runtime wins first. A core target that may no longer be
 * attacked is then dropped. WarTargetPriorityRules decides whether to search at all. The search
 * picks one candidate from a box around the attacker, using MindConflictRules, border defense and
 * the core-assault preferences. If nothing is found and the mob has no target, it is sent toward
 * the front instead.
 */
package com.sx.sporeaimod;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "spore_ai")
public final class MindConflictUnitEngagementBridge {
    /**
     * This distance is added on every side of the bounding box, so the search area is a box, and
     * corner candidates can be farther than 32 blocks.
     */
    private static final double ACQUIRE_RADIUS = 32.0D;

    private MindConflictUnitEngagementBridge() {
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();

        // Runs once every 40 ticks, about two seconds at 20 ticks per second, because each pass
        // goes over every entity in every level.
        if (server == null || server.getTickCount() % 40 != 0) {
            return;
        }

        // Read on every pass, so config changes take effect on the next run.
        MindConflictTuning tuning = MindConflictTuning.fromConfig();
        if (!tuning.enabled()) {
            return;
        }

        for (ServerLevel level : server.getAllLevels()) {
            for (Entity entity : level.getAllEntities()) {
                // Skips dead mobs, non-spore mobs, peaceful helpers and mobs that are being
                // repatriated. None of these are ever retargeted here.
                if (!(entity instanceof Mob attacker) || !attacker.isAlive() || !HiveBrain.isSporeEntity(attacker) || attacker.getTags().contains("spore_peaceful_helper") || WarRepatriationRuntime.isReturning(attacker)) {
                    continue;
                }

                UUID attackerMind = MindAffiliationManager.getAffiliatedMindId(attacker);
                if (attackerMind == null) {
                    continue;
                }

                // When the war runtime reports an active core pursuit, it keeps control of this
                // attacker's target for this pass.
                if (WarCombatObjectiveRuntime.refreshCorePursuit(attacker)) {
                    continue;
                }

                LivingEntity current = attacker.getTarget();
                boolean currentAlive = current != null && current.isAlive();
                UUID currentMind = currentAlive
                        ? MindAffiliationManager.getAffiliatedMindId(current)
                        : null;
                // The current target counts as a rival only if it belongs to a different mind and
                // the rules allow the attack without the border-defense exception, which is passed
                // as false.
                boolean currentRival = currentMind != null
                        && !attackerMind.equals(currentMind)
                        && MindConflictRules.canAttack(
                        attackerMind,
                        currentMind,
                        MindConflictManager.relationState(level, attackerMind, currentMind),
                        false
                );
                boolean currentCore = currentAlive
                        && WarCombatObjectiveRuntime.isCore(attacker.getTarget());

                // A core that the attacker may no longer target is cleared and navigation is
                // stopped. currentCore stays true, so the search below still runs for this mob.
                if (currentCore
                        && !WarCombatObjectiveRuntime.mayTarget(attacker, attacker.getTarget())) {
                    attacker.setTarget(null);
                    attacker.getNavigation().stop();
                }

                boolean helper = attacker.getTags().contains("spore_helper");
                // A live target the priority rules do not ask to replace is kept. A core target,
                // even one just cleared, always leads to a search.
                if (!currentCore && !WarTargetPriorityRules.shouldAcquire(helper, currentAlive, currentRival)) {
                    continue;
                }

                AABB area = attacker.getBoundingBox().inflate(ACQUIRE_RADIUS);
                Mob nearestRival = null;
                double bestDistance = Double.MAX_VALUE;
                boolean bestExplicitCore = false;

                for (Mob candidate : level.getEntitiesOfClass(
                        Mob.class,
                        area,
                        mob -> mob.isAlive() && (HiveBrain.isSporeEntity(mob) || mob instanceof HumanoidMindEntity)
                )) {
                    if (candidate == attacker
                            || (!HiveBrain.isSporeEntity(candidate) && !(candidate instanceof HumanoidMindEntity))
                            || candidate.getTags().contains("spore_peaceful_helper")) {
                        continue;
                    }

                    UUID targetMind = MindAffiliationManager.getAffiliatedMindId(candidate);
                    if (targetMind == null || attackerMind.equals(targetMind)) {
                        continue;
                    }

                    MindRelationState state = MindConflictManager.relationState(
                            level,
                            attackerMind,
                            targetMind
                    );
                    // The border-defense exception applies only in the HOSTILE state, with the
                    // setting on, and with the candidate inside the attacker mind's core radius.
                    boolean borderDefense = state == MindRelationState.HOSTILE
                            && tuning.hostileBorderDefense()
                            && MindTerritoryTracker.isInsideCoreDefense(
                            level,
                            attackerMind,
                            candidate,
                            tuning.coreRadius()
                    );
                    if (!MindConflictRules.canAttack(attackerMind, targetMind, state, borderDefense)) {
                        continue;
                    }

                    boolean core = WarCombatObjectiveRuntime.isCore(candidate);
                    boolean coreAllowed = WarCombatObjectiveRuntime.mayTarget(
                            attacker, candidate);
                    // Cores the war runtime forbids to this attacker are never chosen.
                    if (core && !coreAllowed) {
                        continue;
                    }

                    // Marks a core that the player has told this mind to prioritize against the
                    // target mind.
                    boolean explicitCore = core
                            && WarCombatObjectiveRuntime.playerPrioritizesCore(
                            level, attackerMind, targetMind);

                    double distance = attacker.distanceToSqr(candidate);
                    // Skips the candidate when a best already exists, unless one of two things
                    // holds. Either the candidate is an explicit core and the best is not, or
                    // neither is explicit and preferCandidate favors the candidate. So the first
                    // explicit core found is kept even if a later one is closer.
                    if (nearestRival != null
                            && (!explicitCore || bestExplicitCore)
                            && (bestExplicitCore
                            || !WarCoreAssaultRules.preferCandidate(
                            core,
                            WarCombatObjectiveRuntime.isCore(nearestRival),
                            coreAllowed,
                            distance,
                            bestDistance
                    ))) {
                        continue;
                    }

                    bestDistance = distance;
                    nearestRival = candidate;
                    bestExplicitCore = explicitCore;
                }

                // With no rival found, an existing live target is kept. Only a mob left with no
                // target is sent to the front.
                if (nearestRival != null) {
                    attacker.setTarget(nearestRival);
                } else if (attacker.getTarget() == null) {
                    WarCombatObjectiveRuntime.advanceToFront(attacker);
                }
            }
        }
    }
}
