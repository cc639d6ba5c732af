// Stand-in for NeoForge 21.1: net.neoforged.neoforge.fluids.FluidType, the kind of a fluid (water, lava...).
package net.neoforged.neoforge.fluids;

public class FluidType {
}
