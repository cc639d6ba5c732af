// Stand-in for NeoForge 21.1: net.neoforged.neoforge.client.event.EntityRenderersEvent, renderer registration (mod bus; each renderer is built, none draws).
package net.neoforged.neoforge.client.event;

import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.Event;

public abstract class EntityRenderersEvent extends Event {
    public static class RegisterRenderers extends EntityRenderersEvent {
        private final EntityRendererProvider.Context context;
        private final BlockEntityRendererProvider.Context blockEntityContext = new BlockEntityRendererProvider.Context();

        /** Host hook: the context the client builds the entity renderers with when it loads resources. */
        public RegisterRenderers(EntityRendererProvider.Context context) {
            this.context = context;
        }

        /** Builds the renderer at once, as the client builds each registered one when it loads resources. */
        public <T extends Entity> void registerEntityRenderer(EntityType<? extends T> entityType, EntityRendererProvider<T> provider) {
            provider.create(context);
        }

        public <T extends BlockEntity> void registerBlockEntityRenderer(BlockEntityType<? extends T> blockEntityType,
                                                                        BlockEntityRendererProvider<T> provider) {
            // Builds the renderer at once with a context made here, unlike NeoForge, which keeps
            // the provider for resource loading.
            provider.create(blockEntityContext);
        }
    }
}
