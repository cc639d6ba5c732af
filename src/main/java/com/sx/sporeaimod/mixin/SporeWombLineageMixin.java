/*
 * Makes a Womb that is marked as a managed calamity womb pay for its biomass with its mind's
 * infection points, and routes the children it summons. settleGrowth charges for the biomass
 * gained since the last paid amount, at the start of every tick and of every summon. When the
 * payment fails, it rolls biomass back. Redirects on the tick's data writes and on assimilation's
 * setBiomass hand each write to CalamityCultivationRuntime as a deferred action that it runs only
 * if funded. Flags set at the head of summon tell the addFreshEntity redirect whether to insert
 * the child through CalamityCultivationRuntime or pass it through MindLineageManager. For a
 * managed child that was not inserted, the rest of summon is cancelled.
 */
package com.sx.sporeaimod.mixin;

import com.sx.sporeaimod.CalamityCultivationRuntime;
import com.sx.sporeaimod.CalamityIncubationRules;
import com.sx.sporeaimod.HiveConfig;
import com.sx.sporeaimod.HiveWorldData;
import com.sx.sporeaimod.MindLineageManager;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "com.Harbinger.Spore.Sentities.Organoids.Womb", remap = false)
public abstract class SporeWombLineageMixin {
    @Shadow @Final private static EntityDataAccessor<Integer> COUNTER;
    @Shadow @Final private static EntityDataAccessor<Integer> BIOMASS;
    @Shadow public abstract int getBiomass();
    @Shadow public abstract void setBiomass(int value);

    /**
     * Result of the latest funded setBiomass in AssimilateNearbyInfected. The AFTER hook reads it
     * right away, in the same call.
     */
    @Unique private boolean spore_ai$growthAccepted;
    /**
     * These three are set at the head of summon and read later in that same summon call by the
     * addFreshEntity redirect and its AFTER hook.
     */
    @Unique private boolean spore_ai$managedBirth;
    @Unique private boolean spore_ai$earlyBirth;
    @Unique private boolean spore_ai$birthInserted;

    /**
     * With birth set to false, a failed payment during tick only rolls biomass back and never
     * cancels the tick. require = 0 lets the mod load even if this injection point is not found.
     */
    @Inject(method = "tick", at = @At("HEAD"), require = 0)
    private void spore_ai$chargeManagedGrowth(CallbackInfo ci) {
        settleGrowth(false, false, ci);
    }

