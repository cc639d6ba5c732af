/*
 * Draws the drive's turning part. render looks up the partial model for the block's output
 * direction and gets the current shaft angle from Create's kinetic renderer helper. It then
 * rotates the model about the output axis and writes it into the solid buffer. MOVING is filled
 * only by registerPartials, so that method must run before any render.
 */
package com.sx.sporeaimod.compat.create.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.content.kinetics.base.KineticBlockEntityRenderer;
import com.sx.sporeaimod.compat.create.MindResonanceDriveBlock;
import com.sx.sporeaimod.compat.create.MindResonanceDriveBlockEntity;

import dev.engine_room.flywheel.lib.model.baked.PartialModel;

import java.util.EnumMap;
import java.util.Map;

import net.createmod.catnip.render.CachedBuffers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;

public final class MindResonanceDriveRenderer implements BlockEntityRenderer<MindResonanceDriveBlockEntity> {

    private static final Map<Direction, PartialModel> MOVING = new EnumMap<>(Direction.class);

    public static void registerPartials() {
        // 每个输出方向对应一个转动部件模型，北向使用基础模型名。
        for (Direction direction : Direction.values()) {
            // NORTH uses the plain name "rotating"; every other direction appends its name, so
            // EAST gives "rotating_east".
            String suffix = direction == Direction.NORTH ? "rotating" : "rotating_" + direction.getSerializedName();
            MOVING.put(direction, PartialModel.of(ResourceLocation.fromNamespaceAndPath(
                    "spore_ai", "block/mind_resonance_drive/" + suffix)));
        }
    }

    /**
     * The context is not used, and the renderer keeps no per-instance state.
     */
    public MindResonanceDriveRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void render(MindResonanceDriveBlockEntity drive, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int light, int overlay) {
        Direction output = MindResonanceDriveBlock.getOutputDirection(drive.getBlockState());
        // The angle is computed about the output's axis, which is the same axis the block reports
        // to Create as its rotation axis.
        float angle = KineticBlockEntityRenderer.getAngleForBe(drive, drive.getBlockPos(), output.getAxis());
        KineticBlockEntityRenderer.kineticRotationTransform(
                        CachedBuffers.partial(MOVING.get(output), drive.getBlockState()),
                        drive, output.getAxis(), angle, light)
                .renderInto(pose, buffers.getBuffer(RenderType.solid()));
    }
}
