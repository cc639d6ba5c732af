// Stand-in for Minecraft 1.21.1: net.minecraft.world.item.context.BlockPlaceContext, a UseOnContext resolved to the placement position.
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;

public class BlockPlaceContext extends UseOnContext {
    private final BlockPos placePos;

    public BlockPlaceContext(UseOnContext context) {
        super(context.getLevel(), context.getPlayer(), context.getHand(), context.getItemInHand(), context.getHitResult());
        BlockPos clicked = context.getClickedPos();
        // Ignores the held item; vanilla passes this context to canBeReplaced.
        this.placePos = context.getLevel().getBlockState(clicked).canBeReplaced()
                ? clicked : clicked.relative(context.getClickedFace());
    }

    @Override
    public BlockPos getClickedPos() {
        return placePos;
    }
}
