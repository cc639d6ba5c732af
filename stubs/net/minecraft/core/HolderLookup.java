// Stand-in for Minecraft 1.21.1: net.minecraft.core.HolderLookup, registry lookups handed to (de)serialisation code.
package net.minecraft.core;

public interface HolderLookup<T> {
    interface Provider {}
}
