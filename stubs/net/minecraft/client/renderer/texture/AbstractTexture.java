// Stand-in for Minecraft 1.21.1: net.minecraft.client.renderer.texture.AbstractTexture, a GPU texture (none is uploaded here).
package net.minecraft.client.renderer.texture;

public abstract class AbstractTexture implements AutoCloseable {
    @Override
    public void close() {
    }
}
