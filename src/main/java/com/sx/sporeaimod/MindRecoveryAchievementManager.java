/*
 * Grants recovery achievements and tracks "vigils": a player who is near a mind's native recovery
 * when it starts, stays within range, and is still there when a tumor-backed recovery completes
 * earns recovery_vigil. The recovery hooks open, update and close vigils in a static map keyed by
 * player and mind. A once-per-second tick drops vigils whose player has left range, gone offline,
 * or whose mind is archived, permanently dead or no longer recovering. The map is cleared on
 * server start and pruned on logout.
 */
package com.sx.sporeaimod;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "spore_ai")
public final class MindRecoveryAchievementManager {
    /**
     * At most one vigil per player and mind; opening another vigil for the same pair replaces the
     * old one.
     */
    private static final Map<VigilKey, RecoveryVigil> VIGILS = new HashMap<>();

    private MindRecoveryAchievementManager() {
    }

    /**
     * The start achievement goes to the mind's recipient in every case, but a vigil opens only
     * when that recipient is online, in the same dimension and within the radius of origin.
     */
    static void onNativeRecoveryStarted(ServerLevel level, UUID mindId, BlockPos origin) {
        if (level == null || mindId == null || origin == null) {
            return;
        }
        MindAchievementService.grantOrQueueForMind(level, mindId, "native_recovery_started");
        HiveWorldData hive = HiveWorldData.get(level.getServer().overworld());
        UUID playerId = MindAchievementService.persistedRecipientId(hive, mindId);
        if (playerId == null) {
            return;
        }
        ServerPlayer player = level.getServer().getPlayerList().getPlayer(playerId);
        if (player == null) {
            return;
        }
        boolean sameDimension = player.level().dimension().equals(level.dimension());
        double distanceSquared = distanceSquared(player, origin);
        if (!MindRecoveryAchievementRules.withinVigilRadius(true, sameDimension, distanceSquared)) {
            return;
        }
        // immutable() keeps a mutable position passed in from changing the stored origin. Any
        // existing vigil for the pair is reset with sawTumor false.
        VIGILS.put(
                new VigilKey(playerId, mindId),
                new RecoveryVigil(level.dimension(), origin.immutable(), false)
        );
    }

    /**
     * Marks every open vigil for this mind as having seen the tumor stage; vigils for other minds
     * are rebuilt unchanged.
     */
    static void onTumorRecoveryStarted(ServerLevel level, UUID mindId) {
        if (level == null || mindId == null) {
            return;
        }
        MindAchievementService.grantOrQueueForMind(level, mindId, "tumor_recovery_started");
        VIGILS.replaceAll((key, vigil) -> key.mindId().equals(mindId)
                ? new RecoveryVigil(vigil.dimension(), vigil.origin(), true)
                : vigil);
    }

    /**
     * Closes every vigil for the mind. recovery_vigil is granted only when the tumor stage was
     * seen, the mind is neither archived nor permanently dead, and the player is still in range.
     * Offline players get infinite distance and fail the radius test, so grantToPlayer never
     * receives null.
     */
    static void onNativeRecoveryCompleted(ServerLevel level, UUID mindId) {
        if (level == null || mindId == null) {
            return;
        }
        MindAchievementService.grantOrQueueForMind(level, mindId, "native_recovery_completed");
        HiveWorldData hive = HiveWorldData.get(level.getServer().overworld());
        MultiMindWorldData multi = MultiMindWorldData.get(level.getServer().overworld());
        VIGILS.entrySet().removeIf(entry -> {
            if (!entry.getKey().mindId().equals(mindId)) {
                return false;
            }
            RecoveryVigil vigil = entry.getValue();
            ServerPlayer player = level.getServer().getPlayerList().getPlayer(entry.getKey().playerId());
            boolean online = player != null;
            boolean sameDimension = online && player.level().dimension().equals(vigil.dimension());
            double distanceSquared = online ? distanceSquared(player, vigil.origin()) : Double.POSITIVE_INFINITY;
            if (vigil.sawTumor()
                    && !multi.isArchived(mindId)
                    && !hive.isPermanentlyDead(mindId)
                    && MindRecoveryAchievementRules.withinVigilRadius(online, sameDimension, distanceSquared)) {
                MindAchievementService.grantToPlayer(player, "recovery_vigil");
            }
            return true;
        });
    }

    /**
     * Fallback ends the recovery, so every vigil for the mind is discarded without a grant.
     */
    static void onNativeRecoveryFallback(ServerLevel level, UUID mindId) {
        if (level == null || mindId == null) {
            return;
        }
        MindAchievementService.grantOrQueueForMind(level, mindId, "native_recovery_fallback");
        VIGILS.keySet().removeIf(key -> key.mindId().equals(mindId));
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // Runs only when overworld game time is a multiple of 20, i.e. once per second at normal
        // tick rate, and skips work when nothing is tracked.
        if (server.overworld().getGameTime() % 20L != 0L || VIGILS.isEmpty()) {
            return;
        }
        HiveWorldData hive = HiveWorldData.get(server.overworld());
        MultiMindWorldData multi = MultiMindWorldData.get(server.overworld());
        VIGILS.entrySet().removeIf(entry -> {
            VigilKey key = entry.getKey();
            RecoveryVigil vigil = entry.getValue();
            if (multi.isArchived(key.mindId())
                    || hive.isPermanentlyDead(key.mindId())
                    || !hive.isNativeRecoveryActive(key.mindId())) {
                return true;
            }
            ServerPlayer player = server.getPlayerList().getPlayer(key.playerId());
            boolean online = player != null;
            boolean sameDimension = online && player.level().dimension().equals(vigil.dimension());
            double distanceSquared = online ? distanceSquared(player, vigil.origin()) : Double.POSITIVE_INFINITY;
            return !MindRecoveryAchievementRules.withinVigilRadius(online, sameDimension, distanceSquared);
        });
    }

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        VIGILS.clear();
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        UUID playerId = event.getEntity().getUUID();
        VIGILS.keySet().removeIf(key -> key.playerId().equals(playerId));
    }

    /**
     * Squared distance to the block's centre. For example, a player at (10.5, 64, 10.5) and origin
     * (10, 64, 10) gives dy = -0.5, so the result is 0.25.
     */
    private static double distanceSquared(ServerPlayer player, BlockPos origin) {
        double dx = player.getX() - (origin.getX() + 0.5D);
        double dy = player.getY() - (origin.getY() + 0.5D);
        double dz = player.getZ() - (origin.getZ() + 0.5D);
        return dx * dx + dy * dy + dz * dz;
    }

    private record VigilKey(UUID playerId, UUID mindId) {
    }

    private record RecoveryVigil(ResourceKey<Level> dimension, BlockPos origin, boolean sawTumor) {
    }
}
