// Stand-in for Minecraft 1.21.1: net.minecraft.world.entity.TraceableEntity, an entity with an owner (projectiles, evoker fangs...).
package net.minecraft.world.entity;

public interface TraceableEntity {
    Entity getOwner();
}
