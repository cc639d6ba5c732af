/*
 * Runs one entity's gunfight on each server tick. It equips and draws a gun, waits out reloads and
 * draws, reloads an empty magazine, and sets distance through MindGunEngagementRules. It then
 * turns toward the target's eyes and fires once it faces the target. Every gun action goes through
 * TaczCompatV2. Shot results pass to handleResult, which sets the cooldown that gates the next
 * non-automatic shot. The drawn stack and both cooldowns persist across ticks, and stop resets the
 * cooldowns.
 */
package com.sx.sporeaimod.tacz;

import com.sx.sporeaimod.HumanoidMindEntity;
import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.api.entity.ShootResult;
import com.tacz.guns.api.item.IGun;
import com.tacz.guns.api.item.gun.FireMode;
import com.tacz.guns.resource.index.CommonGunIndex;
import com.tacz.guns.resource.pojo.data.gun.GunData;

import java.util.Optional;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

public final class MindGunCombatControllerV2 {
    private final HumanoidMindEntity entity;
    /**
     * Holds a copy of the last drawn gun. Only the item type is compared, so another stack of the
     * same item skips the draw.
     */
    private ItemStack drawnStack = ItemStack.EMPTY;
    /**
     * Ticks until a semi or burst gun may fire again. Automatic fire ignores it.
     */
    private int triggerCooldown;
    private int movementCooldown;

    public MindGunCombatControllerV2(final HumanoidMindEntity entity) {
        this.entity = entity;
    }

    public void tick(final LivingEntity target) {
        // Eating releases aim and movement. On the client this method does nothing.
        if (this.entity.level().isClientSide() || this.entity.isEating()) {
            if (this.entity.isEating()) {
                this.stop();
            }
            return;
        }
        if (target == null || !target.isAlive()) {
            this.stop();
            return;
        }

        if (!TaczCompatV2.isHoldingGun(this.entity)) {
            if (!TaczCompatV2.equipGunFromInventory(this.entity)) {
                this.stop();
                return;
            }
            this.drawnStack = ItemStack.EMPTY;
            this.triggerCooldown = 0;
            this.movementCooldown = 0;
        }

        final ItemStack gun = this.entity.getMainHandItem();
        if (!TaczCompatV2.isGun(gun)) {
            this.stop();
            return;
        }

        // Returning here spends the whole tick on the draw, so the first shot comes on a later
        // tick.
        if (this.drawnStack.isEmpty() || gun.getItem() != this.drawnStack.getItem()) {
            this.drawnStack = gun.copy();
            TaczCompatV2.draw(this.entity);
            TaczCompatV2.aim(this.entity, false);
            this.triggerCooldown = 0;
            return;
        }

        // While reloading, the entity tracks the target slowly, lowers the gun and stands still.
        if (TaczCompatV2.isReloading(this.entity)) {
            TaczCompatV2.aim(this.entity, false);
            this.entity.getLookControl().setLookAt(target.getX(), target.getEyeY(), target.getZ(), 30.0F, 30.0F);
            this.entity.getNavigation().stop();
            return;
        }
        if (TaczCompatV2.isDrawing(this.entity)) {
            TaczCompatV2.aim(this.entity, false);
            return;
        }

        if (TaczCompatV2.getAmmo(gun) <= 0) {
            TaczCompatV2.aim(this.entity, false);
            TaczCompatV2.reload(this.entity);
            return;
        }

        // The countdown runs only on ticks that reach this point, so ticks spent reloading or
        // drawing do not shorten it.
        if (this.triggerCooldown > 0) {
            this.triggerCooldown--;
        }

        this.entity.getLookControl().setLookAt(target.getX(), target.getEyeY(), target.getZ(), 360.0F, 360.0F);
        this.updateCombatMovement(target);

        if (!this.entity.getSensing().hasLineOfSight(target)) {
            TaczCompatV2.aim(this.entity, false);
            return;
        }

        final float[] rotation = this.calculateFastHeadLock(target);
        final float targetYaw = rotation[1];
        final float currentYaw = this.entity.yHeadRot;

        // Wrapping keeps the difference within -180..180. A current yaw of 170 and a target of
        // -170 give 340, which wraps to -20, so the entity aims instead of turning the long way.
        final float yawDiff = Mth.wrapDegrees(currentYaw - targetYaw);

        // Past 45 degrees the entity turns halfway each tick without firing. A 90-degree gap
        // becomes 45, which passes this check on the next tick.
        if (Math.abs(yawDiff) > 45.0F) {
            TaczCompatV2.aim(this.entity, false);
            final float smoothYaw = currentYaw - (yawDiff * 0.5F);
            this.entity.setYRot(smoothYaw);
            this.entity.yHeadRot = smoothYaw;
            this.entity.yBodyRot = smoothYaw;
            return;
        }

        TaczCompatV2.aim(this.entity, true);

        this.entity.setYRot(targetYaw);
        this.entity.setXRot(rotation[0]);
        this.entity.yHeadRot = targetYaw;
        this.entity.yBodyRot = targetYaw;

        final FireMode mode = this.getFireMode(gun);
        if (mode != FireMode.AUTO && this.triggerCooldown > 0) {
            return;
        }

        if (mode == FireMode.AUTO) {
            // Automatic guns get up to two trigger pulls per tick. Any result other than the four
            // listed allows the second pull in the same tick.
            for (int i = 0; i < 2; i++) {
                final ShootResult result = TaczCompatV2.shoot(this.entity, rotation[0], rotation[1]);
                this.handleResult(result, gun, mode);
                if (result == ShootResult.SUCCESS
                        || result == ShootResult.NO_AMMO
                        || result == ShootResult.NEED_BOLT
                        || result == ShootResult.NOT_DRAW) {
                    return;
                }
            }
            return;
        }

        final ShootResult result = TaczCompatV2.shoot(this.entity, rotation[0], rotation[1]);
        this.handleResult(result, gun, mode);
    }

