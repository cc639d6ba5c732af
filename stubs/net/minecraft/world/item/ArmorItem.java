// Stand-in for Minecraft 1.21.1: net.minecraft.world.item.ArmorItem, a wearable item for one armor slot.
package net.minecraft.world.item;

public class ArmorItem extends Item {
    private final ArmorItem.Type type;

    public ArmorItem(ArmorItem.Type type, Item.Properties properties) {
        super(properties);
        this.type = type;
    }

    public ArmorItem.Type getType() {
        return type;
    }

    public enum Type {
        HELMET,
        CHESTPLATE,
        LEGGINGS,
        BOOTS,
        BODY
    }
}
