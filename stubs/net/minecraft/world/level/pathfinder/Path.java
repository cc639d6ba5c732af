// Stand-in for Minecraft 1.21.1: net.minecraft.world.level.pathfinder.Path, a found path and whether it reaches its target.
package net.minecraft.world.level.pathfinder;

import java.util.List;

import net.minecraft.core.BlockPos;

public class Path {
    private final boolean reached;

    public Path(List<Node> nodes, BlockPos target, boolean reached) {
        this.reached = reached;
    }

    public boolean canReach() {
        return reached;
    }
}
