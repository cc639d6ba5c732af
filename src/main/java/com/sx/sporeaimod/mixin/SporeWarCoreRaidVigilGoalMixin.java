/*
 * Stops two goal types nested in the Vigil entity from acting while their Vigil's persistent data
 * holds the "spore_ai_core_raid_task" UUID. Both injections share one check. The check reads the
 * goal's "vigil" field by reflection, caches that entity and lets
 * WarCoreRaidVigilRules.suppressNative decide from the presence of the UUID.
 */
package com.sx.sporeaimod.mixin;

import com.sx.sporeaimod.WarCoreRaidVigilRules;

import java.lang.reflect.Field;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(
        targets = {
                "com.Harbinger.Spore.Sentities.Organoids.Vigil$WatcherMobCall",
                "com.Harbinger.Spore.Sentities.Organoids.Vigil$WatcherMobSummon"
        },
        remap = false
)
public abstract class SporeWarCoreRaidVigilGoalMixin {
    // Filled on the first check and not refreshed after that, so each goal instance stays bound to
    // the first Vigil it read.
    @Unique
    private Entity spore_ai$taskVigil;

    @Unique
    private boolean spore_ai$isTaskVigil() {
        if (this.spore_ai$taskVigil == null) {
            try {
                Field field = this.getClass().getDeclaredField("vigil");
                field.setAccessible(true);
                this.spore_ai$taskVigil = (Entity) field.get(this);
            } catch (ReflectiveOperationException exception) {
                // A goal class without a "vigil" field makes canUse and start throw here, so the
                // goal is never silently left unchecked.
                throw new IllegalStateException("Spore Vigil goal layout changed", exception);
            }
        }
        return WarCoreRaidVigilRules.suppressNative(
                this.spore_ai$taskVigil.getPersistentData().hasUUID("spore_ai_core_raid_task")
        );
    }

    // A false result from canUse keeps the goal selector from choosing this goal while the Vigil
    // carries the task.
    @Inject(method = "canUse()Z", at = @At("HEAD"), cancellable = true, require = 1)
    private void spore_ai$noNativeGoal(CallbackInfoReturnable<Boolean> cir) {
        if (this.spore_ai$isTaskVigil()) {
            cir.setReturnValue(false);
        }
    }

    // Guards start on its own too, so that if the goal begins while the task UUID is present, its
    // body does not run.
    @Inject(method = "start()V", at = @At("HEAD"), cancellable = true, require = 1)
    private void spore_ai$noNativeStart(CallbackInfo ci) {
        if (this.spore_ai$isTaskVigil()) {
            ci.cancel();
        }
    }
}
