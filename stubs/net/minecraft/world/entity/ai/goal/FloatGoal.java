// Stand-in for Minecraft 1.21.1: net.minecraft.world.entity.ai.goal.FloatGoal, keeps a mob swimming at the surface.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

import net.minecraft.world.entity.Mob;

public class FloatGoal extends Goal {
    private final Mob mob;

    public FloatGoal(Mob mob) {
        this.mob = mob;
        setFlags(EnumSet.of(Goal.Flag.JUMP));
    }

    @Override
    public boolean canUse() {
        return mob.isInWater();
    }

    @Override
    public void tick() {
        mob.setDeltaMovement(mob.getDeltaMovement().add(0.0D, 0.04D, 0.0D));
    }
}
