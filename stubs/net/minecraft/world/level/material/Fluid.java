// Stand-in for Minecraft 1.21.1: net.minecraft.world.level.material.Fluid, a fluid type and the tags it belongs to.
package net.minecraft.world.level.material;

import java.util.Set;

import net.minecraft.tags.TagKey;

public class Fluid {
    private final Set<TagKey<Fluid>> tags;
    private final FluidState defaultState = new FluidState(this);

    @SafeVarargs
    protected Fluid(TagKey<Fluid>... tags) {
        this.tags = Set.of(tags);
    }

    public final FluidState defaultFluidState() {
        return defaultState;
    }

    public boolean is(TagKey<Fluid> tag) {
        return tags.contains(tag);
    }
}
