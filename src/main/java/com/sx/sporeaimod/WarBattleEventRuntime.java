/*
 * Runs battle events in the world on each tick. For every loaded, non-dormant war front, it builds
 * conditions for each of the front's two minds, asks WarBattleEventRules.select for an event,
 * records it, and plays particles and a sound at the front's midpoint. It then does the same for
 * each campaign mind's native recovery site, using the RECOVERY_DEFENSE condition. One history
 * list per server is kept in a weak map, and every selection, append and prune on that list
 * happens while holding the map's lock. A chosen FRONT_BREACH also notifies the strategy service.
 */
package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

public final class WarBattleEventRuntime {
    /**
     * Weak keys let a server's history be dropped once the server object is no longer referenced;
     * WeakHashMap is not synchronized, which is why every access locks on it.
     */
    private static final Map<MinecraftServer, List<WarBattleEventRules.Record>> HISTORY =
            new WeakHashMap<>();

    private WarBattleEventRuntime() {
    }

    /**
     * Drops all recorded events for the server, so its cooldowns and active count start from
     * empty.
     */
    public static void clear(MinecraftServer server) {
        synchronized (HISTORY) {
            HISTORY.remove(server);
        }
    }

    public static void tick(MinecraftServer server, MultiMindWorldData state, long now) {
        if (server == null || state == null) {
            return;
        }

        Set<UUID> loadedFrontIds = WarDetachmentRuntime.loadedFrontIds(server, state);
        // Nodes are indexed by id so each front can look up its two ends; if an id repeats, the
        // last node listed is kept.
        Map<UUID, TerritoryNodeRecord> nodes = new HashMap<>();
        for (TerritoryNodeRecord node : state.getTerritoryNodes()) {
            if (node != null) {
                nodes.put(node.nodeId(), node);
            }
        }

        // A front is skipped unless it is loaded and not dormant, both end nodes are known and in
        // one dimension, and the chunk at their midpoint is loaded.
        for (WarFrontRecord front : state.getWarFronts()) {
            if (front == null
                    || !loadedFrontIds.contains(front.frontId())
                    || front.status() == WarFrontStatus.DORMANT) {
                continue;
            }
            TerritoryNodeRecord first = nodes.get(front.firstNodeId());
            TerritoryNodeRecord second = nodes.get(front.secondNodeId());
            if (first == null || second == null
                    || !first.dimension().equals(second.dimension())) {
                continue;
            }
            ServerLevel level = level(server, first.dimension());
            BlockPos at = midpoint(first, second);
            if (level == null || !level.hasChunkAt(at)) {
                continue;
            }

            UUID campaignId = WarStrategyFactRules.campaignIdFor(
                    front.firstMindId(), front.secondMindId());
            // Both minds are evaluated in turn with the same front scope. Because cooldowns match
            // on scope, an event chosen for the first mind cools that kind down for the second,
            // which then gets its next held condition instead.
            presentFor(server, state, level, front, first, second, campaignId,
                    front.firstMindId(), now, at);
            presentFor(server, state, level, front, first, second, campaignId,
                    front.secondMindId(), now, at);
        }
        presentRecoverySites(server, state, now);
    }

    /**
     * Builds this mind's conditions from the front status, capture progress on either node and its
     * core-siege objective, then lets the rules pick one event.
     */
    private static void presentFor(MinecraftServer server,
                                   MultiMindWorldData state,
                                   ServerLevel level,
                                   WarFrontRecord front,
                                   TerritoryNodeRecord first,
                                   TerritoryNodeRecord second,
                                   UUID campaignId,
                                   UUID mindId,
                                   long now,
                                   BlockPos at) {
        List<WarBattleEventRules.Condition> conditions = new ArrayList<>();
        if (front.status() == WarFrontStatus.BREACHED) {
            conditions.add(WarBattleEventRules.Condition.FRONT_BREACH);
        }
        if (front.status() == WarFrontStatus.SCOUTING) {
            conditions.add(WarBattleEventRules.Condition.SCOUTING_CONTACT);
        }
        // Capture progress on either end counts, whichever side is doing the capturing.
        if (first.captureProgress() > 0.0D
                || second.captureProgress() > 0.0D) {
            conditions.add(WarBattleEventRules.Condition.NODE_SIEGE);
        }
        // This mind's objective on the front and the node held by the other side.
        WarFrontRecord.Objective objective = mindId.equals(front.firstMindId())
                ? front.firstObjective() : front.secondObjective();
        TerritoryNodeRecord opposing = mindId.equals(front.firstMindId())
                ? second : first;
        // CORE_SIEGE needs both the siege-core objective and an opposing node of kind CORE.
        if (objective == WarFrontRecord.Objective.SIEGE_CORE
                && opposing.kind() == TerritoryNodeKind.CORE) {
            conditions.add(WarBattleEventRules.Condition.CORE_SIEGE);
        }
        // With no conditions, select would return null anyway; returning here avoids taking the
        // lock.
        if (conditions.isEmpty()) {
            return;
        }

        // Select, append and prune run under one lock, so no other caller can choose from a
        // history that lacks this event.
        synchronized (HISTORY) {
            List<WarBattleEventRules.Record> history =
                    HISTORY.computeIfAbsent(server, ignored -> new ArrayList<>());
            WarBattleEventRules.Record selected = WarBattleEventRules.select(
                    new WarBattleEventRules.Conditions(campaignId, mindId, front.frontId(), conditions),
                    history, now);
            if (selected == null) {
                return;
            }
            history.add(selected);
            // The pruned result is copied back into the same list object, so the map keeps one
            // list instance that is edited in place.
            List<WarBattleEventRules.Record> pruned = WarBattleEventRules.pruneHistory(history);
            history.clear();
            history.addAll(pruned);
            show(level, at, selected.kind());
            // Only a breach reaches the strategy service, together with the current theater config
            // snapshot.
            if (selected.kind() == WarBattleEventRules.Kind.FRONT_BREACH) {
                WarStrategyService.notifyTrigger(server, state,
                        WarTheaterConfig.snapshot(), campaignId, mindId,
                        WarStrategyTrigger.FRONT_BREACH, now);
            }
        }
    }

