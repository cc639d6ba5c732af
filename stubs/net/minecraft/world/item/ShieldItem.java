// Stand-in for Minecraft 1.21.1: net.minecraft.world.item.ShieldItem, a shield item kind.
package net.minecraft.world.item;

public class ShieldItem extends Item {
    public ShieldItem(Item.Properties properties) {
        super(properties);
    }
}
