/*
 * Watches brain remnant blocks tied to an active lineage of a mind in native, non-tumor recovery,
 * and consumes that lineage once the block is gone. Recovery falls back when too few remnants
 * remain. A break is handled in two steps: captureBreakCandidate records the position while the
 * block still stands, and a later commitConfirmedRemovals confirms the block is gone.
 * reconcileLoadedRemnants is a separate periodic sweep that catches remnants lost without a
 * captured break. Lineage and hive state always come from the overworld's saved data, whatever
 * dimension the remnant is in.
 */
package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

/** Turns the removal of a tracked brain remnant into a remnant-loss fact. */
public final class MindBrainRemnantDestructionTracker {
    /**
     * Shared static queue, filled by capture and drained by each commit pass. A second capture at
     * the same dimension and position replaces the earlier entry but keeps its insertion order.
     */
    private static final Map<PendingKey, PendingBreak> PENDING = new LinkedHashMap<>();

    private MindBrainRemnantDestructionTracker() {
    }

    /** Captures only an active exact lineage of a mind in native recovery. */
    public static void captureBreakCandidate(ServerLevel level, BlockPos pos) {
        // Unloaded chunks are skipped, and only a block that is still a brain remnant can become a
        // candidate.
        if (level == null || pos == null || !level.hasChunkAt(pos) || !isBrainRemnant(level, pos)) {
            return;
        }
        String dimension = level.dimension().location().toString();
        MultiMindWorldData multi = MultiMindWorldData.get(level.getServer().overworld());
        MultiMindWorldData.LineageRecord record = multi.getLineage(dimension, pos);
        if (record == null || !record.active()) {
            return;
        }
        UUID mindId = record.mindId();
        HiveWorldData hive = HiveWorldData.get(level.getServer().overworld());
        if (!hive.isNativeRecoveryActive(mindId) || hive.isNativeTumorRecovery(mindId)) {
            return;
        }
        BlockPos exactPos = pos.immutable();
        PENDING.put(new PendingKey(level.dimension(), exactPos), new PendingBreak(level.dimension(), exactPos, mindId));
    }

    /** A remnant that is still present cancels its pending break. */
    public static void commitConfirmedRemovals(MinecraftServer server) {
        if (server == null || PENDING.isEmpty()) {
            return;
        }
        // The queue is copied and cleared before processing, so each candidate is judged once. One
        // that is still present, unloaded or fails a check is dropped and not retried.
        List<PendingBreak> candidates = new ArrayList<>(PENDING.values());
        PENDING.clear();
        for (PendingBreak candidate : candidates) {
            ServerLevel level = server.getLevel(candidate.dimensionKey());
            if (level == null || !level.hasChunkAt(candidate.pos()) || isBrainRemnant(level, candidate.pos())) {
                continue;
            }
            String dimension = level.dimension().location().toString();
            UUID mindId = candidate.mindId();
            MultiMindWorldData multi = MultiMindWorldData.get(server.overworld());
            MultiMindWorldData.LineageRecord record = multi.getLineage(dimension, candidate.pos());
            // The lineage is checked again because it may have been consumed or belong to another
            // mind by commit time.
            if (record == null || !mindId.equals(record.mindId()) || !record.active()) {
                continue;
            }
            HiveWorldData hive = HiveWorldData.get(server.overworld());
            if (!hive.isNativeRecoveryActive(mindId) || hive.isNativeTumorRecovery(mindId)) {
                continue;
            }
            int generation = record.generation();
            // The lineage is consumed before the generation is compared with the death count. A
            // stale-generation lineage is therefore still removed but causes no fallback.
            if (multi.consumeLineage(dimension, candidate.pos(), mindId) == null
                    || generation != hive.getDeathCount(mindId)) {
                continue;
            }
            boolean hasAnyActiveLineage = multi.hasActiveLineageForMind(mindId);
            int activeRemnants = multi.countActiveLineageForMindGeneration(mindId, generation);
            // For example, with a minimum of 3 and two current-generation remnants left, recovery
            // falls back.
            if (!hasAnyActiveLineage || activeRemnants < MindLineageManager.NATIVE_TUMOR_MINIMUM_REMNANTS) {
                MindCoreLifecycleService.fallbackNativeRecovery(level, mindId, level.getGameTime());
            }
        }
    }

    /**
     * Once per second, consumes lineage whose loaded remnant is gone and lets the reconciliation
     * rules decide whether native recovery must fall back.
     */
    public static void reconcileLoadedRemnants(MinecraftServer server) {
        if (server == null) {
            return;
        }
        long now = server.overworld().getGameTime();
        // Runs only on overworld ticks divisible by 20, which is once per second at 20 ticks per
        // second.
        if (now % 20L != 0L) {
            return;
        }
        HiveWorldData hive = HiveWorldData.get(server.overworld());
        MultiMindWorldData multi = MultiMindWorldData.get(server.overworld());
        List<MultiMindWorldData.LineageRecord> records = multi.getActiveLineageRecords();
        for (UUID mindId : hive.getKnownMindIds()) {
            if (!hive.isNativeRecoveryActive(mindId) || hive.isNativeTumorRecovery(mindId)
                    || now - hive.getRecoveryStartedAt(mindId) < 40L) {
                continue;
            }
            int generation = hive.getDeathCount(mindId);
            List<MindRemnantReconciliationRules.Remnant> observed = new ArrayList<>();
            // Starts as the overworld, then becomes the level of the last matching record whose
            // dimension resolves. That level is used for any fallback.
            ServerLevel recoveryLevel = server.overworld();
            for (MultiMindWorldData.LineageRecord record : records) {
                if (!mindId.equals(record.mindId()) || record.generation() != generation) {
                    continue;
                }
                ResourceLocation id = ResourceLocation.tryParse(record.dimension());
                ServerLevel level = id == null ? null
                        : server.getLevel(ResourceKey.create(Registries.DIMENSION, id));
                // A remnant in an unloaded or unresolvable level is observed but not consumed.
                // Only a loaded position without the block consumes its lineage.
                boolean loaded = level != null && level.hasChunkAt(record.pos());
                boolean present = loaded && isBrainRemnant(level, record.pos());
                observed.add(new MindRemnantReconciliationRules.Remnant(mindId, generation, loaded, present));
                if (level != null) {
                    recoveryLevel = level;
                }
                if (loaded && !present) {
                    multi.consumeLineage(record.dimension(), record.pos(), mindId);
                }
            }
            if (MindRemnantReconciliationRules.mustFallback(mindId, generation, observed,
                    MindLineageManager.NATIVE_TUMOR_MINIMUM_REMNANTS)) {
                MindCoreLifecycleService.fallbackNativeRecovery(recoveryLevel, mindId, now);
            }
        }
    }

    private static boolean isBrainRemnant(ServerLevel level, BlockPos pos) {
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(level.getBlockState(pos).getBlock());
        // Matches any spore-namespace block whose path contains "brain" anywhere.
        return id != null && "spore".equals(id.getNamespace()) && id.getPath().contains("brain");
    }

    private record PendingKey(ResourceKey<Level> dimensionKey, BlockPos pos) {
    }

    private record PendingBreak(ResourceKey<Level> dimensionKey, BlockPos pos, UUID mindId) {
    }
}
