/*
 * Intercepts a sneaking main-hand right-click by a server player on a humanoid mind. When that
 * player is the mind's favored player and holds a protective bond with it, the handler asks
 * MindSeatInteractionService to dismount. Only a successful dismount cancels the event, with
 * SUCCESS as the result. In every other case the event is left as it was, so normal interaction
 * continues.
 */
package com.sx.sporeaimod.kinetics;

import com.sx.sporeaimod.HivemindAIController;
import com.sx.sporeaimod.HumanoidMindEntity;
import com.sx.sporeaimod.MindIdentityManager;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

@EventBusSubscriber(modid = "spore_ai")
public final class MindSeatInteractionEvents {
    private MindSeatInteractionEvents() {
    }

    /**
     * Highest priority together with receiveCanceled means this runs first and still runs when
     * another handler has already canceled the click.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public static void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        // Only the main-hand event is handled, so one click is processed once.
        if (event.getHand() != InteractionHand.MAIN_HAND) {
            return;
        }

        if (!(event.getEntity() instanceof ServerPlayer player) || !player.isShiftKeyDown()) {
            return;
        }

        if (!(event.getTarget() instanceof HumanoidMindEntity mind)) {
            return;
        }

        UUID mindId = MindIdentityManager.peekMindId(mind);
        // A mind without an id, or in a different level from the player, is ignored.
        if (mindId == null || mind.level() != player.level()) {
            return;
        }

        ServerPlayer favored = HivemindAIController.getFavoredPlayer(player.serverLevel(), mindId);
        if (favored == null || !favored.getUUID().equals(player.getUUID())) {
            return;
        }

        // Shift-dismount is reserved for the favored player. Other players keep ordinary interactions.
        if (!HivemindAIController.hasProtectiveBond(player, mindId)) {
            return;
        }

        // If the dismount fails, the event is left untouched so ordinary handlers still act.
        if (!MindSeatInteractionService.tryDismount(player, mind)) {
            return;
        }

        // Consume the interaction so no other handler acts on it.
        event.setCancellationResult(InteractionResult.SUCCESS);
        event.setCanceled(true);
    }
}
