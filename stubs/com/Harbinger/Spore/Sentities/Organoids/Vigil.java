// Stand-in for the Spore mod: com.Harbinger.Spore.Sentities.Organoids.Vigil, the watcher organoid (spore:vigil) that emerges, watches a while and burrows away.
package com.Harbinger.Spore.Sentities.Organoids;

import com.Harbinger.Spore.Sentities.BaseEntities.Organoid;
import dev.sporeai.host.SporeEntities;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Vigil extends Organoid {
    private static final int WATCH_TICKS = 6000;
    private static final int BURROW_TICKS = 40;

    public Vigil(EntityType<? extends SporeEntities.SporeMob> type, Level level) {
        super(type, level);
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide) return;
        if (tickCount >= WATCH_TICKS) TimeToLeave();
        tickBurrowing();
    }

    /** Its watch is over: it starts burrowing. */
    public void TimeToLeave() {
        if (entityData.get(BORROW) == 0) entityData.set(BORROW, 1);
    }

    /** A burrowing watcher sinks for a while, then is gone. */
    public void tickBurrowing() {
        int borrow = entityData.get(BORROW);
        if (borrow <= 0) return;
        if (borrow >= BURROW_TICKS) discard();
        else entityData.set(BORROW, borrow + 1);
    }
}
