// Stand-in for Create: com.simibubi.create.content.kinetics.base.GeneratingKineticBlockEntity, a kinetic source that sets its own speed.
package com.simibubi.create.content.kinetics.base;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public abstract class GeneratingKineticBlockEntity extends KineticBlockEntity {
    public GeneratingKineticBlockEntity(BlockEntityType<?> typeIn, BlockPos pos, BlockState state) {
        super(typeIn, pos, state);
    }

    /** Without a rotation network the source alone decides speed and capacity (capacity per RPM times RPM). */
    public void updateGeneratedRotation() {
        // Create's version also updates the rotation network; this one never does.
        float generated = getGeneratedSpeed();
        float perRpm = calculateAddedStressCapacity();
        speed = generated;
        capacity = perRpm * Math.abs(generated);
        setChanged();
    }
}
