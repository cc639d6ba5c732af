/*
 * A large translucent particle stays in place, rotates at a constant rate and fades in and out
 * over a fixed 80-tick life. The provider passes the spawn's y speed in as a facing value that
 * only picks the spin direction. Each tick advances the roll, recomputes alpha from the particle's
 * age and refreshes the sprite frame.
 */
package com.sx.sporeaimod;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.particles.SimpleParticleType;

/** 羽化血茧上下的法阵：原地缓慢旋转、淡入淡出的大号粒子。速度的 y 分量只表示朝向（上方法阵为负）。 */
public class MagicCircleParticle extends TextureSheetParticle {
    private static final int LIFETIME = 80;
    private final SpriteSet sprites;
    private final float spin;

    protected MagicCircleParticle(ClientLevel level, double x, double y, double z, double facing, SpriteSet sprites) {
        super(level, x, y, z);
        this.sprites = sprites;
        // Only the sign is read. A negative facing turns by -0.04 radians per tick, and anything
        // else, including zero, turns by +0.04.
        this.spin = facing < 0.0D ? -0.04F : 0.04F;
        this.lifetime = LIFETIME;
        this.gravity = 0.0F;
        this.quadSize = 6.0F;
        // Starts fully transparent, and tick raises the alpha from there.
        this.alpha = 0.0F;
        setSpriteFromAge(sprites);
    }

    @Override
    public void tick() {
        super.tick();
        // super.tick() can remove the particle once its age reaches its lifetime, so the roll and
        // fade updates are skipped then.
        if (!isAlive()) return;
        // The previous roll is saved before it is advanced, so the renderer can interpolate
        // between the two frames.
        oRoll = roll;
        roll += spin;
        float progress = (float) age / lifetime;
        // The fade is min(progress, 1 - progress) * 5, capped at 1. Over 80 ticks, age 8 gives 0.1
        // * 5 = 0.5, the particle is fully opaque from age 16 to age 64, and age 72 is back to
        // 0.5.
        alpha = Math.min(1.0F, Math.min(progress, 1.0F - progress) * 5.0F);
        setSpriteFromAge(sprites);
    }

    @Override
    public ParticleRenderType getRenderType() {
        return ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT;
    }

    public static class Provider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprites;

        public Provider(SpriteSet sprites) {
            this.sprites = sprites;
        }

        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel level, double x, double y, double z,
                                       double xSpeed, double ySpeed, double zSpeed) {
            // xSpeed and zSpeed are dropped, and ySpeed reaches the particle only as its facing
            // sign.
            return new MagicCircleParticle(level, x, y, z, ySpeed, sprites);
        }
    }
}
