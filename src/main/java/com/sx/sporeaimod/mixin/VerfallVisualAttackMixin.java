/*
 * Sends animation payloads only when the Verfalldrachen actually fires a head attack or lands a
 * melee hit. Each head attack's charge is sampled at HEAD and compared at RETURN. A drop means the
 * charge was spent, and then code 1, 2 or 4 is sent for tar, electric or sonic. A melee hit is
 * reported through SiegerAnimationPayloads only when doHurtTarget returns true.
 */
package com.sx.sporeaimod.mixin;

import com.sx.sporeaimod.SiegerAnimationPayloads;
import com.sx.sporeaimod.VerfallAnimationPayloads;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "com.Harbinger.Spore.Sentities.Calamities.Verfalldrachen",remap = false)
public abstract class VerfallVisualAttackMixin {

    @Shadow public abstract float getTarCharge();
    @Shadow public abstract float getCharge();
    @Shadow public abstract float getSonicCharge();

    /**
     * Each holds the charge read at the head of its attack and is only compared at that method's
     * return. Example: tar charge 1.0 before and 0.0 after sends code 1. An unchanged or higher
     * charge sends nothing.
     */
    @Unique private float spore_ai$tar;
    @Unique private float spore_ai$electric;
    @Unique private float spore_ai$sonic;

    @Inject(method = "performTarHeadAttack",at = @At("HEAD"),require = 1)
    private void spore_ai$tarBefore(LivingEntity target, CallbackInfo ci) {
        this.spore_ai$tar = this.getTarCharge();
    }

    @Inject(method = "performTarHeadAttack",at = @At("RETURN"),require = 1)
    private void spore_ai$tarAfter(LivingEntity target, CallbackInfo ci) {
        if (this.getTarCharge() < this.spore_ai$tar) {
            VerfallAnimationPayloads.send((Entity) (Object) this, 1);
        }
    }

    @Inject(method = "performElectricalHeadAttack",at = @At("HEAD"),require = 1)
    private void spore_ai$electricBefore(LivingEntity target, CallbackInfo ci) {
        this.spore_ai$electric = this.getCharge();
    }

    @Inject(method = "performElectricalHeadAttack",at = @At("RETURN"),require = 1)
    private void spore_ai$electricAfter(LivingEntity target, CallbackInfo ci) {
        if (this.getCharge() < this.spore_ai$electric) {
            Entity drake = (Entity) (Object) this;
            VerfallAnimationPayloads.send(drake, 2);
            // The electric attack also gets a second payload that carries the target, in addition
            // to the animation code.
            VerfallAnimationPayloads.electric(drake, target);
        }
    }

    @Inject(method = "performSonicHeadAttack",at = @At("HEAD"),require = 1)
    private void spore_ai$sonicBefore(LivingEntity target, CallbackInfo ci) {
        this.spore_ai$sonic = this.getSonicCharge();
    }

    @Inject(method = "performSonicHeadAttack",at = @At("RETURN"),require = 1)
    private void spore_ai$sonicAfter(LivingEntity target, CallbackInfo ci) {
        if (this.getSonicCharge() < this.spore_ai$sonic) {
            VerfallAnimationPayloads.send((Entity) (Object) this, 4);
        }
    }

    /**
     * Hooked at RETURN so that the hit result can be read; a false result sends no payload.
     */
    @Inject(method = "doHurtTarget(Lnet/minecraft/world/entity/Entity;)Z",at = @At("RETURN"),require = 1)
    private void spore_ai$melee(Entity target, CallbackInfoReturnable<Boolean> ci) {
        if (ci.getReturnValueZ()) {
            SiegerAnimationPayloads.send((Entity) (Object) this);
        }
    }
}
