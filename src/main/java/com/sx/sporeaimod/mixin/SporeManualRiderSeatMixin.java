/*
 * Hooks the start of Entity.positionRider so SporeRideManager can seat a passenger itself and the
 * vanilla placement is skipped for that call. Subclasses that override positionRider without
 * calling super never reach this hook.
 */
package com.sx.sporeaimod.mixin;

import com.sx.sporeaimod.SporeRideManager;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** 手动骑乘灾厄时由 SporeRideManager 摆放骑手（座位偏移或头顶座位），不再用载具自己的骑乘点。 */
@Mixin(Entity.class)
public abstract class SporeManualRiderSeatMixin {

    @Inject(method = "positionRider(Lnet/minecraft/world/entity/Entity;)V", at = @At("HEAD"), cancellable = true)
    private void sporeai$positionManualRider(Entity passenger, CallbackInfo ci) {
        // A false return lets the call continue into the normal placement, so ordinary rides are
        // unchanged.
        if (SporeRideManager.positionManualRider((Entity) (Object) this, passenger)) {
            ci.cancel();
        }
    }
}
