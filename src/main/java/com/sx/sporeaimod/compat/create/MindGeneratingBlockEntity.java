/*
 * Base class for Create generating kinetic block entities whose speed and stress capacity come
 * from an output that a subclass supplies through sampleAuthorizedOutput. On the server the output
 * is sampled on initialize and on every tick, and it is cached. The generated rotation is pushed
 * again only when a sample differs from the cache or when a subclass revokes the output.
 * Client-side instances keep the STOPPED default.
 */
package com.sx.sporeaimod.compat.create;

import com.simibubi.create.content.kinetics.base.GeneratingKineticBlockEntity;
import com.sx.sporeaimod.kinetics.MindGeneratorOutput;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public abstract class MindGeneratingBlockEntity extends GeneratingKineticBlockEntity {

    private MindGeneratorOutput output = MindGeneratorOutput.STOPPED;

    protected MindGeneratingBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super((BlockEntityType) type, pos, state);
    }

    /** Returns the currently authorized output; null is treated as stopped. */
    protected abstract MindGeneratorOutput sampleAuthorizedOutput();

    private MindGeneratorOutput sample() {
        MindGeneratorOutput sampled = sampleAuthorizedOutput();
        return sampled == null ? MindGeneratorOutput.STOPPED : sampled;
    }

    /**
     * The first sample and its base capacity are stored before super.initialize runs, and the
     * rotation is pushed only after it.
     */
    @Override public void initialize() {
        if (level != null && !level.isClientSide) {
            output = sample();
            lastCapacityProvided = output.baseCapacity();
        }
        super.initialize();
        if (level != null && !level.isClientSide) updateGeneratedRotation();
    }

    @Override public void tick() {
        if (level != null && !level.isClientSide) {
            MindGeneratorOutput next = sample();
            if (!next.equals(output)) {
                output = next;
                updateGeneratedRotation();
            }
        }
        super.tick();
    }

    /**
     * Multiplies the rpm magnitude by the base capacity, ignoring the direction. Example: -32 rpm
     * with base capacity 8 gives 256 SU.
     */
    protected final double currentAuthorizedStressCapacitySU() {
        return (double) Math.abs(output.rpm()) * output.baseCapacity();
    }

    /**
     * Returns early when the output is already stopped, so repeated calls cause no extra update.
     * The next server tick samples again and restores any non-stopped output the subclass still
     * authorizes.
     */
    protected final void revokeAuthorizedOutput() {
        if (output.equals(MindGeneratorOutput.STOPPED)) return;
        output = MindGeneratorOutput.STOPPED;
        if (level != null && !level.isClientSide) updateGeneratedRotation();
    }

    @Override
    public float getGeneratedSpeed() {
        return output.rpm();
    }

    /**
     * Returns only the base capacity per rpm, not the product from
     * currentAuthorizedStressCapacitySU, and records it in lastCapacityProvided.
     */
    @Override
    public float calculateAddedStressCapacity() {
        lastCapacityProvided = output.baseCapacity();
        return lastCapacityProvided;
    }
}
