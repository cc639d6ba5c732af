/*
 * Keeps a HumanoidMindEntity from eating while it fights with a gun. Combat means a living target
 * plus a gun held or in the inventory, as reported by TaczCompatV2. At the head of tick any meal
 * in progress is dropped. For the rest of tick, every getItem read from its
 * MindGirlExpandableInventory returns an empty stack, so any slot scan inside tick finds nothing.
 */
package com.sx.sporeaimod.mixin;

import com.sx.sporeaimod.HumanoidMindEntity;
import com.sx.sporeaimod.inventory.MindGirlExpandableInventory;
import com.sx.sporeaimod.tacz.TaczCompatV2;

import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(HumanoidMindEntity.class)
public abstract class HumanoidMindEntityCombatFoodMixin {

    @Shadow private int eatingTicks;
    @Shadow private float pendingHeal;

    @Inject(method = "tick", at = @At("HEAD"))
    private void sporeai$interruptEatingForCombat(CallbackInfo ci) {
        HumanoidMindEntity self = (HumanoidMindEntity) (Object) this;
        if (self.level().isClientSide()) return;

        boolean inCombat = self.getTarget() != null && self.getTarget().isAlive()
                && (TaczCompatV2.isHoldingGun(self)
                || TaczCompatV2.hasGunInInventory(self));
        if (!inCombat) return;

        if (eatingTicks > 0) {
            eatingTicks = 0;
            // pendingHeal is zeroed along with eatingTicks so no value from the interrupted meal
            // carries over.
            pendingHeal = 0;
            self.stopUsingItem();
        }
    }

    @Redirect(method = "tick", at = @At(value = "INVOKE",
            target = "Lcom/sx/sporeaimod/inventory/MindGirlExpandableInventory;getItem(I)Lnet/minecraft/world/item/ItemStack;"))
    private ItemStack sporeai$hideInventoryFromFoodScanner(
            MindGirlExpandableInventory container, int slot) {
        HumanoidMindEntity self = (HumanoidMindEntity) (Object) this;
        boolean inCombat = self.getTarget() != null && self.getTarget().isAlive()
                && (TaczCompatV2.isHoldingGun(self)
                || TaczCompatV2.hasGunInInventory(self));
        if (inCombat) {
            return ItemStack.EMPTY;
        }
        return container.getItem(slot);
    }
}
