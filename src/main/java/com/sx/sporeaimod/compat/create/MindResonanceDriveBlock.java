/*
 * Defines a Create kinetic block whose single shaft end sits on one face, stored as the AXIS
 * property plus OUTPUT_POSITIVE for the sign along that axis. getOutputDirection and withOutput
 * convert between that pair and a Direction. Placement, rotation, mirroring, wrenching, shape,
 * shaft connection and kinetic equivalence all go through those two methods. Right-clicking with
 * both hands empty opens the binding UI from the server side, and the block is tied to
 * MindResonanceDriveBlockEntity.
 */
package com.sx.sporeaimod.compat.create;

import com.simibubi.create.content.kinetics.base.RotatedPillarKineticBlock;
import com.simibubi.create.foundation.block.IBE;
import com.sx.sporeaimod.MindDriveBindingPayloads;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * 脑力共振驱动器：带 Create 动能输出的脑力发电机。
 *
 * <p>方块状态由 {@link RotatedPillarKineticBlock#AXIS} 决定输出轴，
 * 再用 {@link #OUTPUT_POSITIVE} 区分输出端是轴的正方向还是负方向。
 */
public final class MindResonanceDriveBlock extends RotatedPillarKineticBlock
        implements IBE<MindResonanceDriveBlockEntity> {

    /**
     * Chooses which end of AXIS is the output: true for the positive direction, false for the
     * negative one.
     */
    public static final BooleanProperty OUTPUT_POSITIVE =
            BooleanProperty.create("output_positive");

    public MindResonanceDriveBlock(BlockBehaviour.Properties properties) {
        super(properties.noOcclusion()
                .strength(3.0F));
        // The default state has axis Z with OUTPUT_POSITIVE false, which resolves to an output
        // facing NORTH.
        registerDefaultState(defaultBlockState()
                .setValue(AXIS, Direction.Axis.Z)
                .setValue(OUTPUT_POSITIVE, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        // The parent adds AXIS; OUTPUT_POSITIVE must be added here as well, or setValue on it
        // would throw for this block's states.
        builder.add(OUTPUT_POSITIVE);
    }

    public static Direction getOutputDirection(BlockState state) {
        return Direction.fromAxisAndDirection(
                state.getValue(AXIS),
                state.getValue(OUTPUT_POSITIVE) ? Direction.AxisDirection.POSITIVE : Direction.AxisDirection.NEGATIVE);
    }

    /**
     * Inverse of getOutputDirection: it writes both properties together so AXIS and the sign never
     * disagree.
     */
    private static BlockState withOutput(BlockState state, Direction direction) {
        return state.setValue(AXIS, direction.getAxis())
                .setValue(OUTPUT_POSITIVE, direction.getAxisDirection() == Direction.AxisDirection.POSITIVE);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        boolean shift = context.getPlayer() != null && context.getPlayer().isShiftKeyDown();
        // By default the output faces back toward the block that was clicked; for example,
        // clicking the east face of a block gives WEST.
        Direction output = context.getClickedFace().getOpposite();
        // Clicking a top or bottom face without sneaking uses the player's horizontal facing
        // instead, so a player facing north gets an output pointing SOUTH, toward them.
        if (context.getClickedFace().getAxis() == Direction.Axis.Y && !shift) {
            output = context.getHorizontalDirection().getOpposite();
        }
        // Sneaking skips the horizontal rule and flips the result: sneaking on a top face gives
        // DOWN, which is flipped to UP.
        if (shift) {
            output = output.getOpposite();
        }
        return withOutput(defaultBlockState(), output);
    }

    @Override
    public BlockState rotate(BlockState state, Rotation rotation) {
        // Rotation and mirroring act on the full output direction rather than on the axis alone,
        // so the output sign turns with the block.
        return withOutput(state, rotation.rotate(getOutputDirection(state)));
    }

    @Override
    public BlockState mirror(BlockState state, Mirror mirror) {
        return withOutput(state, mirror.mirror(getOutputDirection(state)));
    }

    @Override
    public BlockState getRotatedBlockState(BlockState state, Direction targetedFace) {
        Direction output = getOutputDirection(state);
        // Wrenching along the output's own axis flips the output end. Any other face turns it
        // clockwise about that face's axis; for example, output NORTH wrenched on a top face
        // becomes EAST.
        return withOutput(state, output.getAxis() == targetedFace.getAxis()
                ? output.getOpposite()
                : output.getClockWise(targetedFace.getAxis()));
    }

    @Override
    protected boolean areStatesKineticallyEquivalent(BlockState first, BlockState second) {
        // Two states on the same axis but with opposite outputs are not equivalent, so flipping
        // only the sign counts as a kinetic change.
        return super.areStatesKineticallyEquivalent(first, second)
                && getOutputDirection(first) == getOutputDirection(second);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // The returned shape follows the output direction.
        return MindDriveShapes.get(getOutputDirection(state));
    }

    @Override
    public boolean hasShaftTowards(LevelReader world, BlockPos pos, BlockState state, Direction face) {
        // Only the output face accepts a shaft connection; the opposite end of the same axis does
        // not.
        return face == getOutputDirection(state);
    }

    @Override
    public Direction.Axis getRotationAxis(BlockState state) {
        return state.getValue(AXIS);
    }

    private static boolean canOpenUi(Player player) {
        // Both hands must be empty, so an item held in the off hand alone also keeps the UI
        // closed.
        return player.getMainHandItem().isEmpty() && player.getOffhandItem().isEmpty();
    }

    @Override
    protected ItemInteractionResult useItemOn(
            ItemStack stack,
            BlockState state,
            Level level,
            BlockPos pos,
            Player player,
            InteractionHand hand,
            BlockHitResult hitResult) {
        // 只有双手皆空时才进入打开 UI 的默认交互；手持物品时跳过，交给物品自身的使用逻辑。
        return canOpenUi(player)
                ? ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION
                : ItemInteractionResult.SKIP_DEFAULT_BLOCK_INTERACTION;
    }

    @Override
    protected InteractionResult useWithoutItem(
            BlockState state,
            Level level,
            BlockPos pos,
            Player player,
            BlockHitResult hitResult) {
        // The hand check is repeated here, so this path also returns PASS whenever either hand
        // holds something.
        if (!canOpenUi(player)) {
            return InteractionResult.PASS;
        }
        // The client only reports success so the hand swings; the menu request is sent from the
        // server side.
        if (level.isClientSide) {
            return InteractionResult.SUCCESS;
        }
        // Only a ServerPlayer can be sent the opening payload; any other player gets SUCCESS
        // without a UI.
        if (player instanceof ServerPlayer serverPlayer) {
            MindDriveBindingPayloads.openFor(serverPlayer, pos);
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    public Class<MindResonanceDriveBlockEntity> getBlockEntityClass() {
        return MindResonanceDriveBlockEntity.class;
    }

    @Override
    public BlockEntityType<? extends MindResonanceDriveBlockEntity> getBlockEntityType() {
        // Returns the type held by the registration supplier, which is the same one the block
        // entity's constructor passes to its parent.
        return CreateMindKineticsRegistration.MIND_RESONANCE_DRIVE_BE.get();
    }
}
