/*
 * Handles the server-side transitions when a mind's core dies. Destroying the tracked proto starts
 * native recovery, records the dimension, notifies achievements, deactivates the war-territory
 * core, drops pending chat commands and AI transactions, and returns an event with the new state.
 * Destroying a tumor while its mind is in tumor recovery goes to fallbackNativeRecovery. That
 * method makes the world data fall back, archives a mind left permanently dead, and runs the
 * lineage and achievement follow-up only for eligible fallbacks. All mind state is read and
 * written through the overworld's HiveWorldData, whatever level the event happened in.
 */
package com.sx.sporeaimod;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;

/** Server-authoritative lifecycle operations across native recovery and permadeath. */
public final class MindCoreLifecycleService {
    private MindCoreLifecycleService() {
    }

    public static MindCoreLifecycleEvent onTrackedProtoDestroyed(ServerLevel level, Mob proto, long now) {
        if (level == null || proto == null) {
            return null;
        }

        // Mind state is stored once on the overworld, so a core destroyed in another dimension
        // updates the same record.
        HiveWorldData hive = HiveWorldData.get(level.getServer().overworld());
        // A null id, or a proto that is not the tracked core for its mind, returns null, and no
        // lifecycle changes are made.
        UUID mindId = MindIdentityManager.ensureMindId(proto);
        if (mindId == null
                || !hive.isTrackedProto(mindId, proto)) {
            return null;
        }

        UUID coreEntityId = proto.getUUID();
        hive.beginNativeRecovery(mindId, coreEntityId, now, proto.blockPosition());
        hive.setNativeRecoveryDimension(
                mindId,
                level.dimension().location().toString()
        );
        MindRecoveryAchievementManager.onNativeRecoveryStarted(
                level,
                mindId,
                proto.blockPosition()
        );
        WarTerritoryService.deactivateCore(level, mindId, now);
        WarCommandServerChatBridge.invalidatePendingForMind(mindId);
        HivemindAIController.invalidateLifecycleTransactions(mindId);

        // Death count, remaining lives and respawn time are read after beginNativeRecovery, so
        // they show the state that call produced.
        return new MindCoreLifecycleEvent(
                MindCoreLifecycleEvent.Type.CORE_DESTROYED,
                mindId,
                coreEntityId,
                now,
                hive.getDeathCount(mindId),
                hive.getRemainingLives(mindId),
                MindCoreLifecycleEvent.State.REMNANT_RECOVERY,
                hive.getRespawnAt(mindId)
        );

    }

    /**
     * Falls back from native tumor recovery when the destroyed tumor belongs to
     * a mind in that recovery.
     */
    public static boolean onTrackedTumorDestroyed(ServerLevel level, Mob tumor, long now) {
        if (level == null || tumor == null
                || !MindIdentityManager.isHiveTumor(tumor)) {
            return false;
        }

        HiveWorldData hive = HiveWorldData.get(level.getServer().overworld());
        UUID mindId = MindIdentityManager.peekMindId(tumor);

        // Short-circuits, so the fallback runs only for a tumor with a mind id whose mind is in
        // tumor recovery. Every other case returns false.
        return mindId != null
                && hive.isNativeTumorRecovery(mindId)
                && fallbackNativeRecovery(level, mindId, now);
    }

    /**
     * Acts only on an active native recovery; returns whether the fallback was
     * eligible for the lineage and achievement follow-up.
     */
    public static boolean fallbackNativeRecovery(
            ServerLevel level,
            UUID mindId,
            long now
    ) {
        if (level == null || mindId == null) {
            return false;
        }
        HiveWorldData hive = HiveWorldData.get(level.getServer().overworld());

        boolean wasNativeRecovery = hive.isNativeRecoveryActive(mindId);
        // Without an active native recovery nothing changes, and false is returned.
        if (!wasNativeRecovery) {
            return false;
        }
        // Lives and the recovery origin are captured before the fallback, which may change them.
        // The before/after lives feed the eligibility check, and the origin is used for archiving.
        int livesBefore = hive.getRemainingLives(mindId);
        BlockPos recoveryOrigin = hive.getNativeRecoveryOrigin(mindId);
        hive.fallbackNativeRecovery(mindId, now);
        boolean recoveryStillActiveAfter =
                hive.isNativeRecoveryActive(mindId);
        int livesAfter = hive.getRemainingLives(mindId);
        boolean permanentlyDeadAfter = hive.isPermanentlyDead(mindId);
        boolean eligible = MindRecoveryAchievementRules
                .fallbackEligible(
                        wasNativeRecovery,
                        recoveryStillActiveAfter,
                        livesBefore,
                        livesAfter,
                        permanentlyDeadAfter
                );
        // Archiving depends only on the mind ending permanently dead, so it happens even when the
        // fallback is not eligible.
        if (permanentlyDeadAfter) {
            MindWorldRebirthManager.archivePermanentlyDeadMind(
                    level,
                    mindId,
                    recoveryOrigin
            );
        }
        if (!eligible) {
            return false;
        }

        // Reached only for eligible fallbacks: the lineage is deactivated before the achievement
        // hook runs.
        MindLineageManager.deactivateLineage(level, mindId);
        MindRecoveryAchievementManager.onNativeRecoveryFallback(
                level,
                mindId
        );
        return true;
    }
}
