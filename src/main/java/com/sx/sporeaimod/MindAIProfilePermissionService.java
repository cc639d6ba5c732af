/*
 * Server-side checks for viewing and editing a mind's AI profile and for managing editor grants. A
 * mind is viewable when the hive knows its id or it is archived. Editing also needs a mind that is
 * not archived, and then MindAIProfilePermissionRules decides from the configured mode, operator
 * status, and global and per-mind grants. Grant and revoke calls work only for players at
 * permission level 2 or higher; per-mind ones also need the mind to be viewable, and each returns
 * whether the stored grants changed.
 */
package com.sx.sporeaimod;

import com.sx.sporeaimod.ai.MindAIProfilePermissionMode;
import com.sx.sporeaimod.ai.MindAIProfilePermissionRules;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

public final class MindAIProfilePermissionService {
    private MindAIProfilePermissionService() {
    }

    public static boolean canView(ServerPlayer player, UUID mindId) {
        if (player == null || mindId == null) return false;
        // All data is read from the overworld, so the player's current dimension does not matter.
        HiveWorldData hive = HiveWorldData.get(player.serverLevel().getServer().overworld());
        MultiMindWorldData multi = MultiMindWorldData.get(player.serverLevel().getServer().overworld());
        return hive.getKnownMindIds().contains(mindId) || multi.getArchivedMindIds().contains(mindId);
    }

    public static boolean canEdit(ServerPlayer player, UUID mindId) {
        if (!canView(player, mindId)) return false;
        MultiMindWorldData multi = MultiMindWorldData.get(player.serverLevel().getServer().overworld());
        // Archived minds can be viewed but never edited, whatever the grants.
        if (multi.isArchived(mindId)) return false;
        boolean isOp = canManagePermissions(player);
        MindAIAccessWorldData access = MindAIAccessWorldData.get(player.serverLevel().getServer().overworld());
        // Falls back to HYBRID when the config value holder is null.
        MindAIProfilePermissionMode mode = MultiMindConfig.AI_PROFILE_PERMISSION_MODE == null
                ? MindAIProfilePermissionMode.HYBRID
                : MultiMindConfig.AI_PROFILE_PERMISSION_MODE.get();
        return MindAIProfilePermissionRules.canEdit(
                mode,
                isOp,
                access.isGlobalEditor(player.getUUID()),
                access.isMindEditor(mindId, player.getUUID())
        );
    }

    public static boolean canManagePermissions(ServerPlayer player) {
        // Permission level 2 or higher counts as operator for these checks.
        return player != null && player.createCommandSourceStack().hasPermission(2);
    }

    public static boolean grantGlobalEditor(ServerPlayer actor, UUID playerId) {
        // Short-circuits, so the saved data is not touched when the actor lacks permission; a null
        // playerId gives false.
        return canManagePermissions(actor) && MindAIAccessWorldData.get(actor.serverLevel().getServer().overworld()).grantGlobalEditor(playerId);
    }

    public static boolean revokeGlobalEditor(ServerPlayer actor, UUID playerId) {
        return canManagePermissions(actor) && MindAIAccessWorldData.get(actor.serverLevel().getServer().overworld()).revokeGlobalEditor(playerId);
    }

    public static boolean grantMindEditor(ServerPlayer actor, UUID mindId, UUID playerId) {
        // The mind must be viewable, so grants cannot be made or removed for ids that neither the
        // hive nor the archive knows.
        return canManagePermissions(actor)
                && canView(actor, mindId)
                && MindAIAccessWorldData.get(actor.serverLevel().getServer().overworld()).grantMindEditor(mindId, playerId);
    }

    public static boolean revokeMindEditor(ServerPlayer actor, UUID mindId, UUID playerId) {
        return canManagePermissions(actor)
                && canView(actor, mindId)
                && MindAIAccessWorldData.get(actor.serverLevel().getServer().overworld()).revokeMindEditor(mindId, playerId);
    }
}
