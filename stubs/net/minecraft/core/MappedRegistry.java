// Stand-in for Minecraft 1.21.1: net.minecraft.core.MappedRegistry, the writable map-backed registry.
package net.minecraft.core;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> byValue = new IdentityHashMap<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) { this.key = key; }

    /**
     * Checks duplicate ids only; Minecraft also rejects a value registered twice and any
     * registration after the registry is frozen.
     */
    synchronized void register(ResourceLocation id, T value) {
        if (byId.containsKey(id)) throw new IllegalStateException("Adding duplicate key '" + id + "' to registry " + key.location());
        byId.put(id, value);
        byValue.put(value, id);
    }

    @Override
    public ResourceKey<? extends Registry<T>> key() { return key; }

    @Override
    public synchronized T get(ResourceLocation id) { return id == null ? null : byId.get(id); }

    @Override
    public synchronized ResourceLocation getKey(T value) { return byValue.get(value); }

    @Override
    public synchronized boolean containsKey(ResourceLocation id) { return byId.containsKey(id); }

    @Override
    public synchronized Iterator<T> iterator() { return java.util.List.copyOf(byId.values()).iterator(); }

    @Override
    public String toString() { return "Registry[" + key.location() + "]"; }
}
