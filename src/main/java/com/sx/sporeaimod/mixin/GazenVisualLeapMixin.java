/*
 * Sends a Gazen leap animation once the water-leap goal's start method finishes, passing the goal
 * object itself to GazenAnimationPayloads.leap rather than an entity.
 */
package com.sx.sporeaimod.mixin;

import com.sx.sporeaimod.GazenAnimationPayloads;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "com.Harbinger.Spore.Sentities.AI.CalamitiesAI.GazenWaterLeapGoal", remap = false)
public abstract class GazenVisualLeapMixin {

    @Inject(method = "start", at = @At("TAIL"), require = 1)
    private void spore_ai$leap(final CallbackInfo ci) {
        GazenAnimationPayloads.leap(this);
    }
}
