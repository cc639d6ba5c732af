// Stand-in for Minecraft 1.21.1: net.minecraft.core.RegistryAccess, the set of registries a world or buffer works with.
package net.minecraft.core;

public interface RegistryAccess extends HolderLookup.Provider {
    /** The registry under that key: here the static registries, also where a data-driven one (e.g. enchantments) was added. */
    @SuppressWarnings("unchecked")
    default <E> Registry<E> registryOrThrow(net.minecraft.resources.ResourceKey<? extends Registry<? extends E>> key) {
        Registry<?> registry = net.minecraft.core.registries.BuiltInRegistries.REGISTRY.get(key.location());
        if (registry == null) throw new IllegalStateException("Missing registry: " + key);
        return (Registry<E>) registry;
    }
}
