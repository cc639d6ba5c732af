/*
 * Thin static wrappers around the TaCZ gun API. Stack checks go through IGun. Entity actions and
 * synced state go through IGunOperator.fromLivingEntity, which is looked up again on each call.
 */
package com.sx.sporeaimod.tacz;

import com.sx.sporeaimod.HumanoidMindEntity;
import com.tacz.guns.api.entity.IGunOperator;
import com.tacz.guns.api.entity.ReloadState;
import com.tacz.guns.api.entity.ShootResult;
import com.tacz.guns.api.item.IGun;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

public final class TaczCompat {
    private TaczCompat() {}

    /**
     * The empty check short-circuits before the API lookup.
     */
    public static boolean isGun(final ItemStack stack) {
        return !stack.isEmpty() && IGun.getIGunOrNull(stack) != null;
    }

    public static boolean isHoldingGun(final LivingEntity entity) {
        return isGun(entity.getMainHandItem());
    }

    /**
     * Returns null for non-gun stacks, so callers must check the result.
     */
    public static IGun getGun(final ItemStack stack) {
        return IGun.getIGunOrNull(stack);
    }

    public static IGunOperator operator(final LivingEntity entity) {
        return IGunOperator.fromLivingEntity(entity);
    }

    /**
     * A non-gun stack reports 0 rounds, so it reads as empty.
     */
    public static int getAmmo(final ItemStack stack) {
        final IGun gun = getGun(stack);
        return gun == null ? 0 : gun.getCurrentAmmoCount(stack);
    }

    public static boolean isReloading(final LivingEntity entity) {
        final ReloadState state = operator(entity).getSynReloadState();
        // A missing reload state counts as not reloading.
        return state != null && state.getStateType() != ReloadState.StateType.NOT_RELOADING;
    }

    public static boolean isAiming(final LivingEntity entity) {
        return operator(entity).getSynIsAiming();
    }

    public static float getAimingProgress(final LivingEntity entity) {
        return operator(entity).getSynAimingProgress();
    }

    public static ShootResult shoot(final LivingEntity entity, final float pitch, final float yaw) {
        // Pitch and yaw are captured once, so the suppliers return the same angles whenever the
        // operator reads them.
        return operator(entity).shoot(() -> pitch, () -> yaw);
    }

    public static void reload(final LivingEntity entity) {
        operator(entity).reload();
    }

    public static void aim(final LivingEntity entity, final boolean aiming) {
        operator(entity).aim(aiming);
    }

    public static void bolt(final LivingEntity entity) {
        operator(entity).bolt();
    }

    /**
     * Requires the entity to be alive, attackable and holding a gun in the main hand.
     */
    public static boolean isCombatReady(final HumanoidMindEntity entity) {
        return entity.isAlive() && entity.isAttackable() && isHoldingGun(entity);
    }
}
