// Stand-in for Ponder: net.createmod.ponder.api.scene.SelectionUtil, builds selections of scene blocks.
package net.createmod.ponder.api.scene;

import net.minecraft.core.BlockPos;

public interface SelectionUtil {
    Selection position(BlockPos pos);

    Selection fromTo(int x, int y, int z, int x2, int y2, int z2);
}
