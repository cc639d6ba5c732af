// Stand-in for Minecraft 1.21.1: net.minecraft.core.particles.ParticleType, a registered kind of particle.
package net.minecraft.core.particles;

public abstract class ParticleType<T extends ParticleOptions> {
    /**
     * The flag is dropped here; the game keeps it for getOverrideLimiter().
     */
    protected ParticleType(boolean overrideLimiter) {}
}
