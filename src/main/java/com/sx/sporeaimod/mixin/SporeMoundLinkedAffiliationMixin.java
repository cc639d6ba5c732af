/*
 * This is the Mound version of the link hook, taking a primitive boolean. At the head of
 * setLinked, a link is cancelled when MindLineageManager rejects it. Otherwise, including when
 * unlinking, the change is reported through onLinkedChanged before the original setter continues.
 */
package com.sx.sporeaimod.mixin;

import com.sx.sporeaimod.MindLineageManager;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Tracks Mound link changes; a new link is refused unless the Mound may accept it. */
@Mixin(targets = "com.Harbinger.Spore.Sentities.Organoids.Mound", remap = false)
public abstract class SporeMoundLinkedAffiliationMixin {

    /**
     * With require = 0, loading still succeeds if Mound declares no setLinked(boolean).
     */
    @Inject(method = "setLinked", at = @At("HEAD"), cancellable = true,
            require = 0)
    private void spore_ai$trackOfficialLink(boolean linked, CallbackInfo ci) {
        Entity entity = (Entity) (Object) this;
        if (linked && !MindLineageManager.canAcceptOfficialLink(entity)) {
            ci.cancel();
            return;
        }
        MindLineageManager.onLinkedChanged(entity, linked);
    }
}
