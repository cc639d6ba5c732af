/*
 * Builds a fixed list of block positions in a work area once, then walks it in slices so a farming
 * task can spread block checks over several calls. The constructor collects every position in a
 * circular disc of the area's radius around the anchor, on five layers from two below to two
 * above, clipped to the level's build height. It then orders them nearest first from the worker.
 * scanNext consumes the list through a cursor under a per-call budget, and exhausted reports when
 * nothing is left; a fresh search needs a new instance.
 */
package com.sx.sporeaimod.behavior;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.function.ToDoubleFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.server.level.ServerLevel;

public final class MindFarmSearch {
    public static final int VERTICAL_RANGE = 2;

    private final ServerLevel level;
    private final Predicate<BlockPos> eligible;
    private final List<BlockPos> candidates;
    private int cursor;

    public MindFarmSearch(ServerLevel level, MindFarmWorkArea area, BlockPos workerPosition,
                          Predicate<BlockPos> eligible) {
        this.level = Objects.requireNonNull(level);
        Objects.requireNonNull(area);
        Objects.requireNonNull(workerPosition);
        this.eligible = Objects.requireNonNull(eligible);
        int radius = area.radius();
        ArrayList<BlockPos> positions = new ArrayList<>();
        for(int dy = -VERTICAL_RANGE; dy <= VERTICAL_RANGE; dy++)
            for(int dx = -radius; dx <= radius; dx++)
                for(int dz = -radius; dz <= radius; dz++) {
                    // Corners outside the circle are dropped: with radius 1 only the centre and
                    // its four neighbours remain, giving 5 columns times 5 layers = 25 candidates.
                    if(dx * dx + dz * dz > radius * radius) continue;
                    BlockPos candidate = area.anchor().offset(dx,dy,dz);
                    if(candidate.getY() >= level.getMinBuildHeight() && candidate.getY() < level.getMaxBuildHeight())
                        positions.add(candidate.immutable());
                }
        // Equal distances are ordered by x, then y, then z, so the order is deterministic.
        positions.sort(Comparator.comparingDouble(distanceToSqr(workerPosition))
            .thenComparingInt(Vec3i::getX)
            .thenComparingInt(Vec3i::getY)
            .thenComparingInt(Vec3i::getZ));
        candidates = List.copyOf(positions);
    }

    /**
     * Returns the first eligible position among at most budget candidates, or null if this slice
     * found none; call again to continue. Positions in unloaded chunks are skipped without testing
     * the predicate but still use up budget, and a budget of zero or less checks nothing.
     */
    public BlockPos scanNext(int budget) {
        int checked = 0;
        while(cursor < candidates.size() && checked < budget) {
            // The cursor also moves past a returned candidate, so the next call resumes after it
            // rather than returning it again.
            BlockPos candidate = candidates.get(cursor++);
            checked++;
            if(level.hasChunkAt(candidate) && eligible.test(candidate)) return candidate;
        }
        return null;
    }

    public boolean exhausted() {
        return cursor >= candidates.size();
    }

    private static ToDoubleFunction<BlockPos> distanceToSqr(BlockPos workerPosition) {
        return candidate -> candidate.distSqr(workerPosition);
    }
}
