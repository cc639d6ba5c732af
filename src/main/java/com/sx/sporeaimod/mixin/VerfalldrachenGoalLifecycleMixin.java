/*
 * Ties two flight goals to VerfallAttackAuthority. When canUse returns true, the authority's
 * current target is stored on the goal instance. Each later canContinueToUse asks the authority
 * whether the goal may go on with that stored target, and forces false if not. @Pseudo lets the
 * mixin load when the target classes are absent, and remap=false keeps the names as written.
 */
package com.sx.sporeaimod.mixin;

import com.sx.sporeaimod.VerfallAttackAuthority;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Stops the dragon's flight goals once the attack authority rejects them or their target changes. */
@Pseudo
@Mixin(targets = {
        "com.Harbinger.Spore.Sentities.Calamities.Verfalldrachen$DragonFlyByGoal",
        "com.Harbinger.Spore.Sentities.Calamities.Verfalldrachen$FlyAndOrbitTargetGoal"
}, remap = false)
public abstract class VerfalldrachenGoalLifecycleMixin {
    // Stays null whenever the last canUse returned false, so a goal that did not start is judged
    // against no target.
    @Unique private Entity spore_ai$cachedAuthorityTarget;

    @Inject(method = "canUse", at = @At("RETURN"), remap = false)
    private void spore_ai$captureAuthoritativeTarget(final CallbackInfoReturnable<Boolean> cir) {
        this.spore_ai$cachedAuthorityTarget = Boolean.TRUE.equals(cir.getReturnValue())
                ? VerfallAttackAuthority.currentTarget(this)
                : null;
    }

    @Inject(method = "canContinueToUse", at = @At("HEAD"), cancellable = true, remap = false)
    private void spore_ai$stopRejectedOrStaleGoal(final CallbackInfoReturnable<Boolean> cir) {
        // This runs at HEAD and overrides only on rejection, so when the authority allows the
        // goal, its own canContinueToUse still decides.
        if (!VerfallAttackAuthority.canContinueGoal(this, this.spore_ai$cachedAuthorityTarget)) {
            cir.setReturnValue(false);
        }
    }
}
