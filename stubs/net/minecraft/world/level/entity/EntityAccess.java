// Stand-in for Minecraft 1.21.1: net.minecraft.world.level.entity.EntityAccess, what the entity section storage needs of an entity.
package net.minecraft.world.level.entity;

import net.minecraft.core.BlockPos;

public interface EntityAccess {
    BlockPos blockPosition();
}
