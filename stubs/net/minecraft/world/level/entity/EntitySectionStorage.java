// Stand-in for Minecraft 1.21.1: net.minecraft.world.level.entity.EntitySectionStorage, entity sections keyed by packed chunk position.
package net.minecraft.world.level.entity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

public class EntitySectionStorage<T> {
    private final Map<Long, List<EntitySection<T>>> sections = new HashMap<>();

    public Set<Long> getAllChunksWithExistingSections() {
        return sections.keySet();
    }

    public Stream<EntitySection<T>> getExistingSectionsInChunk(long chunk) {
        return sections.getOrDefault(chunk, List.of()).stream();
    }
}
