// Stand-in for Minecraft 1.21.1: net.minecraft.world.item.BowItem, a bow item kind.
package net.minecraft.world.item;

public class BowItem extends Item {
    public BowItem(Item.Properties properties) {
        super(properties);
    }
}
