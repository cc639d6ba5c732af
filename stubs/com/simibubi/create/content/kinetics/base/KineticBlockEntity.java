// Stand-in for Create: com.simibubi.create.content.kinetics.base.KineticBlockEntity, block entity with rotation speed and network stress values.
package com.simibubi.create.content.kinetics.base;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class KineticBlockEntity extends BlockEntity {
    protected float speed;
    protected float capacity;
    protected float stress;
    protected float lastCapacityProvided;
    private boolean initialized;

    public KineticBlockEntity(BlockEntityType<?> typeIn, BlockPos pos, BlockState state) {
        super(typeIn, pos, state);
    }

    /** Called once on the first tick after the block entity has a level. */
    public void initialize() {
    }

    public void tick() {
        if (!initialized && level != null) {
            initialized = true;
            initialize();
        }
    }

    public float getSpeed() {
        return speed;
    }

    public float getGeneratedSpeed() {
        return 0;
    }

    public float calculateAddedStressCapacity() {
        // Always zero here; Create looks up the block's configured stress capacity and records
        // that in lastCapacityProvided.
        lastCapacityProvided = 0;
        return 0;
    }

    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        // Create saves Speed as a float and keeps Stress and Capacity inside a Network compound;
        // this stub writes all three as top-level doubles.
        tag.putDouble("Speed", speed);
        tag.putDouble("Capacity", capacity);
        tag.putDouble("Stress", stress);
    }

    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        speed = (float) tag.getDouble("Speed");
        capacity = (float) tag.getDouble("Capacity");
        stress = (float) tag.getDouble("Stress");
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        write(tag, registries, false);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        read(tag, registries, false);
    }
}
