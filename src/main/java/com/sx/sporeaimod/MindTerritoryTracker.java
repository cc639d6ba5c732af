/*
 * Scans each active lineage position for living entities that belong to a different mind and turns
 * them into intrusion relation events. scan collects one candidate per nearby foreign entity and
 * grades it WARNING or CORE by its squared distance from the lineage block centre. collapseByPair
 * then reduces the candidates to one per owner/foreign pair, keeping the highest severity, and
 * each survivor is applied to the overworld's MultiMindWorldData. isInsideCoreDefense runs the
 * same core-radius test for a single entity against one owner's lineages. Lineage data is always
 * read from the overworld's storage, whichever dimension a lineage lives in.
 */
package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;

/** 在线世界侵入检测器。 */
public final class MindTerritoryTracker {
    /**
     * Declaration order matters because collapseByPair compares ordinals, so CORE (ordinal 1)
     * outranks WARNING (0).
     */
    enum IntrusionSeverity { WARNING, CORE }
    /**
     * One sighting of a foreign-mind entity near an owner's lineage; a pair can have many of these
     * before collapsing.
     */
    record IntrusionCandidate(UUID ownerMindId, UUID foreignMindId, IntrusionSeverity severity) {}

    private MindTerritoryTracker() {}

    /**
     * Returns without doing anything if the server or tuning is missing, either toggle is off, or
     * the warning radius is not positive; now is passed unchanged into every event.
     */
    public static void scan(MinecraftServer server, MindConflictTuning tuning, long now) {
        if (server == null || tuning == null || !tuning.enabled() || !tuning.territoryEnabled()) return;
        int warning = tuning.warningRadius();
        int core = tuning.coreRadius();
        if (warning <= 0) return;

        MultiMindWorldData data = MultiMindWorldData.get(server.overworld());
        List<IntrusionCandidate> candidates = new ArrayList<>();
        // Squared radii are computed in double, so comparisons need no square root and large radii
        // cannot overflow int; for example, warning 16 gives 256.
        double warningSq = (double) warning * warning;
        double coreSq = (double) core * core;
        for (MultiMindWorldData.LineageRecord lineage : data.getActiveLineageRecords()) {
            if (lineage.mindId() == null || data.isArchived(lineage.mindId())) continue;
            ServerLevel level = findLevel(server, lineage.dimension());
            // Lineages in an unknown dimension or an unloaded chunk are skipped, so the scan never
            // forces chunks to load.
            if (level == null || !level.hasChunkAt(lineage.pos())) continue;
            // The box is the lineage block's unit cube grown by the warning radius on every side
            // and only pre-filters entities; box corners beyond the radius are dropped by the
            // exact distance check below.
            AABB scan = new AABB(lineage.pos().getX(), lineage.pos().getY(), lineage.pos().getZ(),
                    lineage.pos().getX() + 1, lineage.pos().getY() + 1, lineage.pos().getZ() + 1).inflate(warning);
            for (Entity foreign : level.getEntitiesOfClass(Entity.class, scan,
                    entity -> entity.isAlive() && MindAffiliationManager.getAffiliatedMindId(entity) != null)) {
                UUID intruder = MindAffiliationManager.getAffiliatedMindId(foreign);
                // Entities affiliated with the lineage's own mind are not intruders.
                if (intruder == null || intruder.equals(lineage.mindId())) continue;
                // Distance is measured from the block centre. For a block at (10,64,10) and an
                // entity at (13.5,64.5,14.5), dx=3, dy=0, dz=4, giving distanceSq 25; with warning
                // 8 (64) and core 5 (25) this counts as CORE because both tests are inclusive.
                double dx = foreign.getX() - (lineage.pos().getX() + 0.5);
                double dy = foreign.getY() - (lineage.pos().getY() + 0.5);
                double dz = foreign.getZ() - (lineage.pos().getZ() + 0.5);
                double distanceSq = dx * dx + dy * dy + dz * dz;
                if (distanceSq > warningSq) continue;
                IntrusionSeverity severity = distanceSq <= coreSq
                        ? IntrusionSeverity.CORE : IntrusionSeverity.WARNING;
                // Every qualifying entity adds a candidate, so a crowd from one mind yields
                // duplicates that are merged below.
                candidates.add(new IntrusionCandidate(lineage.mindId(), intruder, severity));
            }
        }
        // One INTRUSION event is applied per pair, with the foreign mind passed before the owner
        // and no third mind.
        for (IntrusionCandidate candidate : collapseByPair(candidates)) {
            data.applyRelationEvent(new MindRelationEvent(
                    MindRelationEvent.Type.INTRUSION, candidate.foreignMindId(),
                    candidate.ownerMindId(), null, now), tuning);
        }
    }

