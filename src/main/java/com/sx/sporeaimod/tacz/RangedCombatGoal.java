/*
 * Runs gun combat for a mind against its target while the mind is combat-ready. Each tick the
 * controller handles the weapon and this goal handles pathing. The goal starts only within
 * attackRange but keeps running out to attackRange plus 8, and on exit it stops both the
 * controller and navigation. It claims movement and looking so other goals with those flags cannot
 * run alongside it.
 */
package com.sx.sporeaimod.tacz;

import com.sx.sporeaimod.HumanoidMindEntity;

import java.util.EnumSet;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;

public class RangedCombatGoal extends Goal {

    private final HumanoidMindEntity entity;
    private final double speedModifier;
    private final double attackRange;
    private final MindGunCombatControllerV2 controller;
    private int pathRecalculationCooldown;

    public RangedCombatGoal(final HumanoidMindEntity entity, final double speedModifier, final double attackRange) {
        this.entity = entity;
        this.speedModifier = speedModifier;
        this.attackRange = attackRange;
        this.controller = new MindGunCombatControllerV2(entity);
        this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        final LivingEntity target = this.entity.getTarget();
        return target != null
                && target.isAlive()
                && TaczCompatV2.isCombatReady(this.entity)
                && this.entity.distanceToSqr(target) <= this.attackRange * this.attackRange;
    }

    @Override
    public boolean canContinueToUse() {
        final LivingEntity target = this.entity.getTarget();
        return target != null
                && target.isAlive()
                && TaczCompatV2.isCombatReady(this.entity)
                && this.entity.distanceToSqr(target) <= (this.attackRange + 8.0D) * (this.attackRange + 8.0D);
    }

    @Override
    public void start() {
        // A zero cooldown means the first tick that needs to move paths toward the target at once.
        this.pathRecalculationCooldown = 0;
    }

    @Override
    public void stop() {
        this.controller.stop();
        this.entity.getNavigation().stop();
    }

    @Override
    public void tick() {
        final LivingEntity target = this.entity.getTarget();
        if (target == null) {
            return;
        }

        this.controller.tick(target);

        final double distanceSqr = this.entity.distanceToSqr(target);
        // Moves only where the controller closes in too, and stands while it reloads, so neither undoes the other.
        final double preferredDistance = Math.min(MindGunEngagementRules.MAX_HOLD_DISTANCE, this.attackRange * 0.55D);
        if (distanceSqr > preferredDistance * preferredDistance || !this.entity.getSensing().hasLineOfSight(target)) {
            // The cooldown only counts down while not reloading. After that the goal repaths every
            // 10 ticks rather than every tick.
            if (!TaczCompatV2.isReloading(this.entity) && --this.pathRecalculationCooldown <= 0) {
                this.pathRecalculationCooldown = 10;
                this.entity.getNavigation().moveTo(target, this.speedModifier);
            }
        } else if (!TaczCompatV2.isReloading(this.entity)) {
            this.entity.getNavigation().stop();
        }
    }
}
