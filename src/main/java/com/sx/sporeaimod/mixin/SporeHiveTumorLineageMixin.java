/*
 * HiveTumor's tick, SummonProto and summonMob are all hooked. At the head of every tick the
 * tumor's lineage is reconciled, and the first List local stored in tick is replaced with
 * MindLineageManager's filtered absorption candidates. SummonProto runs in three steps that share
 * the birthInserted flag. The head hook clears the flag, and if the tumor may not create a Proto
 * it discards the tumor and cancels. The addFreshEntity redirect records whether the Proto was
 * inserted. The hook placed just after that call cancels the rest of the method when insertion
 * failed. Children spawned by summonMob first pass through inheritChild.
 */
package com.sx.sporeaimod.mixin;

import com.sx.sporeaimod.MindLineageManager;

import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Native recovery, exact mind absorption, and validated Hive Tumor proto birth. */
@Pseudo
@Mixin(targets = "com.Harbinger.Spore.Sentities.Organoids.HiveTumor",
       remap = false)
public abstract class SporeHiveTumorLineageMixin {

    /**
     * This flag holds the result for a single SummonProto call. It is cleared at the head of the
     * method so that a result from an earlier call can never reach the check after the spawn.
     */
    @Unique private boolean spore_ai$birthInserted;

    @Inject(method = "tick", at = @At("HEAD"), require = 0)
    private void spore_ai$reconcileNativeRecoveryLineage(CallbackInfo ci) {
        Entity self = (Entity) (Object) this;
        MindLineageManager.reconcileNativeTumorLineage(self);
    }

    /**
     * STORE with ordinal 0 targets the first List local assigned in tick, and require = 1 makes
     * loading fail if no such store exists.
     */
    @ModifyVariable(method = "tick", at = @At("STORE"),
                    ordinal = 0, require = 1)
    private List<?> spore_ai$exactMindAbsorption(List<?> candidates) {
        return MindLineageManager.filterTumorAbsorptionCandidates(
                (Entity) (Object) this, candidates);
    }

    @Inject(method = "SummonProto(Lnet/minecraft/server/level/ServerLevel;)V",
            at = @At("HEAD"), cancellable = true, require = 1)
    private void spore_ai$blockInvalidProtoRebirth(CallbackInfo ci) {
        spore_ai$birthInserted = false;
        Entity self = (Entity) (Object) this;
        if (!MindLineageManager.canTumorCreateProto(self)) {
            // When a Proto may not be created, the tumor is removed, and cancelling skips the
            // whole native summoning body.
            self.discard();
            ci.cancel();
        }
    }

    @Redirect(method = "SummonProto(Lnet/minecraft/server/level/ServerLevel;)V",
              at = @At(value = "INVOKE",
                       target = "Lnet/minecraft/world/level/Level;addFreshEntity("
                               + "Lnet/minecraft/world/entity/Entity;)Z"),
              require = 1)
    private boolean spore_ai$insertMatureProto(Level level, Entity proto) {
        spore_ai$birthInserted = MindLineageManager.insertMatureProto(
                level, (Entity) (Object) this, proto);
        // Returning false reports the spawn as failed to SummonProto. The stored flag is then read
        // by the hook that runs straight after this call.
        return spore_ai$birthInserted;
    }

    @Inject(method = "SummonProto(Lnet/minecraft/server/level/ServerLevel;)V",
            at = @At(value = "INVOKE",
                     target = "Lnet/minecraft/world/level/Level;addFreshEntity("
                             + "Lnet/minecraft/world/entity/Entity;)Z",
                     shift = At.Shift.AFTER),
            cancellable = true, require = 1)
    private void spore_ai$retainTumorAfterRejectedBirth(CallbackInfo ci) {
        // Cancelling here stops the rest of SummonProto after a refused insertion, so nothing that
        // follows the spawn runs.
        if (!spore_ai$birthInserted) ci.cancel();
    }

    @ModifyArg(method = "summonMob",
               at = @At(value = "INVOKE",
                        target = "Lnet/minecraft/world/level/Level;addFreshEntity("
                                + "Lnet/minecraft/world/entity/Entity;)Z"),
               index = 0, require = 0)
    private Entity spore_ai$inheritTumorChild(Entity child) {
        // Whatever inheritChild returns becomes the argument passed to addFreshEntity. With
        // require = 0, loading continues if summonMob has no such call.
        return MindLineageManager.inheritChild((Entity) (Object) this, child);
    }
}
