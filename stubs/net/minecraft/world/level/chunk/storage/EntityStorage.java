// Stand-in for Minecraft 1.21.1: net.minecraft.world.level.chunk.storage.EntityStorage, a level's entity chunks in entities/*.mca region files.
package net.minecraft.world.level.chunk.storage;

public class EntityStorage {
    private final SimpleRegionStorage simpleRegionStorage;

    public EntityStorage(SimpleRegionStorage simpleRegionStorage) {
        this.simpleRegionStorage = simpleRegionStorage;
    }
}
