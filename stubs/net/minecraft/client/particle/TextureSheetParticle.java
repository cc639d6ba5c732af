// Stand-in for Minecraft 1.21.1: net.minecraft.client.particle.TextureSheetParticle, a camera-facing quad particle using an atlas sprite.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

public abstract class TextureSheetParticle extends Particle {
    protected TextureAtlasSprite sprite;
    protected float quadSize = 0.1F * (random.nextFloat() * 0.5F + 0.5F) * 2.0F;

    protected TextureSheetParticle(ClientLevel level, double x, double y, double z) {
        super(level, x, y, z);
    }

    protected TextureSheetParticle(ClientLevel level, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
        super(level, x, y, z, xSpeed, ySpeed, zSpeed);
    }

    protected void setSprite(TextureAtlasSprite sprite) {
        this.sprite = sprite;
    }

    public void pickSprite(SpriteSet sprites) {
        setSprite(sprites.get(random.nextInt(lifetime + 1), lifetime));
    }

    public void setSpriteFromAge(SpriteSet sprites) {
        if (!removed) setSprite(sprites.get(age, lifetime));
    }

    /**
     * Only multiplies the quad size, whereas Minecraft's version also passes the factor to
     * Particle.scale, which resizes the bounding box.
     */
    public Particle scale(float scale) {
        quadSize *= scale;
        return this;
    }

    public float getQuadSize(float partialTick) {
        return quadSize;
    }
}
