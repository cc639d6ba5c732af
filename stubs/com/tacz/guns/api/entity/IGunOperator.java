// Stand-in for TaCZ: com.tacz.guns.api.entity.IGunOperator, the gun-handling view of a living entity.
package com.tacz.guns.api.entity;

import java.util.function.Supplier;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

public interface IGunOperator {
    /** TaCZ mixes this interface into LivingEntity; without TaCZ an entity operates no gun. */
    static IGunOperator fromLivingEntity(LivingEntity entity) {
        return entity instanceof IGunOperator operator ? operator : Idle.INSTANCE;
    }

    long getSynDrawCoolDown();

    ReloadState getSynReloadState();

    float getSynAimingProgress();

    boolean getSynIsAiming();

    void draw(Supplier<ItemStack> gunItemSupplier);

    void bolt();

    void reload();

    ShootResult shoot(Supplier<Float> pitch, Supplier<Float> yaw);

    void aim(boolean isAim);

    final class Idle implements IGunOperator {
        private static final Idle INSTANCE = new Idle();

        @Override public long getSynDrawCoolDown() { return 0; }
        @Override public ReloadState getSynReloadState() { return new ReloadState(); }
        @Override public float getSynAimingProgress() { return 0; }
        @Override public boolean getSynIsAiming() { return false; }
        @Override public void draw(Supplier<ItemStack> gunItemSupplier) { }
        @Override public void bolt() { }
        @Override public void reload() { }
        @Override public ShootResult shoot(Supplier<Float> pitch, Supplier<Float> yaw) { return ShootResult.NOT_GUN; }
        @Override public void aim(boolean isAim) { }
    }
}
