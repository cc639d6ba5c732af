/*
 * Lowers the seat offset Create computes for a HumanoidMindEntity by 0.6, only while it actually
 * rides a SeatEntity that lists it as a passenger; every other passenger keeps Create's value.
 */
package com.sx.sporeaimod.mixin;

import com.simibubi.create.content.contraptions.actors.seat.SeatEntity;
import com.sx.sporeaimod.HumanoidMindEntity;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = SeatEntity.class, remap = false)
public abstract class CreateSeatMindGirlOffsetMixin {

    @Inject(method = "getCustomEntitySeatOffset", at = @At("RETURN"), cancellable = true, remap = false)
    private static void sporeai$mindGirlSeatOffset(final Entity passenger, final CallbackInfoReturnable<Double> cir) {
        if (!(passenger instanceof HumanoidMindEntity mindGirl)) {
            return;
        }
        if (!(mindGirl.getVehicle() instanceof SeatEntity seatEntity) || !seatEntity.hasPassenger(mindGirl)) {
            return;
        }
        // Applied after Create's own result, so an offset of X becomes X - 0.6, for example 0.0
        // becomes -0.6.
        cir.setReturnValue(cir.getReturnValue() - 0.6D);
    }
}
