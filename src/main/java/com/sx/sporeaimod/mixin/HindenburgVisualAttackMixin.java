/*
 * Sends animation payloads from a Hinderburg calamity: code 3 once when bomb_timer enters its
 * non-negative range, code 4 after each SummonNuke call, and a SiegerAnimationPayloads message
 * after each doHurtTarget.
 */
package com.sx.sporeaimod.mixin;

import com.sx.sporeaimod.HindenburgAnimationPayloads;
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
@Mixin(targets = "com.Harbinger.Spore.Sentities.Calamities.Hinderburg", remap = false)
public abstract class HindenburgVisualAttackMixin {
    @Shadow private int bomb_timer;
    /**
     * Whether bomb_timer was non-negative at the end of the previous tick; it starts false, so a
     * timer already at 0 or more on the first tick also counts as a new charge.
     */
    @Unique private boolean spore_ai$charging;
    @Inject(method = "tick", at = @At("TAIL"), require = 1)
    private void spore_ai$charge(final CallbackInfo callback) {
        // Edge detection: with bomb_timer reading -1, 5, 4 over three ticks, code 3 is sent only
        // on the tick it reads 5.
        if (this.bomb_timer >= 0 && !this.spore_ai$charging) {
            HindenburgAnimationPayloads.send((Entity) (Object) this, 3);
        }
        this.spore_ai$charging = this.bomb_timer >= 0;
    }
    @Inject(method = "SummonNuke", at = @At("TAIL"), require = 1)
    private void spore_ai$drop(final CallbackInfo callback) {
        HindenburgAnimationPayloads.send((Entity) (Object) this, 4);
    }

    @Inject(method = "doHurtTarget(Lnet/minecraft/world/entity/Entity;)Z",
            at = @At("RETURN"), require = 1)
    private void spore_ai$melee(final Entity target,
                                final CallbackInfoReturnable<Boolean> cir) {
        SiegerAnimationPayloads.send((Entity) (Object) this);
    }
}
