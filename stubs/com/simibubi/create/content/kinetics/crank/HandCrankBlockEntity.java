// Stand-in for Create: com.simibubi.create.content.kinetics.crank.HandCrankBlockEntity, a crank that generates rotation while being turned.
package com.simibubi.create.content.kinetics.crank;

import com.simibubi.create.content.kinetics.base.GeneratingKineticBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class HandCrankBlockEntity extends GeneratingKineticBlockEntity {
    private static final float CRANK_RPM = 32;
    private int inUse;
    private boolean backwards;

    public HandCrankBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /** One turn keeps the crank running for 10 ticks. */
    public void turn(boolean back) {
        boolean changed = inUse == 0 || backwards != back;
        inUse = 10;
        backwards = back;
        if (changed && level != null && !level.isClientSide) {
            updateGeneratedRotation();
        }
    }

    @Override
    public float getGeneratedSpeed() {
        // Create scales the crank's speed by the block's own rotation speed and turns it by its
        // facing; this stub ignores the block.
        return inUse == 0 ? 0 : backwards ? -CRANK_RPM : CRANK_RPM;
    }

    @Override
    public void tick() {
        super.tick();
        if (inUse > 0 && --inUse == 0 && level != null && !level.isClientSide) {
            updateGeneratedRotation();
        }
    }
}
