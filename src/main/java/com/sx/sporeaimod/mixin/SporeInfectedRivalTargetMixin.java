/*
 * When an Infected finishes its constructor, its public TARGET_SELECTOR predicate is replaced. The
 * new predicate comes from NativeRivalTargetBridge.wrap, which is given the entity as a Mob
 * together with the predicate the constructor set. Injecting at RETURN ensures the native selector
 * is already assigned before it is wrapped, and each instance wraps only its own field.
 */
package com.sx.sporeaimod.mixin;

import com.sx.sporeaimod.NativeRivalTargetBridge;

import java.util.function.Predicate;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Wraps the native Infected target selector so native rivals can be targeted. */
@Mixin(targets = "com.Harbinger.Spore.Sentities.BaseEntities.Infected", remap = false)
public abstract class SporeInfectedRivalTargetMixin {

    @Shadow
    public Predicate<LivingEntity> TARGET_SELECTOR;

    @Inject(method = "<init>", at = @At("RETURN"))
    private void spore_ai$wrapNativeInfectedRivalSelector(CallbackInfo ci) {
        TARGET_SELECTOR = NativeRivalTargetBridge.wrap((Mob) (Object) this, TARGET_SELECTOR);
    }
}
