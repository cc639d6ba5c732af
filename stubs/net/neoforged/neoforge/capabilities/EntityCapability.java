// Stand-in for NeoForge 21.1: net.neoforged.neoforge.capabilities.EntityCapability, a capability key looked up on entities.
package net.neoforged.neoforge.capabilities;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public final class EntityCapability<T, C> {
    private final Map<EntityType<?>, ICapabilityProvider<Entity, C, T>> providers = new ConcurrentHashMap<>();

    private EntityCapability() {
    }

    public static <T> EntityCapability<T, Void> createVoid(ResourceLocation name, Class<T> typeClass) {
        return new EntityCapability<>();
    }

    /** The capability of this entity from the provider registered for its type, or null. */
    public T getCapability(Entity entity, C context) {
        ICapabilityProvider<Entity, C, T> provider = providers.get(entity.getType());
        return provider == null ? null : provider.getCapability(entity, context);
    }

    @SuppressWarnings("unchecked")
    <E extends Entity> void register(EntityType<E> type, ICapabilityProvider<? super E, C, T> provider) {
        providers.put(type, (ICapabilityProvider<Entity, C, T>) (ICapabilityProvider<?, C, T>) provider);
    }
}
