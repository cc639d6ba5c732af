/*
 * Spore's Proto is hooked at death, block spreading, helper summoning and mob summoning. At the
 * head of die, a tracked Proto on a server level either goes through metamorphosis, or it is
 * reported as destroyed to the mind-core lifecycle service. Metamorphosis cancels the death and
 * grants the nearest player an advancement. After die returns, MindLineageManager completes the
 * death producer. Each block spread is recorded as a brain remnant, helpers are inserted through
 * the reinforcement runtime, and summoned mobs pass through inheritChild. Hive data is read from
 * the overworld's storage, whichever dimension the Proto is in.
 */
package com.sx.sporeaimod.mixin;

import com.sx.sporeaimod.HiveWorldData;
import com.sx.sporeaimod.HivemindAIController;
import com.sx.sporeaimod.MetamorphosisManager;
import com.sx.sporeaimod.MindCoreLifecycleService;
import com.sx.sporeaimod.MindIdentityManager;
import com.sx.sporeaimod.MindLineageManager;
import com.sx.sporeaimod.NativeReinforcementRuntime;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Lineage, metamorphosis and reinforcement hooks for Spore's Proto.
 */
@Mixin(targets = "com.Harbinger.Spore.Sentities.Organoids.Proto", remap = false)
public abstract class SporeProtoLineageMixin {

    @Inject(method = "die", at = @At("HEAD"), cancellable = true, remap = false)
    private void spore_ai$interceptTrackedMetamorphosisBeforeDeath(
            DamageSource source, CallbackInfo ci) {
        Object self = this;
        // Only Mob instances in a ServerLevel go on; the pattern variables give the typed entity
        // and its level.
        if (!(self instanceof Mob proto)
                || !(proto.level() instanceof ServerLevel level)) return;
        HiveWorldData data = HiveWorldData.get(
                level.getServer().overworld());
        UUID mindId = MindIdentityManager.ensureMindId(proto);
        // The mind id is resolved before the tracking check. Untracked Protos return here and die
        // natively.
        if (!data.isTrackedProto(mindId, proto)) return;
        // When interception succeeds, the death is cancelled. Otherwise the lifecycle service is
        // told first, with the current game time, and the native death goes ahead.
        if (MetamorphosisManager.interceptProtoDeath(level, proto, data)) {
            ServerPlayer nearest = null;
            // This is a linear scan for the smallest squared distance. Example: players at 64 and
            // 9 pick the second. With no players, nearest stays null and no advancement is
            // granted.
            double best = Double.MAX_VALUE;
            for (ServerPlayer player : level.players()) {
                double distance = player.distanceToSqr(proto);
                if (distance < best) {
                    best = distance;
                    nearest = player;
                }
            }
            if (nearest != null) {
                HivemindAIController.grantAdvancement(nearest, "metamorphosis");
            }
            ci.cancel();
        } else {
            MindCoreLifecycleService.onTrackedProtoDestroyed(
                    level, proto, level.getGameTime());
        }
    }

    /**
     * TAIL targets only the method's final return, so any early exit from trySpreadBlockAt is not
     * recorded. With require = 0, loading continues if the method is absent.
     */
    @Inject(method = "trySpreadBlockAt", at = @At("TAIL"), require = 0)
    private void spore_ai$recordBrainLineage(BlockPos pos, CallbackInfo ci) {
        MindLineageManager.recordBrainRemnant((Entity) (Object) this, pos);
    }

    @Inject(method = "die", at = @At("RETURN"), remap = false)
    private void spore_ai$completeBrainRemnantProducer(DamageSource source,
                                                       CallbackInfo ci) {
        Object self = this;
        // Non-living or client-side instances are skipped.
        if (self instanceof LivingEntity living
                && living.level() instanceof ServerLevel level) {
            MindLineageManager.completeProtoDeathProducer(level, living);
        }
    }

    /** Routes helper spawns through the native reinforcement runtime. */
    @Redirect(method = "SummonHelpers()V",
              at = @At(value = "INVOKE",
                       target = "Lnet/minecraft/world/level/Level;addFreshEntity("
                               + "Lnet/minecraft/world/entity/Entity;)Z"),
              require = 1)
    private boolean spore_ai$payForNativeReinforcement(Level level, Entity child) {
        // The runtime's boolean replaces addFreshEntity's result. With require = 1, loading fails
        // if SummonHelpers has no such call.
        return NativeReinforcementRuntime.insert(
                (Entity) (Object) this, level, child);
    }

    @ModifyArg(method = "summonMob",
               at = @At(value = "INVOKE",
                        target = "Lnet/minecraft/world/level/Level;addFreshEntity("
                                + "Lnet/minecraft/world/entity/Entity;)Z"),
               index = 0, require = 0)
    private Entity spore_ai$inheritProtoChild(Entity child) {
        // Whatever inheritChild returns becomes the entity that summonMob spawns. With require =
        // 0, loading continues if that call site is absent.
        return MindLineageManager.inheritChild((Entity) (Object) this, child);
    }
}
