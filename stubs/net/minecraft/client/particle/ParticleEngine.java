// Stand-in for Minecraft 1.21.1: net.minecraft.client.particle.ParticleEngine, the particle manager (only its provider factory type).
package net.minecraft.client.particle;

import net.minecraft.core.particles.ParticleOptions;

public class ParticleEngine {
    @FunctionalInterface
    public interface SpriteParticleRegistration<T extends ParticleOptions> {
        ParticleProvider<T> create(SpriteSet sprites);
    }
}
