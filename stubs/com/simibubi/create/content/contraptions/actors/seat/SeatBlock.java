// Stand-in for Create: com.simibubi.create.content.contraptions.actors.seat.SeatBlock, a block entities can sit on.
package com.simibubi.create.content.contraptions.actors.seat;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.phys.AABB;

public class SeatBlock extends Block {
    public SeatBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    public static boolean canBePickedUp(Entity passenger) {
        // Create also turns away shulkers and, by server config, hostile mobs; this stub accepts
        // every living entity that is not a player.
        return passenger instanceof LivingEntity && !(passenger instanceof Player);
    }

    public static boolean isSeatOccupied(Level level, BlockPos pos) {
        return !level.getEntitiesOfClass(SeatEntity.class, new AABB(pos)).isEmpty();
    }

    public static void sitDown(Level level, BlockPos pos, Entity entity) {
        if (level.isClientSide) {
            return;
        }
        SeatEntity seat = new SeatEntity(level, pos);
        level.addFreshEntity(seat);
        entity.startRiding(seat, true);
    }
}
