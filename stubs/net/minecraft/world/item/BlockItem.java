// Stand-in for Minecraft 1.21.1: net.minecraft.world.item.BlockItem, an item that places a block.
package net.minecraft.world.item;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, Item.Properties properties) {
        super(properties);
        this.block = block;
        BY_BLOCK.put(block, this);
    }

    public Block getBlock() {
        return block;
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        BlockPlaceContext place = new BlockPlaceContext(context);
        if (!place.getLevel().getBlockState(place.getClickedPos()).canBeReplaced()) return InteractionResult.FAIL;
        BlockState state = block.getStateForPlacement(place);
        if (state == null || !state.canSurvive(place.getLevel(), place.getClickedPos())) return InteractionResult.FAIL;
        if (!place.getLevel().setBlock(place.getClickedPos(), state, 11)) return InteractionResult.FAIL;
        block.setPlacedBy(place.getLevel(), place.getClickedPos(), state, place.getPlayer(), place.getItemInHand());
        place.getItemInHand().shrink(1);
        return InteractionResult.SUCCESS;
    }
}
