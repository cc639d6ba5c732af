/*
 * Wraps the TACZ gun API for mind entities. It detects guns, moves a gun into the main hand, and
 * passes shoot, reload, bolt, aim and draw to the entity's gun operator. Equipping checks the main
 * hand first, then swaps with the offhand, then takes a gun from the mind inventory. The inventory
 * slot must be one that MindGunEngagementRules does not refuse. isCombatReady applies the same
 * three checks, so its answer tracks what equipping can find.
 */
package com.sx.sporeaimod.tacz;

import com.sx.sporeaimod.HumanoidMindEntity;
import com.sx.sporeaimod.inventory.MindGirlExpandableInventory;
import com.tacz.guns.api.entity.IGunOperator;
import com.tacz.guns.api.entity.ReloadState;
import com.tacz.guns.api.entity.ShootResult;
import com.tacz.guns.api.item.IGun;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/** TACZ access is isolated here. */
public final class TaczCompatV2 {
    private TaczCompatV2() {}
    public static boolean isGun(ItemStack stack) { return !stack.isEmpty() && IGun.getIGunOrNull(stack) != null; }

    public static boolean isHoldingGun(LivingEntity entity) {
        return isGun(entity.getMainHandItem());
    }

    public static boolean hasGunInInventory(HumanoidMindEntity entity) {
        MindGirlExpandableInventory inventory = entity.getMindInventory();
        inventory.retryPendingRecovery();
        if (isGun(entity.getItemBySlot(EquipmentSlot.OFFHAND))) return true;
        // A negative index from findUnlocked means no unlocked slot holds a gun.
        return inventory.findUnlocked(TaczCompatV2::isGun) >= 0;
    }

    public static boolean equipGunFromInventory(HumanoidMindEntity entity) {
        if (entity.isEating()) return false;
        // A gun already in the main hand counts as success and changes nothing.
        if (isHoldingGun(entity)) return true;
        ItemStack offhand = entity.getItemBySlot(EquipmentSlot.OFFHAND);
        if (isGun(offhand)) {
            // The main-hand stack is copied before it is overwritten, so the offhand receives the
            // item that was held.
            ItemStack old = entity.getMainHandItem().copy();
            entity.setItemSlot(EquipmentSlot.MAINHAND, offhand.copy());
            entity.setItemSlot(EquipmentSlot.OFFHAND, old);
            return true;
        }
        MindGirlExpandableInventory inventory = entity.getMindInventory();
        inventory.retryPendingRecovery();
        int gunSlot = findEquipableGunSlot(entity);
        if (gunSlot < 0) return false;
        ItemStack gun = inventory.getItem(gunSlot).copy();
        // The stack is checked again after the lookup; an empty or non-gun stack aborts before
        // anything changes.
        if (gun.isEmpty() || !isGun(gun)) return false;
        ItemStack old = entity.getMainHandItem().copy();
        int gunCount = gun.getCount();
        // The first empty unlocked slot other than the gun's own is offered as a place to store
        // the displaced main-hand item.
        int emptySlot = MindGunEngagementRules.displacedMainSlot(gunSlot, gunCount, old.isEmpty(),
                inventory.firstEmptyUnlockedExcluding(gunSlot));
        // A result of -2 refuses the swap; nothing has been modified yet, so returning is enough.
        if (emptySlot == -2) return false;
        // Only one gun is equipped. For example, a stack of 3 leaves 2 in the slot, while a stack
        // of 1 empties the slot.
        inventory.setItem(gunSlot, gunCount > 1 ? gun.copyWithCount(gunCount - 1) : ItemStack.EMPTY);
        if (emptySlot >= 0) inventory.setItem(emptySlot, old.copy());
        entity.setItemSlot(EquipmentSlot.MAINHAND, gun.copyWithCount(1));
        inventory.setChanged();
        // Roll back if the gun did not end up in the main hand.
        if (!isGun(entity.getMainHandItem())) {
            entity.setItemSlot(EquipmentSlot.MAINHAND, old.copy());
            inventory.setItem(gunSlot, gun.copy());
            // If the displaced item went back into the gun's own slot, that slot was just restored
            // with the gun, so clearing it would delete the gun.
            if (emptySlot >= 0 && emptySlot != gunSlot) inventory.setItem(emptySlot, ItemStack.EMPTY);
            inventory.setChanged();
            return false;
        }
        return true;
    }

    private static int findEquipableGunSlot(HumanoidMindEntity entity) {
        MindGirlExpandableInventory inventory = entity.getMindInventory();
        inventory.retryPendingRecovery();
        for (int slot = 0; slot < inventory.unlockedSlots(); slot++) {
            ItemStack stack = inventory.getItem(slot);
            // This is the same rule call that equipGunFromInventory makes, so a slot returned here
            // passes its -2 check.
            if (isGun(stack) && MindGunEngagementRules.displacedMainSlot(slot, stack.getCount(),
                    entity.getMainHandItem().isEmpty(), inventory.firstEmptyUnlockedExcluding(slot)) != -2) return slot;
        }
        return -1;
    }

    public static int getAmmo(ItemStack stack) { IGun gun = IGun.getIGunOrNull(stack); return gun == null ? 0 : gun.getCurrentAmmoCount(stack); }
    public static IGunOperator operator(LivingEntity entity) { return IGunOperator.fromLivingEntity(entity); }
    /**
     * A null reload state is treated as not reloading.
     */
    public static boolean isReloading(LivingEntity entity) { ReloadState state = operator(entity).getSynReloadState(); return state != null && state.getStateType() != ReloadState.StateType.NOT_RELOADING; }
    public static boolean isCombatReady(HumanoidMindEntity entity) {
        return entity.isAlive() && entity.isAttackable() && !entity.isEating()
                && (isHoldingGun(entity) || isGun(entity.getItemBySlot(EquipmentSlot.OFFHAND)) || findEquipableGunSlot(entity) >= 0);
    }
    /**
     * The fixed pitch and yaw are wrapped as suppliers, as the operator's shoot call expects.
     */
    public static ShootResult shoot(LivingEntity entity, float pitch, float yaw) { return operator(entity).shoot(() -> pitch, () -> yaw); }
    public static void reload(LivingEntity entity) { operator(entity).reload(); }
    public static void bolt(LivingEntity entity) { operator(entity).bolt(); }
    public static void aim(LivingEntity entity, boolean aiming) { operator(entity).aim(aiming); }
    public static void draw(LivingEntity entity) { operator(entity).draw(entity::getMainHandItem); }
    /**
     * The entity counts as drawing while its synced draw cooldown is above zero.
     */
    public static boolean isDrawing(LivingEntity entity) { return operator(entity).getSynDrawCoolDown() > 0L; }
}
