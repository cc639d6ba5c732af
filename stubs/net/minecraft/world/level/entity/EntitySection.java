// Stand-in for Minecraft 1.21.1: net.minecraft.world.level.entity.EntitySection, the entities of one chunk section.
package net.minecraft.world.level.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

public class EntitySection<T extends EntityAccess> {
    private final List<T> storage = new ArrayList<>();

    public void add(T entity) {
        storage.add(entity);
    }

    public Stream<T> getEntities() {
        return storage.stream();
    }
}
