/*
 * Lets NativeYsmCalamityBridge take over rendering of the Verfalldrachen in DrakeRenderer. At the
 * head of render, beginVerfall decides whether the bridge handles this frame. While it does, the
 * native tail, tentacle and chain sub-renders are cancelled, and at return VerfallEffectVisual
 * draws the effects instead. Each return from render calls endVerfall and clears the flag, so the
 * next render starts fresh.
 */
package com.sx.sporeaimod.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.sx.sporeaimod.NativeYsmCalamityBridge;
import com.sx.sporeaimod.VerfallEffectVisual;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "com.Harbinger.Spore.Client.Renderers.DrakeRenderer", remap = false)
public abstract class VerfallYsmRendererMixin {
    /**
     * True only between the head and a return of a render call that the bridge accepted.
     * Sub-renders called outside such a window see false and run natively.
     */
    @Unique private boolean spore_ai$handled;

    @Inject(
            method = "render(Lcom/Harbinger/Spore/Sentities/Calamities/Verfalldrachen;FFLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V",
            at = @At("HEAD"),
            require = 1
    )
    private void spore_ai$begin(
            @Coerce LivingEntity drake,
            float entityYaw,
            float partialTick,
            PoseStack poseStack,
            MultiBufferSource buffers,
            int packedLight,
            CallbackInfo ci
    ) {
        this.spore_ai$handled = NativeYsmCalamityBridge.beginVerfall(
                drake,
                entityYaw,
                partialTick,
                poseStack,
                buffers,
                packedLight
        );
    }

    @Inject(method = "renderTail", at = @At("HEAD"), cancellable = true, require = 1)
    private void spore_ai$tail(CallbackInfo ci) {
        if (this.spore_ai$handled) ci.cancel();
    }

    @Inject(method = "renderTentacle", at = @At("HEAD"), cancellable = true, require = 1)
    private void spore_ai$tentacle(CallbackInfo ci) {
        if (this.spore_ai$handled) ci.cancel();
    }

    @Inject(method = "renderChain", at = @At("HEAD"), cancellable = true, require = 1)
    private void spore_ai$oldElectricOrigin(CallbackInfo ci) {
        if (this.spore_ai$handled) ci.cancel();
    }

    @Inject(
            method = "render(Lcom/Harbinger/Spore/Sentities/Calamities/Verfalldrachen;FFLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V",
            at = @At("RETURN"),
            require = 1
    )
    private void spore_ai$end(
            @Coerce LivingEntity drake,
            float entityYaw,
            float partialTick,
            PoseStack poseStack,
            MultiBufferSource buffers,
            int packedLight,
            CallbackInfo ci
    ) {
        // Effects are drawn only for frames the bridge handled, using the same pose stack and
        // buffers render received.
        if (this.spore_ai$handled) {
            VerfallEffectVisual.render(
                    drake,
                    partialTick,
                    poseStack,
                    buffers
            );
        }
        // Called whether or not the frame was handled, so every beginVerfall is matched by an
        // endVerfall.
        NativeYsmCalamityBridge.endVerfall();
        this.spore_ai$handled = false;
    }
}
