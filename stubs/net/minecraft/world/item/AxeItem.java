// Stand-in for Minecraft 1.21.1: net.minecraft.world.item.AxeItem, an axe item kind.
package net.minecraft.world.item;

public class AxeItem extends Item {
    public AxeItem(Item.Properties properties) {
        super(properties);
    }
}
