// Stand-in for Ponder: net.createmod.ponder.api.scene.PositionUtil, block positions in scene space.
package net.createmod.ponder.api.scene;

import net.minecraft.core.BlockPos;

public interface PositionUtil {
    BlockPos at(int x, int y, int z);
}
