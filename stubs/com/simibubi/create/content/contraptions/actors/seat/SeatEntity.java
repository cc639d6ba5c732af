// Stand-in for Create: com.simibubi.create.content.contraptions.actors.seat.SeatEntity, the invisible vehicle a seated entity rides.
package com.simibubi.create.content.contraptions.actors.seat;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.Level;

public class SeatEntity extends Entity {
    private static final EntityType<SeatEntity> TYPE =
            EntityType.Builder.<SeatEntity>of(SeatEntity::new, MobCategory.MISC).sized(0.25F, 0.35F).build("create:seat");

    public SeatEntity(EntityType<?> type, Level level) {
        super(type, level);
    }

    public SeatEntity(Level level, BlockPos pos) {
        this(TYPE, level);
        setPos(pos.getX() + 0.5D, pos.getY(), pos.getZ() + 0.5D);
    }

    /** Extra height for particular passengers; none here. */
    public static double getCustomEntitySeatOffset(Entity entity) {
        return 0;
    }

    /** A seat with nobody on it removes itself. */
    @Override
    public void tick() {
        super.tick();
        if (!level().isClientSide && getPassengers().isEmpty()) {
            discard();
        }
    }
}
