/*
 * Immutable farm region made of a dimension, an anchor block and a radius. The constructor rejects
 * null parts and radii outside 1 to 32, and keeps an immutable copy of the anchor.
 */
package com.sx.sporeaimod.behavior;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public record MindFarmWorkArea(ResourceKey<Level> dimension, BlockPos anchor, int radius) {
    public MindFarmWorkArea {
        Objects.requireNonNull(dimension, "dimension");
        Objects.requireNonNull(anchor, "anchor");
        anchor = anchor.immutable();
        if(radius < 1 || radius > 32)
            throw new IllegalArgumentException("Farm radius must be between 1 and 32");
    }
}
