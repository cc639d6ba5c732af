// Stand-in for Minecraft 1.21.1: net.minecraft.client.model.geom.ModelLayers, the vanilla model layer ids.
package net.minecraft.client.model.geom;

import net.minecraft.resources.ResourceLocation;

/**
 * Holds only the three slim-player layers out of Minecraft's many.
 */
public class ModelLayers {
    public static final ModelLayerLocation PLAYER_SLIM = create("player_slim", "main");
    public static final ModelLayerLocation PLAYER_SLIM_INNER_ARMOR = create("player_slim", "inner_armor");
    public static final ModelLayerLocation PLAYER_SLIM_OUTER_ARMOR = create("player_slim", "outer_armor");

    private static ModelLayerLocation create(String path, String layer) {
        return new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath("minecraft", path), layer);
    }
}
