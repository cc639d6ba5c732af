/*
 * Converts a player's chat message into a primary-behavior change for that player's active mind.
 * MindPrimaryBehaviorSpeechRules matches the text first. The active mind is then checked for
 * world-action authority and for being loaded, alive and in the player's level before the behavior
 * service is called.
 */
package com.sx.sporeaimod.behavior;

import com.sx.sporeaimod.HumanoidMindEntity;
import com.sx.sporeaimod.MindActionAuthority;
import com.sx.sporeaimod.MindIdentityManager;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.ServerChatEvent;

@EventBusSubscriber(modid = "spore_ai")
public final class MindPrimaryBehaviorSpeechIntent {
    private MindPrimaryBehaviorSpeechIntent() {
    }

    @SubscribeEvent
    public static void onServerChat(ServerChatEvent event) {
        // An empty result means the message names no behavior, so ordinary chat leaves here before
        // any mind lookup is done.
        var requested = MindPrimaryBehaviorSpeechRules.resolve(event.getMessage().getString());
        if (requested.isEmpty()) {
            return;
        }
        var player = event.getPlayer();
        var mindId = MindIdentityManager.resolveActiveMind(player);
        if (mindId == null || !MindActionAuthority.canExecuteWorldActions(player, mindId)) {
            return;
        }
        var entity = MindIdentityManager.findMindEntity(player.serverLevel().getServer(), mindId);
        // The entity must be a living HumanoidMindEntity in the same level object as the player;
        // any other case drops the request silently.
        if (!(entity instanceof HumanoidMindEntity) || !entity.isAlive() || entity.level() != player.level()) {
            return;
        }
        var behavior = requested.get();
        // FOLLOW has its own service call aimed at the player, while every other behavior uses the
        // generic authorized switch with the requested value.
        if (behavior == MindPrimaryBehavior.FOLLOW) {
            MindPrimaryBehaviorService.followToPlayerAuthorized(player, entity.getId());
        } else {
            MindPrimaryBehaviorService.switchAuthorized(player, entity.getId(), behavior);
        }
    }
}
