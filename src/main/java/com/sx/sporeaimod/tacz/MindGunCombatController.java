/*
 * Runs a humanoid mind entity's gun combat on the server, once per tick. It checks that the entity
 * is ready, that the target is alive, within range and in sight, then turns the entity toward a
 * lead-predicted point and aims, reloads, bolts or fires through TaczCompat. Two tick counters
 * pace shots and reload requests. Each failed check, and stop, releases the aim.
 */
package com.sx.sporeaimod.tacz;

import com.sx.sporeaimod.HumanoidMindEntity;
import com.tacz.guns.api.entity.ShootResult;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public final class MindGunCombatController {
    private final HumanoidMindEntity entity;
    /**
     * Set to 1 after a successful shot. tick decrements it before checking, so firing can resume
     * on the very next tick.
     */
    private int localShotCooldown = 0;
    /**
     * requestReload sets this to 10, so after a request at tick N the next one is accepted no
     * earlier than tick N+10.
     */
    private int reloadRequestCooldown = 0;

    public MindGunCombatController(final HumanoidMindEntity entity) {
        this.entity = entity;
    }

    public void tick(final LivingEntity target) {
        if (this.entity.level().isClientSide()) {
            return;
        }
        if (this.localShotCooldown > 0) {
            this.localShotCooldown--;
        }
        if (this.reloadRequestCooldown > 0) {
            this.reloadRequestCooldown--;
        }

        if (!TaczCompat.isCombatReady(this.entity) || target == null || !target.isAlive()) {
            this.stopAiming();
            return;
        }
        final double distanceSqr = this.entity.distanceToSqr(target);
        // Compared in squared form to skip a square root; beyond 64 blocks the entity drops its
        // aim.
        if (distanceSqr > 64.0 * 64.0) {
            this.stopAiming();
            return;
        }

        if (!this.entity.hasLineOfSight(target)) {
            this.stopAiming();
            return;
        }

        this.aimAtTarget(target);
        TaczCompat.aim(this.entity, true);

        if (TaczCompat.isReloading(this.entity)) {
            return;
        }
        // An empty magazine turns this tick into a reload request; the aim stays held.
        if (TaczCompat.getAmmo(this.entity.getMainHandItem()) <= 0) {
            this.requestReload();
            return;
        }
        if (this.localShotCooldown > 0) {
            return;
        }
        this.fireAtTarget(target);
    }

    public void stop() {
        if (!this.entity.level().isClientSide()) {
            this.stopAiming();
        }
    }

    private void fireAtTarget(final LivingEntity target) {
        final float[] rotation = this.calculateAimRotation(target);
        final ShootResult result = TaczCompat.shoot(this.entity, rotation[0], rotation[1]);
        // Results not listed here leave the cooldown at zero, so the shot is tried again next
        // tick.
        switch (result) {
            case SUCCESS -> this.localShotCooldown = 1;
            case NO_AMMO -> this.requestReload();
            case NEED_BOLT -> TaczCompat.bolt(this.entity);
        }
    }

    private void requestReload() {
        if (this.reloadRequestCooldown > 0 || TaczCompat.isReloading(this.entity)) {
            return;
        }
        TaczCompat.reload(this.entity);
        this.reloadRequestCooldown = 10;
    }

    private void aimAtTarget(final LivingEntity target) {
        final float[] rotation = this.calculateAimRotation(target);
        this.entity.getLookControl().setLookAt(target, 30.0F, 30.0F);
        // The rotations are set directly as well as through the look control, so a shot fired
        // later in this same tick uses them.
        this.entity.setYRot(rotation[1]);
        this.entity.setXRot(rotation[0]);
        this.entity.setYHeadRot(rotation[1]);
        this.entity.yBodyRot = rotation[1];
    }

    private float[] calculateAimRotation(final LivingEntity target) {
        final Vec3 from = this.entity.getEyePosition();
        final double distance = Math.sqrt(this.entity.distanceToSqr(target));
        // The lead time grows with distance: 20 blocks gives 1.6 ticks of target motion, and it
        // caps at 8 ticks from 100 blocks on.
        final double predictionTicks = Math.min(8.0, Math.max(0.0, distance * 0.08));
        final Vec3 predicted = target.getEyePosition().add(target.getDeltaMovement().scale(predictionTicks));
        final Vec3 direction = predicted.subtract(from);
        final double horizontal = Math.sqrt(direction.x * direction.x + direction.z * direction.z);
        // Minecraft yaw 0 faces +Z, while atan2 measures from +X, hence the -90 offset; pitch is
        // negated because positive pitch looks down.
        final float yaw = (float) (Math.atan2(direction.z, direction.x) * (180.0D / Math.PI)) - 90.0F;
        final float pitch = (float) (-(Math.atan2(direction.y, horizontal) * (180.0D / Math.PI)));
        return new float[]{pitch, yaw};
    }

    private void stopAiming() {
        // Aim is released only while a gun is held.
        if (TaczCompat.isHoldingGun(this.entity)) {
            TaczCompat.aim(this.entity, false);
        }
    }
}
