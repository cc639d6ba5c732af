// Stand-in for Minecraft 1.21.1: net.minecraft.world.phys.shapes.VoxelShape, a block shape (kept as a union of boxes).
package net.minecraft.world.phys.shapes;

import java.util.List;
import net.minecraft.world.phys.AABB;

public class VoxelShape {
    private final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) { this.boxes = List.copyOf(boxes); }

    public List<AABB> toAabbs() { return boxes; }

    /**
     * Unlike the game, merges nothing.
     */
    public VoxelShape optimize() { return this; }
}
