// Stand-in for Minecraft 1.21.1: net.minecraft.world.level.material.Fluids, the vanilla fluids.
package net.minecraft.world.level.material;

import net.minecraft.tags.FluidTags;

public class Fluids {
    public static final Fluid EMPTY = new Fluid();
    public static final Fluid WATER = new Fluid(FluidTags.WATER);
}