    /** 判断属于其他心智的实体是否位于拥有者核心的防御半径内。 */
    public static boolean isInsideCoreDefense(ServerLevel level, UUID ownerMind,
                                              Entity foreignEntity, int coreRadius) {
        // Any missing input or a non-positive radius means not inside.
        if (level == null || ownerMind == null || foreignEntity == null || coreRadius <= 0) return false;
        UUID intruder = MindAffiliationManager.getAffiliatedMindId(foreignEntity);
        if (intruder == null || intruder.equals(ownerMind)) return false;
        MultiMindWorldData data = MultiMindWorldData.get(level.getServer().overworld());
        String dimension = level.dimension().location().toString();
        double radiusSq = (double) coreRadius * coreRadius;
        for (MultiMindWorldData.LineageRecord lineage : data.getActiveLineageRecords()) {
            // Only the owner's lineages in this same dimension with a loaded chunk are tested, and
            // the first one in range returns true.
            if (!ownerMind.equals(lineage.mindId()) || !dimension.equals(lineage.dimension())
                    || !level.hasChunkAt(lineage.pos())) continue;
            double dx = foreignEntity.getX() - (lineage.pos().getX() + 0.5);
            double dy = foreignEntity.getY() - (lineage.pos().getY() + 0.5);
            double dz = foreignEntity.getZ() - (lineage.pos().getZ() + 0.5);
            if (dx * dx + dy * dy + dz * dz <= radiusSq) return true;
        }
        return false;
    }

    /**
     * Skips null, incomplete, self-paired and blank-key candidates. Within a key, a later
     * candidate replaces an earlier one only if its severity is strictly higher, so [WARNING,
     * CORE, WARNING] for one pair yields that pair's CORE candidate. The TreeMap orders the output
     * by key string, and the returned list is unmodifiable.
     */
    static List<IntrusionCandidate> collapseByPair(List<IntrusionCandidate> candidates) {
        if (candidates == null || candidates.isEmpty()) return List.of();
        Map<String, IntrusionCandidate> collapsed = new TreeMap<>();
        for (IntrusionCandidate candidate : candidates) {
            if (candidate == null || candidate.ownerMindId() == null || candidate.foreignMindId() == null
                    || candidate.ownerMindId().equals(candidate.foreignMindId())) continue;
            String key = MindConflictRules.pairKey(candidate.ownerMindId(), candidate.foreignMindId());
            if (key.isBlank()) continue;
            IntrusionCandidate existing = collapsed.get(key);
            if (existing == null || candidate.severity().ordinal() > existing.severity().ordinal())
                collapsed.put(key, candidate);
        }
        return List.copyOf(collapsed.values());
    }

    /**
     * Matches a level by its dimension location string; a null or blank name, or no match, gives
     * null.
     */
    private static ServerLevel findLevel(MinecraftServer server, String dimension) {
        if (server == null || dimension == null || dimension.isBlank()) return null;
        for (ServerLevel level : server.getAllLevels()) {
            if (dimension.equals(level.dimension().location().toString())) return level;
        }
        return null;
    }
}
