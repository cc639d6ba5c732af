// Stand-in for the Spore mod: com.Harbinger.Spore.Sentities.BaseEntities.Organoid, a rooted organoid that emerges from and burrows into the ground.
package com.Harbinger.Spore.Sentities.BaseEntities;

import dev.sporeai.host.SporeEntities;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Organoid extends SporeEntities.SporeMob {
    /** Ticks into the emerging animation (0: not emerging). */
    public static final EntityDataAccessor<Integer> EMERGE = SynchedEntityData.defineId(Organoid.class, EntityDataSerializers.INT);
    /** Ticks into the burrowing animation (0: not burrowing). */
    public static final EntityDataAccessor<Integer> BORROW = SynchedEntityData.defineId(Organoid.class, EntityDataSerializers.INT);
    private static final int EMERGE_TICKS = 20;

    public Organoid(EntityType<? extends SporeEntities.SporeMob> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(EMERGE, 0);
        builder.define(BORROW, 0);
    }

    @Override
    public void tick() {
        super.tick();
        int emerge = entityData.get(EMERGE);
        if (emerge > 0) entityData.set(EMERGE, emerge < EMERGE_TICKS ? emerge + 1 : 0);
    }
}
