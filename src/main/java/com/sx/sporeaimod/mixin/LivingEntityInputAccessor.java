/*
 * Mixin-generated getter for LivingEntity's private jumping input flag, so mod code can read it.
 */
package com.sx.sporeaimod.mixin;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(LivingEntity.class)
public interface LivingEntityInputAccessor {
    @Accessor("jumping")
    boolean sporeAi$isJumping();
}
