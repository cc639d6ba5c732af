// Stand-in for Minecraft 1.21.1: net.minecraft.world.level.entity.EntitySectionStorage, entity sections keyed by packed chunk position.
package net.minecraft.world.level.entity;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Supplier;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;

/** Computed on each call from the level's live entities (no copy of its own): chunk columns and 16-block sections by block position. */
public class EntitySectionStorage<T extends EntityAccess> {
    private final Supplier<? extends Iterable<T>> entities;

    public EntitySectionStorage(Supplier<? extends Iterable<T>> entities) {
        this.entities = entities;
    }

    public Set<Long> getAllChunksWithExistingSections() {
        Set<Long> chunks = new LinkedHashSet<>();
        for (T entity : entities.get()) {
            BlockPos pos = entity.blockPosition();
            chunks.add(ChunkPos.asLong(pos.getX() >> 4, pos.getZ() >> 4));
        }
        return chunks;
    }

    public Stream<EntitySection<T>> getExistingSectionsInChunk(long chunk) {
        TreeMap<Integer, EntitySection<T>> sections = new TreeMap<>();
        for (T entity : entities.get()) {
            BlockPos pos = entity.blockPosition();
            if (ChunkPos.asLong(pos.getX() >> 4, pos.getZ() >> 4) == chunk) {
                sections.computeIfAbsent(pos.getY() >> 4, y -> new EntitySection<>()).add(entity);
            }
        }
        return sections.values().stream();
    }
}
