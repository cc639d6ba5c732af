/*
 * Stops Create's seat block from seating a HumanoidMindEntity when
 * CreateMindCrankSeats.suppressesSeatMount says so. The check runs before sitDown does anything,
 * so cancelling leaves both entity and seat as they were. Any other entity goes through sitDown
 * normally.
 */
package com.sx.sporeaimod.mixin;

import com.simibubi.create.content.contraptions.actors.seat.SeatBlock;
import com.sx.sporeaimod.HumanoidMindEntity;
import com.sx.sporeaimod.compat.create.CreateMindCrankSeats;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = SeatBlock.class, remap = false)
public abstract class CreateSeatMindGirlReseatMixin {

    @Inject(method = "sitDown", at = @At("HEAD"), cancellable = true, remap = false)
    private static void sporeai$suppressSameTaskReseat(final Level level,
                                                       final BlockPos pos,
                                                       final Entity entity,
                                                       final CallbackInfo ci) {
        if (!(entity instanceof HumanoidMindEntity mindGirl)) {
            return;
        }
        // The decision lives entirely in CreateMindCrankSeats; this hook only turns a true answer
        // into cancelling the call.
        if (CreateMindCrankSeats.suppressesSeatMount(mindGirl)) {
            ci.cancel();
        }
    }
}
