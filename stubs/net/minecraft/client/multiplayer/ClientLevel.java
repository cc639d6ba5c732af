// Stand-in for Minecraft 1.21.1: net.minecraft.client.multiplayer.ClientLevel, the client-side world.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    /** Host hook: the entities the server shows this client (client and server share the process: the server's own objects). */
    public Supplier<Iterable<Entity>> tracked = List::of;

    public ClientLevel(ResourceKey<Level> dimension) {
        super(dimension, true);
    }

    @Override
    protected Iterable<Entity> entityList() {
        List<Entity> all = new ArrayList<>();
        super.entityList().forEach(all::add);
        tracked.get().forEach(all::add);
        return all;
    }

    @Override
    public Entity getEntity(int id) {
        Entity own = super.getEntity(id);
        if (own != null) return own;
        for (Entity entity : tracked.get()) {
            if (entity.getId() == id && !entity.isRemoved()) return entity;
        }
        return null;
    }

    public Iterable<Entity> entitiesForRendering() {
        return entityList();
    }
}
