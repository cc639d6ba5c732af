// Stand-in for Minecraft 1.21.1: net.minecraft.world.level.chunk.storage.RegionFileStorage, the cache of open region files.
package net.minecraft.world.level.chunk.storage;

public class RegionFileStorage {
}
