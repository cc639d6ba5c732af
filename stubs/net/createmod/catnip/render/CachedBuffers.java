// Stand-in for Catnip: net.createmod.catnip.render.CachedBuffers, cache of model buffers (returns empty buffers here).
package net.createmod.catnip.render;

import dev.engine_room.flywheel.lib.model.baked.PartialModel;
import net.minecraft.world.level.block.state.BlockState;

public class CachedBuffers {
    public static SuperByteBuffer partial(PartialModel partial, BlockState referenceState) {
        return (poseStack, consumer) -> {
        };
    }
}
