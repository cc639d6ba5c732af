// Stand-in for Minecraft 1.21.1: net.minecraft.world.entity.ai.goal.LookAtPlayerGoal, looks at a nearby entity of a kind.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

public class LookAtPlayerGoal extends Goal {
    protected final Mob mob;
    protected final Class<? extends LivingEntity> lookAtType;
    protected final float lookDistance;
    protected LivingEntity lookAt;

    public LookAtPlayerGoal(Mob mob, Class<? extends LivingEntity> lookAtType, float lookDistance) {
        this.mob = mob;
        this.lookAtType = lookAtType;
        this.lookDistance = lookDistance;
        setFlags(EnumSet.of(Goal.Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        // This stub looks at the nearest candidate whenever one exists and keeps looking until it
        // dies or leaves range. Minecraft starts only with a small random chance, prefers the
        // mob's target, and stops after a random time.
        if (mob.level() == null) return false;
        lookAt = null;
        for (LivingEntity candidate : mob.level().getEntitiesOfClass(lookAtType, mob.getBoundingBox().inflate(lookDistance))) {
            if (candidate != mob && (lookAt == null || mob.distanceToSqr(candidate) < mob.distanceToSqr(lookAt))) lookAt = candidate;
        }
        return lookAt != null;
    }

    @Override
    public boolean canContinueToUse() {
        return lookAt != null && lookAt.isAlive() && mob.distanceToSqr(lookAt) <= lookDistance * lookDistance;
    }

    @Override
    public void stop() {
        lookAt = null;
    }

    @Override
    public void tick() {
        if (lookAt != null) mob.getLookControl().setLookAt(lookAt.getX(), lookAt.getEyeY(), lookAt.getZ());
    }
}
