// Stand-in for Minecraft 1.21.1: net.minecraft.client.model.geom.ModelLayerLocation, the id of a baked model layer.
package net.minecraft.client.model.geom;

import net.minecraft.resources.ResourceLocation;

/**
 * No equals or hashCode, unlike Minecraft's, so equal locations compare by identity.
 */
public final class ModelLayerLocation {
    private final ResourceLocation model;
    private final String layer;

    public ModelLayerLocation(ResourceLocation model, String layer) {
        this.model = model;
        this.layer = layer;
    }

    public ResourceLocation getModel() {
        return model;
    }

    public String getLayer() {
        return layer;
    }

    @Override
    public String toString() {
        return model + "#" + layer;
    }
}
