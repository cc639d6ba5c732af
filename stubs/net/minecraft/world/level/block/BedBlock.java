// Stand-in for Minecraft 1.21.1: net.minecraft.world.level.block.BedBlock, a two-part bed with a facing; sleeping in it at night.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;

public class BedBlock extends Block {
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final EnumProperty<BedPart> PART = BlockStateProperties.BED_PART;

    public BedBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, PART);
    }

    /** The foot where placed, the head one block further in the placer's facing (which must be free). */
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        Direction facing = context.getHorizontalDirection();
        BlockPos head = context.getClickedPos().relative(facing);
        return context.getLevel().getBlockState(head).canBeReplaced()
                ? defaultBlockState().setValue(FACING, facing).setValue(PART, BedPart.FOOT) : null;
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        // Also runs client-side; vanilla sets the head only on the server.
        level.setBlock(pos.relative(state.getValue(FACING)), state.setValue(PART, BedPart.HEAD), 3);
    }

    /** Vanilla's bed use: sleep in its head unless someone sleeps there, it is too far (3 blocks across, 2 up) or it is day. */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        // Vanilla returns SUCCESS on the client here.
        if (level.isClientSide) return InteractionResult.CONSUME;
        if (state.getValue(PART) != BedPart.HEAD) {
            pos = pos.relative(state.getValue(FACING));
            if (!level.getBlockState(pos).is(this)) return InteractionResult.CONSUME;
        }
        // No explosion where beds cannot set spawn, no nearby-monster or obstruction checks, and
        // occupancy comes from sleeping entities rather than vanilla's OCCUPIED property.
        String problem = !level.getEntitiesOfClass(LivingEntity.class, new AABB(pos), LivingEntity::isSleeping).isEmpty() ? "block.minecraft.bed.occupied"
                : player.isSleeping() || !player.isAlive() ? ""
                : Math.abs(player.getX() - pos.getX() - 0.5D) > 3.0D || Math.abs(player.getZ() - pos.getZ() - 0.5D) > 3.0D
                        || Math.abs(player.getY() - pos.getY()) > 2.0D ? "block.minecraft.bed.too_far_away"
                : level.isDay() ? "block.minecraft.bed.no_sleep" : null;
        if (problem == null) player.startSleepInBed(pos);
        else if (!problem.isEmpty()) player.displayClientMessage(Component.translatable(problem), true);
        return InteractionResult.SUCCESS;
    }
}
