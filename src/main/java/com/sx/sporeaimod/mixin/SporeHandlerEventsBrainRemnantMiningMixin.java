/*
 * Every setCanceled call inside HandlerEvents.onLeftClickBlock is intercepted. A request to cancel
 * is dropped when the clicked block's registry key is spore:brain_remnants, so that left click
 * goes ahead. Every other call, including setCanceled(false), is passed to the event unchanged.
 */
package com.sx.sporeaimod.mixin;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/** Keeps Spore's brain remnants minable by skipping the left-click cancellation on them. */
@Mixin(targets = "com.Harbinger.Spore.Sevents.HandlerEvents", remap = false)
public abstract class SporeHandlerEventsBrainRemnantMiningMixin {

    /**
     * With require = 1, loading fails if onLeftClickBlock contains no such setCanceled call.
     */
    @Redirect(method = "onLeftClickBlock",
              at = @At(value = "INVOKE",
                       target = "Lnet/neoforged/neoforge/event/entity/player/"
                               + "PlayerInteractEvent$LeftClickBlock;setCanceled(Z)V"),
              require = 1)
    private static void spore_ai$preserveBrainRemnantMining(
            PlayerInteractEvent.LeftClickBlock event, boolean canceled) {
        // Example: a cancel request on spore:brain_remnants returns without touching the event. A
        // cancel request on stone, or any call with canceled false, applies the original value.
        if (canceled && spore_ai$isBrainRemnant(event)) return;
        event.setCanceled(canceled);
    }

    private static boolean spore_ai$isBrainRemnant(
            PlayerInteractEvent.LeftClickBlock event) {
        ResourceLocation blockId = BuiltInRegistries.BLOCK.getKey(
                event.getLevel().getBlockState(event.getPos()).getBlock());
        // The block is read from the event's level at the event's position, and its registry key
        // is compared by namespace and path. The null check covers a block with no key.
        return blockId != null
                && "spore".equals(blockId.getNamespace())
                && "brain_remnants".equals(blockId.getPath());
    }
}
