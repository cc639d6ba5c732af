// Stand-in for Create: com.simibubi.create.content.kinetics.base.KineticBlockEntityRenderer, rotation helpers for kinetic renderers (no drawing).
package com.simibubi.create.content.kinetics.base;

import net.createmod.catnip.render.SuperByteBuffer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public class KineticBlockEntityRenderer<T extends KineticBlockEntity> {
    public static float getAngleForBe(KineticBlockEntity be, BlockPos pos, Direction.Axis axis) {
        // Always 0 here; Create works the angle out from the render time and the block entity's
        // speed.
        return 0f;
    }

    public static SuperByteBuffer kineticRotationTransform(SuperByteBuffer buffer, KineticBlockEntity be,
                                                           Direction.Axis axis, float angle, int light) {
        return buffer;
    }
}
