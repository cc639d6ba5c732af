// Stand-in for Flywheel: dev.engine_room.flywheel.lib.model.baked.PartialModel, a named extra block model.
package dev.engine_room.flywheel.lib.model.baked;

import net.minecraft.resources.ResourceLocation;

public final class PartialModel {
    private final ResourceLocation modelLocation;

    private PartialModel(ResourceLocation modelLocation) {
        this.modelLocation = modelLocation;
    }

    public static PartialModel of(ResourceLocation modelLocation) {
        // Each call makes a new instance here, while Flywheel keeps one cached instance per model
        // location.
        return new PartialModel(modelLocation);
    }

    public ResourceLocation modelLocation() {
        return modelLocation;
    }
}