    /**
     * Retreat strafes backward and clears the path cooldown. Approach asks for a path at most once
     * every 11 calls: one request, then ten countdown calls. Hold stops and lets the cooldown run
     * down.
     */
    private void updateCombatMovement(final LivingEntity target) {
        final double distance = this.entity.distanceTo(target);
        final MindGunEngagementRules.Movement movement = MindGunEngagementRules.movement(
                distance, this.entity.getSensing().hasLineOfSight(target));
        if (movement == MindGunEngagementRules.Movement.RETREAT) {
            this.entity.getNavigation().stop();
            this.entity.getMoveControl().strafe(-0.75F, 0.0F);
            this.movementCooldown = 0;
        } else if (movement == MindGunEngagementRules.Movement.APPROACH) {
            if (this.movementCooldown <= 0) {
                this.entity.getNavigation().moveTo(target, 1.15D);
                this.movementCooldown = 10;
            } else {
                this.movementCooldown--;
            }
        } else {
            this.entity.getNavigation().stop();
            this.entity.getMoveControl().strafe(0.0F, 0.0F);
            if (this.movementCooldown > 0) {
                this.movementCooldown--;
            }
        }
    }

    private void handleResult(final ShootResult result, final ItemStack gun, final FireMode mode) {
        switch (result) {
            // Automatic fire gets no cooldown. Semi and burst guns wait the interval taken from
            // their gun data.
            case SUCCESS -> this.triggerCooldown = mode == FireMode.AUTO ? 0 : this.getTriggerIntervalTicks(gun, mode);
            // A bolt cycle, or a reload on NO_AMMO, starts here. The short cooldown stops
            // non-automatic fire from retrying on the next tick.
            case NEED_BOLT -> {
                TaczCompatV2.bolt(this.entity);
                this.triggerCooldown = 1;
            }
            case NO_AMMO -> {
                TaczCompatV2.aim(this.entity, false);
                TaczCompatV2.reload(this.entity);
                this.triggerCooldown = 2;
            }
            case NOT_DRAW -> {
                TaczCompatV2.draw(this.entity);
                this.triggerCooldown = 0;
            }
            default -> {
            }
        }
    }

    private FireMode getFireMode(final ItemStack gunStack) {
        final IGun gun = IGun.getIGunOrNull(gunStack);
        return gun == null ? FireMode.UNKNOWN : gun.getFireMode(gunStack);
    }

    /**
     * Converts the millisecond interval into 50 ms ticks, rounding up with a minimum of one, so
     * 120 ms gives 2.4 and becomes 3 ticks. It returns 2 without gun data, and 1 for other modes.
     */
    private int getTriggerIntervalTicks(final ItemStack gunStack, final FireMode mode) {
        final IGun gun = IGun.getIGunOrNull(gunStack);
        if (gun == null) {
            return 2;
        }
        final Optional<CommonGunIndex> index = TimelessAPI.getCommonGunIndex(gun.getGunId(gunStack));
        if (index.isEmpty()) {
            return 2;
        }
        final GunData gunData = index.get().getGunData();
        if (mode == FireMode.SEMI) {
            final long intervalMs = gunData.getShootInterval(this.entity, mode, gunStack);
            return Math.max(1, (int) Math.ceil(intervalMs / 50.0D));
        }
        if (mode == FireMode.BURST) {
            final long intervalMs = gunData.getBurstShootInterval();
            return Math.max(1, (int) Math.ceil(intervalMs / 50.0D));
        }
        return 1;
    }

    /**
     * Uses the game's angle convention. Yaw is atan2(dz, dx) minus 90, so a target straight along
     * +z gives 0. Pitch is negated, so a target above gives a negative pitch. The array holds
     * pitch, then yaw.
     */
    private float[] calculateFastHeadLock(final LivingEntity target) {
        final Vec3 from = this.entity.getEyePosition();
        final Vec3 head = new Vec3(target.getX(), target.getEyeY(), target.getZ());

        final Vec3 direction = head.subtract(from);
        final double horizontal = Math.sqrt(direction.x * direction.x + direction.z * direction.z);

        final float yaw = (float) (Math.atan2(direction.z, direction.x) * 180.0D / Math.PI) - 90.0F;
        final float pitch = (float) (-(Math.atan2(direction.y, horizontal) * 180.0D / Math.PI));

        return new float[]{pitch, yaw};
    }

    /**
     * Aim and movement are released only on the server while a gun is held. drawnStack is kept, so
     * resuming with the same gun item skips the draw.
     */
    public void stop() {
        if (!this.entity.level().isClientSide() && TaczCompatV2.isHoldingGun(this.entity)) {
            TaczCompatV2.aim(this.entity, false);
            this.entity.getNavigation().stop();
            this.entity.getMoveControl().strafe(0.0F, 0.0F);
        }
        this.triggerCooldown = 0;
        this.movementCooldown = 0;
    }
}
