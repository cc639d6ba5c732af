// Stand-in for Minecraft 1.21.1: net.minecraft.client.renderer.ItemInHandRenderer, draws held items (nothing here).
package net.minecraft.client.renderer;

public class ItemInHandRenderer {
}
