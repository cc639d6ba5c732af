// Stand-in for NeoForge 21.1: net.neoforged.neoforge.common.CommonHooks, shared game hooks.
package net.neoforged.neoforge.common;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.event.EventHooks;

public final class CommonHooks {
    private CommonHooks() {
    }

    /** Whether the entity may break the block: mob griefing allowed, the block allows it, and no listener cancels it. */
    public static boolean canEntityDestroy(Level level, BlockPos pos, LivingEntity entity) {
        BlockState state = level.getBlockState(pos);
        return EventHooks.canEntityGrief(level, entity)
                && state.canEntityDestroy(level, pos, entity)
                && EventHooks.onEntityDestroyBlock(entity, pos, state);
    }
}
