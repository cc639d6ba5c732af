// Stand-in for Minecraft 1.21.1: net.minecraft.client.renderer.GameRenderer, the frame renderer (keeps the item-activation item only).
package net.minecraft.client.renderer;

import net.minecraft.world.item.ItemStack;

public class GameRenderer {
    private ItemStack itemActivationItem;

    public void displayItemActivation(ItemStack stack) {
        itemActivationItem = stack;
    }
}
