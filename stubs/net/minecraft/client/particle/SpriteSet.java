// Stand-in for Minecraft 1.21.1: net.minecraft.client.particle.SpriteSet, the animation frames of a particle type.
package net.minecraft.client.particle;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;

public interface SpriteSet {
    TextureAtlasSprite get(int age, int lifetime);
}
