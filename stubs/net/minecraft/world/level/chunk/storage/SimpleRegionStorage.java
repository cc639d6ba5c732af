// Stand-in for Minecraft 1.21.1: net.minecraft.world.level.chunk.storage.SimpleRegionStorage, a region-file backed chunk data store.
package net.minecraft.world.level.chunk.storage;

public class SimpleRegionStorage {
    private final IOWorker worker = new IOWorker();
}