    /**
     * Runs for every campaign, loaded or not; whether a site is shown is decided for each mind by
     * WarRecoveryEventSiteRules.presentable.
     */
    private static void presentRecoverySites(MinecraftServer server,
                                             MultiMindWorldData state,
                                             long now) {
        HiveWorldData hive = HiveWorldData.get(server.overworld());
        for (var campaign : state.getAllWarCampaigns()) {
            if (campaign == null) continue;
            UUID campaignId = WarStrategyFactRules.campaignIdFor(
                    campaign.firstMindId(), campaign.secondMindId());
            presentRecoverySite(server, hive, campaignId,
                    campaign.firstMindId(), now);
            presentRecoverySite(server, hive, campaignId,
                    campaign.secondMindId(), now);
        }
    }

    private static void presentRecoverySite(MinecraftServer server,
                                            HiveWorldData hive,
                                            UUID campaignId,
                                            UUID mindId,
                                            long now) {
        BlockPos origin = hive.getNativeRecoveryOrigin(mindId);
        String dimension = hive.getNativeRecoveryDimension(mindId);
        ServerLevel level = dimension == null ? null : level(server, dimension);
        boolean chunkLoaded = level != null
                && origin != null
                && level.hasChunkAt(origin);
        if (!WarRecoveryEventSiteRules.presentable(
                hive.isNativeRecoveryActive(mindId),
                dimension,
                level == null
                        ? null
                        : level.dimension().location().toString(),
                origin != null,
                chunkLoaded)) {
            return;
        }

        synchronized (HISTORY) {
            List<WarBattleEventRules.Record> history =
                    HISTORY.computeIfAbsent(server, ignored -> new ArrayList<>());
            // The mind id is passed as the scope, so RECOVERY_DEFENSE cools down per mind rather
            // than per front, and its records count toward the same server-wide active limit as
            // front events.
            WarBattleEventRules.Record selected = WarBattleEventRules.select(
                    WarBattleEventRules.Conditions.onFront(
                            campaignId, mindId, mindId,
                            WarBattleEventRules.Condition.RECOVERY_DEFENSE),
                    history,
                    now);
            if (selected == null) {
                return;
            }
            history.add(selected);
            List<WarBattleEventRules.Record> pruned =
                    WarBattleEventRules.pruneHistory(history);
            history.clear();
            history.addAll(pruned);
            show(level, origin, selected.kind());
        }
    }

    /**
     * A breach gets 36 particles and a ravager roar, while other kinds get 16 particles and a
     * sculk break sound; particles spread 2, 1 and 2 blocks around the top centre of the position.
     */
    private static void show(ServerLevel level,
                             BlockPos at,
                             WarBattleEventRules.Kind kind) {
        int count = kind == WarBattleEventRules.Kind.FRONT_BREACH ? 36 : 16;
        level.sendParticles(ParticleTypes.CRIMSON_SPORE,
                at.getX() + 0.5D, at.getY() + 1.0D,
                at.getZ() + 0.5D, count, 2.0D, 1.0D, 2.0D, 0.03D);
        level.playSound(null, at,
                kind == WarBattleEventRules.Kind.FRONT_BREACH
                        ? SoundEvents.RAVAGER_ROAR
                        : SoundEvents.SCULK_BLOCK_BREAK,
                SoundSource.HOSTILE, 0.8F, 0.8F);
    }

    /**
     * Returns null when the string is not a valid resource location or when no loaded level has
     * that dimension key.
     */
    private static ServerLevel level(MinecraftServer server, String dimension) {
        ResourceLocation id = ResourceLocation.tryParse(dimension);
        return id == null ? null : server.getLevel(
                ResourceKey.create(Registries.DIMENSION, id));
    }

    private static BlockPos midpoint(TerritoryNodeRecord first,
                                     TerritoryNodeRecord second) {
        BlockPos a = BlockPos.of(first.packedPosition());
        BlockPos b = BlockPos.of(second.packedPosition());
        // Integer division truncates toward zero, so x values of -3 and 0 give -1, not -2.
        return new BlockPos((a.getX() + b.getX()) / 2,
                (a.getY() + b.getY()) / 2, (a.getZ() + b.getZ()) / 2);
    }
}
