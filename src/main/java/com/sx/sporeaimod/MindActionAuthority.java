/*
 * Gathers a mind's lifecycle flags from hive and multi-mind world data, both read from the
 * overworld, and hands them to MindLifecycleRules for the final yes-or-no decision.
 */
package com.sx.sporeaimod;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

/** Server-side check whether a mind may currently execute real-world actions for a player. */
public final class MindActionAuthority {
    private MindActionAuthority() {
    }

    public static boolean canExecuteWorldActions(ServerPlayer player, UUID mindId) {
        // A missing player or mind id yields false without touching world data.
        if (player == null || mindId == null) return false;
        UUID activeMindId = MindIdentityManager.resolveActiveMind(player);
        HiveWorldData hive = HiveWorldData.get(player.serverLevel().getServer().overworld());
        // Native recovery denies actions before any other flag is read.
        if (hive.isNativeRecoveryActive(mindId)) return false;
        MultiMindWorldData multi = MultiMindWorldData.get(player.serverLevel().getServer().overworld());
        // The mind counts as hibernating while this game time is still below its stored
        // hibernation deadline.
        long now = player.serverLevel().getGameTime();
        boolean humanForm = hive.getMetaState(mindId) == MetamorphosisManager.STATE_HUMAN;
        return MindLifecycleRules.canExecuteWorldActions(
                mindId.equals(activeMindId),
                multi.isArchived(mindId),
                hive.isPermanentlyDead(mindId),
                now < hive.getHibernationUntil(mindId),
                humanForm,
                hive.isMindGirlDormant(mindId),
                hive.hasTrackedProto(mindId));
    }
}