    /**
     * Every SynchedEntityData.set call in tick passes through here, and at least three must be
     * matched. COUNTER writes go to the managed clock and Integer BIOMASS writes go to
     * tryGrowManaged. Any other write runs unchanged.
     */
    @Redirect(method = "tick()V", at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/network/syncher/SynchedEntityData;set(Lnet/minecraft/network/syncher/EntityDataAccessor;Ljava/lang/Object;)V"
    ), require = 3)
    private void spore_ai$fundNativeGrowth(
            SynchedEntityData data,
            EntityDataAccessor<?> accessor,
            Object value
    ) {
        Entity womb = (Entity) (Object) this;
        // The accessor is a wildcard type, so the cast is needed to replay the original set.
        // Wrapping it in a Runnable lets the runtime choose whether the write happens at all.
        @SuppressWarnings("unchecked") Runnable write = () -> data.set((EntityDataAccessor<Object>) accessor, value);
        if (accessor == COUNTER) {
            CalamityCultivationRuntime.advanceManagedClock(womb, write);
        } else if (accessor == BIOMASS && value instanceof Integer next) {
            CalamityCultivationRuntime.tryGrowManaged(womb, next, write);
        } else {
            write.run();
        }
    }

    /**
     * Both feeding routines are skipped entirely while the runtime reports that this womb cannot
     * grow.
     */
    @Inject(method = {"CallNearbyInfected()V", "AssimilateNearbyInfected()V"}, at = @At("HEAD"), cancellable = true, require = 2)
    private void spore_ai$pauseUnfundedFeeding(CallbackInfo ci) {
        if (!CalamityCultivationRuntime.canGrowManaged((Entity) (Object) this)) {
            ci.cancel();
        }
    }

    @Redirect(method = "AssimilateNearbyInfected()V", at = @At(
            value = "INVOKE",
            target = "Lcom/Harbinger/Spore/Sentities/Organoids/Womb;setBiomass(I)V"
    ), require = 1)
    private void spore_ai$fundAssimilation(@Coerce Object infected, int next) {
        this.spore_ai$growthAccepted = CalamityCultivationRuntime.tryGrowManaged(
                (Entity) (Object) this,
                next,
                () -> this.setBiomass(next)
        );
    }

    @Inject(method = "AssimilateNearbyInfected()V", at = @At(
            value = "INVOKE",
            target = "Lcom/Harbinger/Spore/Sentities/Organoids/Womb;setBiomass(I)V",
            shift = At.Shift.AFTER
    ), cancellable = true, require = 1)
    private void spore_ai$retainUnfundedInfected(CallbackInfo ci) {
        if (!this.spore_ai$growthAccepted) {
            ci.cancel();
        }
    }

    @Inject(method = "summon", at = @At("HEAD"), cancellable = true, require = 1)
    private void spore_ai$settleManagedBirth(Entity origin, boolean earlyBirth, CallbackInfo ci) {
        this.spore_ai$managedBirth =
                CalamityCultivationRuntime.isManagedWomb((Entity) (Object) this);
        this.spore_ai$earlyBirth = earlyBirth;
        this.spore_ai$birthInserted = false;
        settleGrowth(earlyBirth, true, ci);
    }

    /**
     * Does nothing on the client or for wombs without both the managed flag and a mind UUID. An
     * early birth only checks that the mind holds at least the settlement cost for a full 100
     * biomass; it deducts nothing and leaves the paid mark alone. Otherwise the cost of going from
     * the paid mark to the current biomass is deducted. If that fails, biomass returns to the paid
     * mark and a summon is cancelled. Example: paid 40, biomass 55, deduction fails, so biomass is
     * set back to 40.
     */
    private void settleGrowth(
            boolean earlyBirth,
            boolean birth,
            CallbackInfo ci
    ) {
        Entity womb = (Entity) (Object) this;
        if (!(womb.level() instanceof ServerLevel serverLevel)) {
            return;
        }

        CompoundTag data = womb.getPersistentData();
        if (!data.getBoolean("SporeAIManagedCalamityWomb")
                || !data.hasUUID("SporeAIManagedWombMind")) {
            return;
        }

        UUID mindId = data.getUUID("SporeAIManagedWombMind");
        // Missing or negative stored values are clamped to 0, and so are a negative biomass and a
        // negative config value, before any cost is computed.
        int paidBiomass = Math.max(0, data.getInt("SporeAIManagedWombPaidBiomass"));
        int biomass = Math.max(0, getBiomass());
        int nutrientPerBiomass = Math.max(
                0,
                HiveConfig.CALAMITY_NUTRIENT_PER_BIOMASS.get()
        );
        int due = earlyBirth
                ? CalamityIncubationRules.earlyBirthSettlement(
                paidBiomass,
                100,
                nutrientPerBiomass
        )
                : CalamityIncubationRules.growthCost(
                paidBiomass,
                biomass,
                nutrientPerBiomass
        );

        // Points are always read from the overworld's hive data, so wombs in every dimension draw
        // on one shared pool per mind.
        HiveWorldData hive = HiveWorldData.get(serverLevel.getServer().overworld());
        if (earlyBirth) {
            if (hive.getMindInfectionPoints(mindId) < due) {
                ci.cancel();
            }
            return;
        }

        // A due of 0 or less skips the deduction but still falls through to record the current
        // biomass as paid, so a womb that shrank lowers its paid mark.
        if (due > 0 && !hive.tryDeductMindInfectionPoints(mindId, due)) {
            setBiomass(paidBiomass);
            if (birth) {
                ci.cancel();
            }
            return;
        }
        data.putInt("SporeAIManagedWombPaidBiomass", biomass);
    }

    @Redirect(method = "summon(Lnet/minecraft/world/entity/Entity;Z)V", at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/world/level/Level;addFreshEntity(Lnet/minecraft/world/entity/Entity;)Z"
    ), require = 1)
    private boolean spore_ai$insertWombChild(Level level, Entity child) {
        // Unmanaged births are added as usual after MindLineageManager.inheritChild has processed
        // the child. Managed births are handed to insertChild, using 100 biomass for an early
        // birth or the current biomass clamped at 0 otherwise. Its result becomes the value
        // returned from addFreshEntity.
        Entity womb = (Entity) (Object) this;
        if (!this.spore_ai$managedBirth) {
            return level.addFreshEntity(MindLineageManager.inheritChild(womb, child));
        }
        this.spore_ai$birthInserted = CalamityCultivationRuntime.insertChild(
                womb,
                child,
                this.spore_ai$earlyBirth ? 100 : Math.max(0, this.getBiomass())
        );
        return this.spore_ai$birthInserted;
    }

    @Inject(method = "summon(Lnet/minecraft/world/entity/Entity;Z)V", at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/world/level/Level;addFreshEntity(Lnet/minecraft/world/entity/Entity;)Z",
            shift = At.Shift.AFTER
    ), cancellable = true, require = 1)
    private void spore_ai$retainWombAfterRejectedBirth(
            Entity origin,
            boolean earlyBirth,
            CallbackInfo ci
    ) {
        // Unmanaged births always continue. A managed birth whose child was not inserted stops the
        // rest of summon, so the womb remains.
        if (this.spore_ai$managedBirth && !this.spore_ai$birthInserted) {
            ci.cancel();
        }
    }
}
