// Stand-in for Minecraft 1.21.1: net.minecraft.client.renderer.RenderType, a named render state (no GL state here).
package net.minecraft.client.renderer;

import net.minecraft.resources.ResourceLocation;

public class RenderType {
    private static final RenderType SOLID = new RenderType("solid");
    private static final RenderType LEASH = new RenderType("leash");
    private static final RenderType LIGHTNING = new RenderType("lightning");
    private final String name;

    private RenderType(String name) {
        this.name = name;
    }

    public static RenderType solid() {
        return SOLID;
    }

    public static RenderType leash() {
        return LEASH;
    }

    public static RenderType lightning() {
        return LIGHTNING;
    }

    /**
     * Builds a new object on each call; Minecraft memoizes these, giving the same type for the
     * same texture.
     */
    public static RenderType entityCutoutNoCull(ResourceLocation texture) {
        return new RenderType("entity_cutout_no_cull[" + texture + "]");
    }

    @Override
    public String toString() {
        return name;
    }
}
