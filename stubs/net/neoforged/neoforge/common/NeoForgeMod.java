// Stand-in for NeoForge 21.1: net.neoforged.neoforge.common.NeoForgeMod, NeoForge's own registered objects.
package net.neoforged.neoforge.common;

import net.minecraft.core.Holder;
import net.neoforged.neoforge.fluids.FluidType;

public final class NeoForgeMod {
    public static final Holder<FluidType> WATER_TYPE = Holder.direct(new FluidType());

    private NeoForgeMod() {
    }
}
