// Stand-in for Minecraft 1.21.1: net.minecraft.server.packs.resources.IoSupplier, a supplier that may throw IOException.
package net.minecraft.server.packs.resources;

import java.io.IOException;

@FunctionalInterface
public interface IoSupplier<T> {
    T get() throws IOException;
}
