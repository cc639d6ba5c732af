// Stand-in for TaCZ: com.tacz.guns.api.entity.IGunOperator, the gun-handling view of a living entity (draw, aim, reload, bolt and shoot on the game clock).
package com.tacz.guns.api.entity;

import com.tacz.guns.api.TimelessAPI;
import com.tacz.guns.api.item.IGun;
import com.tacz.guns.init.ModItems;
import com.tacz.guns.resource.index.CommonGunIndex;
import com.tacz.guns.resource.pojo.data.gun.GunData;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;
import java.util.function.Supplier;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.items.IItemHandler;

public interface IGunOperator {
    /** TaCZ mixes this interface into LivingEntity: one operator per living entity, kept across ticks. */
    static IGunOperator fromLivingEntity(LivingEntity entity) {
        return Shooter.SHOOTERS.computeIfAbsent(entity, Shooter::new);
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

    /** One entity's gun handling. Times are game-clock milliseconds (50 a tick); a draw, reload or bolt ends once its time has passed. */
    final class Shooter implements IGunOperator {
        private static final Map<LivingEntity, Shooter> SHOOTERS = Collections.synchronizedMap(new WeakHashMap<>());

        private final LivingEntity shooter;
        private Supplier<ItemStack> gun;
        private long drawStart;
        private long lastShot = Long.MIN_VALUE / 2;
        private boolean aiming;
        private ReloadState.StateType reloadState = ReloadState.StateType.NOT_RELOADING;
        private long reloadEnd;
        private boolean needBolt;
        private long boltEnd = -1;

        private Shooter(LivingEntity shooter) {
            this.shooter = shooter;
        }

        private long now() {
            return shooter.level().getGameTime() * 50L;
        }

        private static long millis(float seconds) {
            return (long) (seconds * 1000.0F);
        }

        private ItemStack gunStack() {
            return gun == null ? ItemStack.EMPTY : gun.get();
        }

        /** The drawn stack's gun data, if it is a gun of a loaded pack. */
        private Optional<GunData> data() {
            ItemStack stack = gunStack();
            IGun iGun = IGun.getIGunOrNull(stack);
            return iGun == null ? Optional.empty() : TimelessAPI.getCommonGunIndex(iGun.getGunId(stack)).map(CommonGunIndex::getGunData);
        }

        /** Ends the reload and the bolt whose time has passed: a reload fills the magazine from the ammo the item handler holds. */
        private void update() {
            long now = now();
            if (boltEnd >= 0 && now >= boltEnd) {
                boltEnd = -1;
                needBolt = false;
            }
            if (reloadState == ReloadState.StateType.NOT_RELOADING || now < reloadEnd) return;
            reloadState = ReloadState.StateType.NOT_RELOADING;
            ItemStack stack = gunStack();
            IGun iGun = IGun.getIGunOrNull(stack);
            IItemHandler items = Capabilities.ItemHandler.ENTITY.getCapability(shooter, null);
            Optional<GunData> data = data();
            if (iGun == null || items == null || data.isEmpty()) return;
            int ammo = iGun.getCurrentAmmoCount(stack);
            int wanted = data.get().getAmmoAmount() - ammo;
            for (int slot = 0; slot < items.getSlots() && wanted > 0; slot++) {
                if (!items.getStackInSlot(slot).is(ModItems.AMMO)) continue;
                int taken = items.extractItem(slot, wanted, false).getCount();
                ammo += taken;
                wanted -= taken;
            }
            iGun.setCurrentAmmoCount(stack, ammo);
        }

        @Override
        public long getSynDrawCoolDown() {
            return data().map(data -> Math.max(0L, drawStart + millis(data.getDrawTime()) - now())).orElse(0L);
        }

        @Override
        public ReloadState getSynReloadState() {
            update();
            return new ReloadState(reloadState);
        }

        @Override
        public float getSynAimingProgress() {
            return aiming ? 1.0F : 0.0F;
        }

        @Override
        public boolean getSynIsAiming() {
            return aiming;
        }

        /** Takes up the gun: its draw time starts, a reload or bolt under way stops, aiming ends. */
        @Override
        public void draw(Supplier<ItemStack> gunItemSupplier) {
            gun = gunItemSupplier;
            drawStart = now();
            reloadState = ReloadState.StateType.NOT_RELOADING;
            boltEnd = -1;
            aiming = false;
        }

        /** A bolt-action gun that needs it works its bolt for the bolt time. */
        @Override
        public void bolt() {
            update();
            Optional<GunData> data = data();
            if (data.isPresent() && data.get().getBoltActionTime() > 0.0F && needBolt && boltEnd < 0) {
                boltEnd = now() + millis(data.get().getBoltActionTime());
            }
        }

        /** Starts a reload when the magazine is not full and the item handler holds ammo; it ends after the reload time. */
        @Override
        public void reload() {
            update();
            ItemStack stack = gunStack();
            IGun iGun = IGun.getIGunOrNull(stack);
            IItemHandler items = Capabilities.ItemHandler.ENTITY.getCapability(shooter, null);
            Optional<GunData> data = data();
            if (reloadState != ReloadState.StateType.NOT_RELOADING || iGun == null || items == null || data.isEmpty()) return;
            int ammo = iGun.getCurrentAmmoCount(stack);
            if (ammo >= data.get().getAmmoAmount()) return;
            boolean hasAmmo = false;
            for (int slot = 0; slot < items.getSlots() && !hasAmmo; slot++) hasAmmo = items.getStackInSlot(slot).is(ModItems.AMMO);
            if (!hasAmmo) return;
            reloadState = ammo == 0 ? ReloadState.StateType.EMPTY_RELOAD_FEEDING : ReloadState.StateType.TACTICAL_RELOAD_FEEDING;
            reloadEnd = now() + millis(data.get().getReloadTime());
        }

        /** Fires one round along pitch and yaw from the eyes; the first living entity on the ray takes the gun's damage. */
        @Override
        public ShootResult shoot(Supplier<Float> pitch, Supplier<Float> yaw) {
            update();
            if (gun == null) return ShootResult.NOT_DRAW;
            ItemStack stack = gunStack();
            IGun iGun = IGun.getIGunOrNull(stack);
            Optional<GunData> found = data();
            if (found.isEmpty()) return ShootResult.NOT_GUN;
            GunData data = found.get();
            long now = now();
            if (now - lastShot < data.getShootInterval(shooter, iGun.getFireMode(stack), stack)) return ShootResult.COOL_DOWN;
            if (reloadState != ReloadState.StateType.NOT_RELOADING) return ShootResult.IS_RELOADING;
            if (getSynDrawCoolDown() > 0L) return ShootResult.IS_DRAWING;
            int ammo = iGun.getCurrentAmmoCount(stack);
            if (ammo <= 0) return ShootResult.NO_AMMO;
            if (needBolt) return ShootResult.NEED_BOLT;
            iGun.setCurrentAmmoCount(stack, ammo - 1);
            lastShot = now;
            needBolt = data.getBoltActionTime() > 0.0F;
            LivingEntity hit = firstHit(Vec3.directionFromRotation(pitch.get(), yaw.get()).scale(data.getRange()));
            if (hit != null) hit.hurt(new DamageSource("bullet", shooter, shooter), data.getDamage());
            return ShootResult.SUCCESS;
        }

        /** The nearest living entity (not the shooter) on the ray from the eyes, up to the first block in the way. */
        private LivingEntity firstHit(Vec3 ray) {
            Vec3 from = shooter.getEyePosition();
            Vec3 to = shooter.level().clip(new ClipContext(from, from.add(ray), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, shooter)).getLocation();
            LivingEntity nearest = null;
            double nearestDistance = Double.MAX_VALUE;
            for (Entity entity : shooter.level().getEntities(shooter, new AABB(from, to).inflate(1.0D), e -> e instanceof LivingEntity l && l.isAlive())) {
                Optional<Vec3> at = entity.getBoundingBox().clip(from, to);
                if (at.isPresent() && from.distanceToSqr(at.get()) < nearestDistance) {
                    nearest = (LivingEntity) entity;
                    nearestDistance = from.distanceToSqr(at.get());
                }
            }
            return nearest;
        }

        @Override
        public void aim(boolean isAim) {
            aiming = isAim;
        }
    }
}
