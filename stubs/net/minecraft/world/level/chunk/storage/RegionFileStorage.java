// Stand-in for Minecraft 1.21.1: net.minecraft.world.level.chunk.storage.RegionFileStorage, the cache of open region files.
package net.minecraft.world.level.chunk.storage;

import net.minecraft.world.level.ChunkPos;

public class RegionFileStorage {
    /** A region file with no chunk stored in it (the game opens or creates r.x.z.mca). */
    private RegionFile getRegionFile(ChunkPos pos) {
        return new RegionFile();
    }
}
