/*
 * Every Spore Organoid gets the WarCoreRaidScoutAnimation methods, which work by reading and
 * writing its synced EMERGE and BORROW integers. Entrance sets EMERGE to 1. Departure sets BORROW
 * to 1 only while it is still 0, so a nonzero BORROW value is left as it is. Emerging reports
 * whether EMERGE is above 0. These values go through SynchedEntityData, which syncs them to
 * clients.
 */
package com.sx.sporeaimod.mixin;

import com.sx.sporeaimod.WarCoreRaidScoutAnimation;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;

/** Native entrance and departure animations for war-core raid scouts. */
@Pseudo
@Mixin(targets = "com.Harbinger.Spore.Sentities.BaseEntities.Organoid", remap = false)
public abstract class SporeRaidOrganoidAnimationMixin implements WarCoreRaidScoutAnimation {

    /**
     * These are static accessors declared by Organoid itself. The interface methods only read and
     * write entity data through them.
     */
    @Shadow @Final public static EntityDataAccessor<Integer> EMERGE;
    @Shadow @Final public static EntityDataAccessor<Integer> BORROW;

    @Override
    public void spore_ai$beginEntrance() {
        ((Entity) (Object) this).getEntityData().set(EMERGE, 1);
    }

    @Override
    public void spore_ai$beginDeparture() {
        SynchedEntityData data = ((Entity) (Object) this).getEntityData();
        if (data.get(BORROW) == 0) data.set(BORROW, 1);
    }

    @Override
    public boolean spore_ai$emerging() {
        return ((Entity) (Object) this).getEntityData().get(EMERGE) > 0;
    }
}
