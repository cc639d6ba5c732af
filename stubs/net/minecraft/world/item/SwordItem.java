// Stand-in for Minecraft 1.21.1: net.minecraft.world.item.SwordItem, a sword item kind.
package net.minecraft.world.item;

public class SwordItem extends Item {
    public SwordItem(Item.Properties properties) {
        super(properties);
    }
}
