// Stand-in for Minecraft 1.21.1: net.minecraft.world.level.chunk.storage.RegionFile, an .mca region file (no chunk data in the stand-in).
package net.minecraft.world.level.chunk.storage;

import java.io.DataInputStream;
import java.io.IOException;

import net.minecraft.world.level.ChunkPos;

public class RegionFile {
    public DataInputStream getChunkDataInputStream(ChunkPos pos) throws IOException {
        return null;
    }
}
