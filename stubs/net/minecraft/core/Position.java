// Stand-in for Minecraft 1.21.1: net.minecraft.core.Position, a read-only double-precision 3D point.
package net.minecraft.core;

public interface Position {
    double x();

    double y();

    double z();
}
