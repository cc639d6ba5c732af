// Stand-in for Minecraft 1.21.1: net.minecraft.world.level.block.Rotation, a quarter-turn rotation about the vertical axis.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;

public enum Rotation {
    NONE, CLOCKWISE_90, CLOCKWISE_180, COUNTERCLOCKWISE_90;

    public Direction rotate(Direction direction) {
        if (direction.getAxis() == Direction.Axis.Y) return direction;
        int turns = ordinal();
        for (int i = 0; i < turns; i++) direction = direction.getClockWise(Direction.Axis.Y);
        return direction;
    }
}
