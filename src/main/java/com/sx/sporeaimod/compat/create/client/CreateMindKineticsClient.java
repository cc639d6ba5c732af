/*
 * Wires up the drive's client side. register casts the given bus and sets up the drive's partial
 * models right away. It then listens for renderer registration and for client setup, where the
 * Ponder scenes are registered.
 */
package com.sx.sporeaimod.compat.create.client;

import com.sx.sporeaimod.compat.create.CreateMindKineticsRegistration;
import com.sx.sporeaimod.compat.create.ponder.MindDrivePonderPlugin;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

public final class CreateMindKineticsClient {

    private CreateMindKineticsClient() {
    }

    public static void register(Object busObject) {
        // The argument must be an IEventBus; anything else fails this cast.
        IEventBus bus = (IEventBus) busObject;
        MindResonanceDriveRenderer.registerPartials();
        bus.addListener(CreateMindKineticsClient::registerRenderers);
        bus.addListener(CreateMindKineticsClient::setup);
    }

    private static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // Binds MindResonanceDriveRenderer to the drive's block entity type.
        event.registerBlockEntityRenderer(
                CreateMindKineticsRegistration.MIND_RESONANCE_DRIVE_BE.get(),
                MindResonanceDriveRenderer::new);
    }

    private static void setup(FMLClientSetupEvent event) {
        // 在主线程上注册 Ponder 场景。
        event.enqueueWork(() -> MindDrivePonderPlugin.register());
    }
}
