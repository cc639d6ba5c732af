/*
 * This hook runs at the head of Infected.setLinked. A call that would link is cancelled outright
 * when MindLineageManager refuses the link, so the native setter never runs. Every other call,
 * including unlinking, is reported through onLinkedChanged before the native setter proceeds.
 */
package com.sx.sporeaimod.mixin;

import com.sx.sporeaimod.MindLineageManager;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Tracks official link changes; a new link is refused unless the entity
 * may accept it.
 */
@Mixin(targets = "com.Harbinger.Spore.Sentities.BaseEntities.Infected", remap = false)
public abstract class SporeLinkedAffiliationMixin {

    @Inject(method = "setLinked", at = @At("HEAD"), cancellable = true,
            require = 0)
    private void spore_ai$trackOfficialLink(Boolean linked, CallbackInfo ci) {
        Entity entity = (Entity) (Object) this;
        // Boolean.TRUE.equals treats a null argument as unlinking instead of failing on unboxing.
        boolean linking = Boolean.TRUE.equals(linked);
        if (linking && !MindLineageManager.canAcceptOfficialLink(entity)) {
            ci.cancel();
            return;
        }
        MindLineageManager.onLinkedChanged(entity, linking);
    }
}
