/*
 * Registers a resolver that finds a Create hand crank block entity for a player's mind. The
 * preferred position is tried first, along with any sub-level containing it, using the Sable
 * companion. Failing that, boxes around the player and then the mind are scanned, and the crank
 * nearest to the distance origin is chosen, with distances taken through sub-levels.
 */
package com.sx.sporeaimod.compat.create;

import com.simibubi.create.content.kinetics.crank.HandCrankBlockEntity;
import com.sx.sporeaimod.MindIdentityManager;
import com.sx.sporeaimod.ai.MindCrankTargetResolver;

import dev.ryanhcode.sable.companion.SableCompanion;
import dev.ryanhcode.sable.companion.SubLevelAccess;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public final class CreateMindCrankTargetResolver {
    /**
     * Each scan covers 17 by 9 by 17, or 2601 positions.
     */
    private static final int SEARCH_RADIUS = 8;
    private static final int SEARCH_VERTICAL_RADIUS = 4;
    private static final SableCompanion SUB_LEVELS = SableCompanion.INSTANCE;

    private CreateMindCrankTargetResolver() {}

    public static void register() {
        MindCrankTargetResolver.register(CreateMindCrankTargetResolver::resolve);
    }

    private static BlockPos resolve(ServerPlayer player, UUID mindId, BlockPos preferredPos) {
        // Without a player or mind id there is no target.
        if (player == null || mindId == null) return null;
        ServerLevel level = player.serverLevel();
        BlockPos preferred = findAt(level,
                preferredPos == null ? null : Vec3.atCenterOf(preferredPos),
                preferredPos == null ? null : SUB_LEVELS.getContaining(level, preferredPos));
        if (preferred != null) return preferred;

        Entity mindEntity = MindIdentityManager.findMindEntity(player.server, mindId);
        boolean mindInSameLevel = mindEntity != null && mindEntity.level() == level;
        // Distance is measured from the mind when it is in the player's level, otherwise from the
        // player.
        Vec3 distanceOrigin = mindInSameLevel ? mindEntity.position() : player.position();
        BlockPos best = findNearestAround(level, player.blockPosition(), distanceOrigin, null);
        // The player-area result is passed in, so the mind-area scan replaces it only when
        // strictly nearer or tied with a lower packed position.
        if (mindInSameLevel) best = findNearestAround(level, mindEntity.blockPosition(), distanceOrigin, best);
        return best;
    }

    private static BlockPos findNearestAround(ServerLevel level, BlockPos center, Vec3 distanceOrigin, BlockPos currentBest) {
        BlockPos best = currentBest;
        // The distance of an existing best is recomputed from this call's origin.
        double bestDistance = best == null ? Double.MAX_VALUE
                : SUB_LEVELS.distanceSquaredWithSubLevels(level, Vec3.atCenterOf(best), distanceOrigin);
        BlockPos min = center.offset(-SEARCH_RADIUS, -SEARCH_VERTICAL_RADIUS, -SEARCH_RADIUS);
        BlockPos max = center.offset(SEARCH_RADIUS, SEARCH_VERTICAL_RADIUS, SEARCH_RADIUS);
        for (BlockPos pos : BlockPos.betweenClosed(min, max)) {
            BlockPos candidate = findAt(level, Vec3.atCenterOf(pos), null);
            if (candidate == null) continue;
            double distance = SUB_LEVELS.distanceSquaredWithSubLevels(
                    level, Vec3.atCenterOf(candidate), distanceOrigin);
            // Ties are broken by the packed position so the result is deterministic
            if (distance < bestDistance || (Double.compare(distance, bestDistance) == 0
                    && (best == null || candidate.asLong() < best.asLong()))) {
                best = candidate;
                bestDistance = distance;
            }
        }
        return best;
    }

    private static BlockPos findAt(ServerLevel level, Vec3 origin, SubLevelAccess originSubLevel) {
        if (origin == null) return null;
        // The lambda yields an immutable copy of a loaded position holding a hand crank block
        // entity, or null to keep searching.
        return SUB_LEVELS.runIncludingSubLevels(level, origin, true, originSubLevel,
                (candidateSubLevel, candidatePos) -> level.hasChunkAt(candidatePos)
                        && level.getBlockEntity(candidatePos) instanceof HandCrankBlockEntity
                        ? candidatePos.immutable() : null);
    }
}
