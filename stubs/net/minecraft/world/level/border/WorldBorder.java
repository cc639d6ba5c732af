// Stand-in for Minecraft 1.21.1: net.minecraft.world.level.border.WorldBorder, a square border centred on the origin.
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;

public class WorldBorder {
    private double centerX;
    private double centerZ;
    /**
     * Nothing here changes the centre or size, so the border stays fixed at the origin, unlike the
     * game's border, which can move and resize.
     */
    private double size = 5.9999968E7;

    private double getMinX() {
        return centerX - size / 2.0;
    }

    private double getMaxX() {
        return centerX + size / 2.0;
    }

    private double getMinZ() {
        return centerZ - size / 2.0;
    }

    private double getMaxZ() {
        return centerZ + size / 2.0;
    }

    public boolean isWithinBounds(BlockPos pos) {
        return pos.getX() + 1 > getMinX() && pos.getX() < getMaxX() && pos.getZ() + 1 > getMinZ() && pos.getZ() < getMaxZ();
    }

    public boolean isWithinBounds(AABB box) {
        return box.maxX > getMinX() && box.minX < getMaxX() && box.maxZ > getMinZ() && box.minZ < getMaxZ();
    }
}
