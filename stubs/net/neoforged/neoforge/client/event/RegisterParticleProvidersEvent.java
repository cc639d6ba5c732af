// Stand-in for NeoForge 21.1: net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent, particle provider registration (mod bus).
package net.neoforged.neoforge.client.event;

import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.neoforged.bus.api.Event;

public class RegisterParticleProvidersEvent extends Event {
    /**
     * The registration is ignored; NeoForge records the sprite-set provider for the particle type.
     */
    public <T extends ParticleOptions> void registerSpriteSet(ParticleType<T> type,
                                                              ParticleEngine.SpriteParticleRegistration<T> registration) {
    }
}
