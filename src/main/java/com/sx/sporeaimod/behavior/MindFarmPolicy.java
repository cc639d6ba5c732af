/*
 * Side-effect-free checks over world state for farming: whether a crop item may be planted on a
 * farmland block, whether a block is a fully grown crop, and how to get the age-0 state and the
 * item used to replant it. Null or non-crop inputs fall back to false, the unchanged state or an
 * empty stack instead of throwing.
 */
package com.sx.sporeaimod.behavior;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockState;

public final class MindFarmPolicy {
    private MindFarmPolicy() {}

    public static boolean canPlant(LevelReader level, BlockPos farmlandPos, ItemStack stack) {
        if(level == null || farmlandPos == null || stack == null || stack.isEmpty()) return false;
        if(!level.getBlockState(farmlandPos).is(Blocks.FARMLAND)) return false;
        BlockPos plantPos = farmlandPos.above();
        BlockState space = level.getBlockState(plantPos);
        // The block above must be replaceable, such as air or grass, and hold no fluid, so a seed
        // is never placed into water.
        if(!space.canBeReplaced() || !space.getFluidState().isEmpty()) return false;
        // Only items that place a CropBlock count, so other plantable block items are rejected
        // here.
        if(!(stack.getItem() instanceof BlockItem blockItem) || !(blockItem.getBlock() instanceof CropBlock)) return false;
        BlockState plantState = blockItem.getBlock().defaultBlockState();
        // Survival is tested with the crop's default state at the planting position, so the crop's
        // own soil and light rules still decide.
        return plantState.canSurvive(level, plantPos);
    }

    public static boolean isMatureOrdinaryCrop(BlockState state) {
        return state != null && state.getBlock() instanceof CropBlock crop && crop.isMaxAge(state);
    }

    public static BlockState minimumAgeState(BlockState state) {
        return state != null && state.getBlock() instanceof CropBlock crop ? crop.getStateForAge(0) : state;
    }

    /**
     * getCloneItemStack gives the pick-block item for the crop, which is what the planter needs to
     * replant it.
     */
    public static ItemStack plantingItem(BlockState state, LevelReader level, BlockPos pos) {
        return state != null && level != null && pos != null
            && state.getBlock() instanceof CropBlock crop
            ? crop.getCloneItemStack(level, pos, state)
            : ItemStack.EMPTY;
    }
}
