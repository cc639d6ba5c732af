/*
 * Deletes everything tied to an archived mind. The mind must still be marked archived in the
 * overworld multi-mind data, otherwise nothing is touched. In-memory caches and listeners are
 * cleared first, then overworld saved data, then the mind's entities in every loaded level. The
 * archive record is removed last.
 */
package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

/** Removes the data owned by an archived mind and discards its entities. */
public final class MindDataPurgeService {
    private MindDataPurgeService() {}

    /**
     * Returns false for null arguments or an unarchived mind, and true once the full purge has
     * run.
     */
    public static boolean purgeArchivedMind(ServerLevel level, UUID mindId) {
        if (level == null || mindId == null) return false;
        MinecraftServer server = level.getServer();
        HiveWorldData hive = HiveWorldData.get(server.overworld());
        MultiMindWorldData multi = MultiMindWorldData.get(server.overworld());
        if (!multi.isArchived(mindId)) return false;

        WarCommandServerChatBridge.invalidatePendingForMind(mindId);
        HivemindAIController.forgetCachedMind(mindId);
        MindAttentionTracker.global().clearMind(mindId);
        MindRelationChatListener.clearMind(server, mindId);
        MindRelationContextCache.clearMind(mindId);
        hive.purgeMindPrivateData(mindId);
        MindAIAccessWorldData.get(level.getServer().overworld()).purgeMind(mindId);
        MindPersonalitySavedData.get(server.overworld()).purgeMind(mindId);
        MindAchievementWorldData.get(server.overworld()).clearInfectionGenerationProgress(mindId);
        multi.clearRelationsFor(mindId);
        multi.clearWarCampaignsFor(mindId);
        multi.removeWarTheaterStateFor(mindId);
        multi.removeLineageForMind(mindId);
        multi.anonymizeWorldRebirthOrigin(mindId);
        MindLineageManager.orphanAffiliatedUnits(server.overworld(), mindId);
        for (ServerLevel loaded : server.getAllLevels()) {
            // Matches are collected before any are discarded, so removal never changes the entity
            // collection while it is being iterated.
            List<Entity> matches = new ArrayList<>();
            for (Entity entity : loaded.getAllEntities()) {
                if (MindIdentityManager.isMindEntity(entity)
                        && mindId.equals(MindIdentityManager.peekMindId(entity))) {
                    matches.add(entity);
                }
            }
            for (Entity entity : matches) {
                entity.discard();
            }
        }
        // Done last, so if an earlier step throws, the mind stays archived and the purge can be
        // run again.
        multi.removeArchive(mindId);
        return true;
    }
}
