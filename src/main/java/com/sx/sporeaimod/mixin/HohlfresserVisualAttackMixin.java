/*
 * Runs on the server only, keeping clients informed of a Hohlfresser's burrowed state, and sends a
 * SiegerAnimationPayloads message after each doHurtTarget. The burrow flag is sent whenever it
 * changes and again every 20 ticks, so a client that missed an update is corrected within 20
 * ticks.
 */
package com.sx.sporeaimod.mixin;

import com.sx.sporeaimod.HohlfresserVisualPayloads;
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
@Mixin(targets = "com.Harbinger.Spore.Sentities.Calamities.Hohlfresser", remap = false)
public abstract class HohlfresserVisualAttackMixin {

    @Shadow
    public abstract boolean isUnderground();

    @Unique
    private boolean spore_ai$lastBurrow;

    @Inject(method = "tick", at = @At("TAIL"), require = 1)
    private void spore_ai$burrowVisual(final CallbackInfo ci) {
        Entity self = (Entity) (Object) this;
        // Server side only: send on every burrow state change, and resend once per second.
        if (self.level().isClientSide) return;

        boolean now = isUnderground();
        if (now != spore_ai$lastBurrow || self.tickCount % 20 == 0) {
            // Updated before sending so the next tick compares against the value just sent.
            spore_ai$lastBurrow = now;
            HohlfresserVisualPayloads.send(self, now);
        }
    }

    @Inject(method = "doHurtTarget(Lnet/minecraft/world/entity/Entity;)Z",
            at = @At("RETURN"), require = 1)
    private void spore_ai$meleeVisual(final Entity target,
                                      final CallbackInfoReturnable<Boolean> result) {
        SiegerAnimationPayloads.send((Entity) (Object) this);
    }
}
