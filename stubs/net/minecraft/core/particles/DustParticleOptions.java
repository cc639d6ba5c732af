// Stand-in for Minecraft 1.21.1: net.minecraft.core.particles.DustParticleOptions, coloured redstone-dust particle parameters.
package net.minecraft.core.particles;

import org.joml.Vector3f;

public class DustParticleOptions implements ParticleOptions {
    private final Vector3f color;
    private final float scale;

    public DustParticleOptions(Vector3f color, float scale) {
        this.color = color;
        // Unclamped here; vanilla clamps scale to 0.01–4.
        this.scale = scale;
    }

    @Override
    public ParticleType<?> getType() { return ParticleTypes.DUST; }
}
