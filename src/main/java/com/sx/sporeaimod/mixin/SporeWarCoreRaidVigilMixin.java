/*
 * Gives control of a Vigil's native side effects to the core-raid task code. While the Vigil's
 * persistent data holds the "spore_ai_core_raid_task" UUID, WarCoreRaidVigilRules decides whether
 * the summon, leave, escape and re-emerge routines are cancelled. Burrowing is gated by the same
 * rules, which also take the scout's departure state into account. Every tick ends by advancing
 * WarCoreRaidScoutLifecycle.
 */
package com.sx.sporeaimod.mixin;

import com.sx.sporeaimod.WarCoreRaidScoutLifecycle;
import com.sx.sporeaimod.WarCoreRaidVigilRules;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "com.Harbinger.Spore.Sentities.Organoids.Vigil", remap = false)
public abstract class SporeWarCoreRaidVigilMixin {
    /**
     * One handler covers all four methods. With require = 1, loading fails only if none of them
     * can be injected.
     */
    @Inject(
            method = {"SummonInfected()V", "TimeToLeave()V", "escape()V", "ReEmerge()V"},
            at = @At("HEAD"),
            cancellable = true,
            require = 1
    )
    private void spore_ai$taskOwnsNativeSideEffects(CallbackInfo ci) {
        Entity self = (Entity) (Object) this;
        if (WarCoreRaidVigilRules.suppressNative(self.getPersistentData().hasUUID("spore_ai_core_raid_task"))) {
            ci.cancel();
        }
    }

    @Inject(method = "tickBurrowing()V", at = @At("HEAD"), cancellable = true, require = 1)
    private void spore_ai$allowScheduledNativeDeparture(CallbackInfo ci) {
        Entity self = (Entity) (Object) this;
        // The departure flag from WarCoreRaidScoutLifecycle lets a scheduled departure still use
        // native burrowing while other task-time burrowing is cancelled.
        if (WarCoreRaidVigilRules.suppressBurrowing(
                self.getPersistentData().hasUUID("spore_ai_core_raid_task"),
                WarCoreRaidScoutLifecycle.departing(self)
        )) {
            ci.cancel();
        }
    }

    /**
     * Runs at TAIL so the lifecycle step sees the state the native tick has just produced.
     */
    @Inject(method = "tick()V", at = @At("TAIL"), require = 1)
    private void spore_ai$advanceVisualRetirement(CallbackInfo ci) {
        WarCoreRaidScoutLifecycle.tick((Mob) (Object) this);
    }
}
