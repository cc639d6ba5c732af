/*
 * Watches a Gazenbrecher calamity and sends animation payloads: code 4 when the sonar fires, found
 * by comparing the radar counter before and after each tick, and a SiegerAnimationPayloads message
 * after every doHurtTarget call. @Pseudo lets the mixin target a class that is not on the compile
 * classpath.
 */
package com.sx.sporeaimod.mixin;

import com.sx.sporeaimod.GazenAnimationPayloads;
import com.sx.sporeaimod.SiegerAnimationPayloads;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "com.Harbinger.Spore.Sentities.Calamities.Gazenbrecher", remap = false)
public abstract class GazenVisualAttackMixin {

    @Shadow private int radar;

    /**
     * Snapshot of radar taken at the head of tick and read only at the tail of the same tick.
     */
    @Unique private int spore_ai$radarBefore;

    @Inject(method = "tick", at = @At("HEAD"), require = 1)
    private void spore_ai$before(final CallbackInfo ci) {
        this.spore_ai$radarBefore = this.radar;
    }

    @Inject(method = "tick", at = @At("TAIL"), require = 1)
    private void spore_ai$sonar(final CallbackInfo ci) {
        // radar dropping from 1200 or more to 0 within one tick means the sonar skill just fired.
        if (this.spore_ai$radarBefore >= 1200 && this.radar == 0) {
            GazenAnimationPayloads.send((Entity) (Object) this, 4);
        }
    }

    @Inject(method = "doHurtTarget(Lnet/minecraft/world/entity/Entity;)Z",
            at = @At("RETURN"), require = 1)
    private void spore_ai$melee(final Entity target, final CallbackInfoReturnable<Boolean> cir) {
        // Fires on every return, whether doHurtTarget answered true or false.
        SiegerAnimationPayloads.send((Entity) (Object) this);
    }
}
