// Stand-in for Minecraft 1.21.1: net.minecraft.world.level.entity.PersistentEntitySectionManager, a level's entity sections and their storage on disk.
package net.minecraft.world.level.entity;

import java.util.function.Supplier;

import net.minecraft.world.level.chunk.storage.EntityStorage;

public class PersistentEntitySectionManager<T extends EntityAccess> {
    private final EntityStorage permanentStorage;
    final EntitySectionStorage<T> sectionStorage;

    public PersistentEntitySectionManager(Supplier<? extends Iterable<T>> entities, EntityStorage permanentStorage) {
        this.permanentStorage = permanentStorage;
        this.sectionStorage = new EntitySectionStorage<>(entities);
    }
}
