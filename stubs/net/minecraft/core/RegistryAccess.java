// Stand-in for Minecraft 1.21.1: net.minecraft.core.RegistryAccess, the set of registries a world or buffer works with.
package net.minecraft.core;

public interface RegistryAccess extends HolderLookup.Provider {}
