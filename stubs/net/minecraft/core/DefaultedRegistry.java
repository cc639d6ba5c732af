// Stand-in for Minecraft 1.21.1: net.minecraft.core.DefaultedRegistry, a registry that answers unknown ids with a default entry.
package net.minecraft.core;

public interface DefaultedRegistry<T> extends Registry<T> {}
