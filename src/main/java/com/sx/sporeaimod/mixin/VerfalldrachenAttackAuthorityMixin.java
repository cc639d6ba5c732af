/*
 * Keeps the Verfalldrachen from attacking targets that SporeTargetProtection rejects. Rejected
 * body and head targets are cleared at the start of each tick and again once heads have been
 * assigned targets. A ranged or melee attack on a rejected target is cancelled before its effects,
 * and the targets are cleared again. The settled head targets and any blocked friendly fire are
 * reported to MindRideVerfallAchievementManager.
 */
package com.sx.sporeaimod.mixin;

import com.sx.sporeaimod.MindRideVerfallAchievementManager;
import com.sx.sporeaimod.SporeTargetProtection;
import com.sx.sporeaimod.VerfallAttackAuthority;
import com.sx.sporeaimod.VerfallIndependentHeadTargetSanitizer;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "com.Harbinger.Spore.Sentities.Calamities.Verfalldrachen", remap = false)
public abstract class VerfalldrachenAttackAuthorityMixin {
    /**
     * Runs at HEAD so that the native tick never acts on a target rejected since the last tick.
     */
    @Inject(method = "tick", at = @At("HEAD"), remap = false)
    private void spore_ai$clearRejectedTargetsBeforeSporeTick(CallbackInfo ci) {
        Mob mob = (Mob) (Object) this;
        SporeTargetProtection.clearRejectedVerfallBodyTarget(mob);
        spore_ai$clearRejectedHeadTargets(mob);
    }

    @Inject(method = "allocateTargetsForHeads", at = @At("RETURN"), remap = false)
    private void spore_ai$closeSameTickHeadReacquisition(CallbackInfo ci) {
        Mob mob = (Mob) (Object) this;
        spore_ai$clearRejectedHeadTargets(mob);
        VerfallAttackAuthority.HeadTargetSnapshot snapshot =
                VerfallAttackAuthority.snapshotExactHeadTargets(mob);
        MindRideVerfallAchievementManager.onVerfallHeadAllocationSettled(mob, snapshot);
    }

    @Inject(
            method = "performRangedAttack",
            at = @At("HEAD"),
            cancellable = true,
            remap = false
    )
    private void spore_ai$denyRangedAttackBeforeEffects(
            LivingEntity target,
            float chargeProgress,
            CallbackInfo ci
    ) {
        Mob mob = (Mob) (Object) this;
        // Attacks on allowed targets run untouched.
        if (!SporeTargetProtection.shouldDenyVerfallAttack(mob, target)) return;
        SporeTargetProtection.clearRejectedVerfallBodyTarget(mob);
        spore_ai$clearRejectedHeadTargets(mob);
        ci.cancel();
    }

    @Inject(
            method = "doHurtTarget",
            at = @At("HEAD"),
            cancellable = true,
            remap = false
    )
    private void spore_ai$denyMeleeAttackBeforeEffects(
            Entity target,
            CallbackInfoReturnable<Boolean> cir
    ) {
        Mob mob = (Mob) (Object) this;
        if (!SporeTargetProtection.shouldDenyVerfallAttack(mob, target)) return;
        SporeTargetProtection.clearRejectedVerfallBodyTarget(mob);
        spore_ai$clearRejectedHeadTargets(mob);
        // Setting false both cancels the native melee and reports a miss to the caller.
        cir.setReturnValue(false);
    }

    /**
     * Clears exact head targets through VerfallAttackAuthority, which returns how many it cleared.
     * Independent head targets are cleared wherever the deny check matches them. Only a non-zero
     * count from the exact clear triggers the friendly-fire notice; clears made by the sanitizer
     * never do.
     */
    private static void spore_ai$clearRejectedHeadTargets(Mob mob) {
        int clearedHeadTargets =
                VerfallAttackAuthority.clearExactHeadTargets(mob);
        VerfallIndependentHeadTargetSanitizer.clearProtectedTargets(
                mob,
                target -> SporeTargetProtection.shouldDenyVerfallAttack(
                        mob,
                        target
                )
        );
        if (clearedHeadTargets > 0) {
            MindRideVerfallAchievementManager.onVerfallFriendlyFireBlocked(mob);
        }
    }
}
