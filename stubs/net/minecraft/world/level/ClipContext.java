// Stand-in for Minecraft 1.21.1: net.minecraft.world.level.ClipContext, the parameters of a ray clip.
package net.minecraft.world.level;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;

public class ClipContext {
    private final Vec3 from;
    private final Vec3 to;
    private final Block block;
    private final Fluid fluid;

    /**
     * Ignores the entity, which vanilla uses for the collision context.
     */
    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, Entity entity) {
        this.from = from;
        this.to = to;
        this.block = block;
        this.fluid = fluid;
    }

    public Vec3 getFrom() {
        return from;
    }

    public Vec3 getTo() {
        return to;
    }

    boolean blockHits(BlockState state) {
        return block == Block.OUTLINE || state.blocksMotion();
    }

    boolean fluidHits(FluidState state) {
        return fluid == Fluid.ANY && !state.isEmpty();
    }

    public enum Block {
        COLLIDER, OUTLINE
    }

    /**
     * Vanilla also has SOURCE_ONLY and WATER.
     */
    public enum Fluid {
        NONE, ANY
    }
}
