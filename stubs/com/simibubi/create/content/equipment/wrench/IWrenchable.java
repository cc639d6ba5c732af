// Stand-in for Create: com.simibubi.create.content.equipment.wrench.IWrenchable, blocks a wrench can rotate.
package com.simibubi.create.content.equipment.wrench;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

public interface IWrenchable {
    default BlockState getRotatedBlockState(BlockState originalState, Direction targetedFace) {
        return originalState;
    }
}
