/*
 * Reads the block state at a packed position in a named dimension, but only without loading
 * anything. The read must run on the server thread, inside build height and the world border, in a
 * chunk already loaded. Any failed check, including a dimension string that does not parse, yields
 * an empty result.
 */
package com.sx.sporeaimod;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

public final class WarCoreRaidTerrainRuntime {
    private WarCoreRaidTerrainRuntime() {}

    public static Optional<BlockState> readLoaded(MinecraftServer server, String dimension, long packed) {
        if (server == null || !server.isSameThread() || dimension == null) return Optional.empty();
        ResourceLocation id = ResourceLocation.tryParse(dimension);
        if (id == null) return Optional.empty();
        ServerLevel level = server.getLevel(ResourceKey.create(Registries.DIMENSION, id));
        if (level == null) return Optional.empty();
        BlockPos pos = BlockPos.of(packed);
        if (level.isOutsideBuildHeight(pos) || !level.getWorldBorder().isWithinBounds(pos)) {
            return Optional.empty();
        }
        // getChunkNow gives null for a chunk not loaded instead of loading it. Shifting by 4 turns
        // block coordinates into chunk coordinates: x 37 is chunk 2.
        LevelChunk chunk = level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
        return chunk == null ? Optional.empty() : Optional.of(chunk.getBlockState(pos));
    }
}
