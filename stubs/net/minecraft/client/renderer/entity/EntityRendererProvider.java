// Stand-in for Minecraft 1.21.1: net.minecraft.client.renderer.entity.EntityRendererProvider, an entity renderer factory and its context.
package net.minecraft.client.renderer.entity;

import java.util.Map;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;

@FunctionalInterface
public interface EntityRendererProvider<T extends Entity> {
    EntityRenderer<T> create(Context context);

    class Context {
        private final ItemInHandRenderer itemInHandRenderer;
        private final ResourceManager resourceManager;
        private final ModelManager modelManager;

        public Context(ItemInHandRenderer itemInHandRenderer, ResourceManager resourceManager, ModelManager modelManager) {
            this.itemInHandRenderer = itemInHandRenderer;
            this.resourceManager = resourceManager;
            this.modelManager = modelManager;
        }

        /**
         * Ignores the layer and returns a new empty part; Minecraft bakes that layer's geometry
         * and throws for an unknown one.
         */
        public ModelPart bakeLayer(ModelLayerLocation layer) {
            return new ModelPart(Map.of());
        }

        public ItemInHandRenderer getItemInHandRenderer() {
            return itemInHandRenderer;
        }

        public ResourceManager getResourceManager() {
            return resourceManager;
        }

        public ModelManager getModelManager() {
            return modelManager;
        }
    }
}
