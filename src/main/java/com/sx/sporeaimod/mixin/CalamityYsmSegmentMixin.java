/*
 * Runs at the start of every entity render call on the dispatcher and skips that whole render
 * whenever NativeYsmCalamityBridge.hideSegment reports true for the entity; any other entity
 * renders normally.
 */
package com.sx.sporeaimod.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.sx.sporeaimod.NativeYsmCalamityBridge;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = EntityRenderDispatcher.class, remap = false)
public abstract class CalamityYsmSegmentMixin {

    /**
     * require = 1 makes mixin application fail loudly if the render method is not found, instead
     * of silently dropping the hook.
     */
    @Inject(method = "render", at = @At("HEAD"), cancellable = true, require = 1)
    private <E extends Entity> void spore_ai$segment(E entity, double x, double y, double z,
                                                     float yaw, float partial, PoseStack poses,
                                                     MultiBufferSource buffers, int light,
                                                     CallbackInfo callback) {
        if (NativeYsmCalamityBridge.hideSegment(entity)) {
            callback.cancel();
        }
    }
}
