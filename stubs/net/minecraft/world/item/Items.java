// Stand-in for Minecraft 1.21.1: net.minecraft.world.item.Items, the vanilla items the mod names and a bed.
package net.minecraft.world.item;

public class Items {
    public static final Item ARROW = register("arrow", 64);
    /**
     * This is a plain Item here, whereas Minecraft's dragon egg is a block item that places the
     * egg.
     */
    public static final Item DRAGON_EGG = register("dragon_egg", 64);
    public static final Item ELYTRA = register("elytra", 1);
    public static final Item NETHER_STAR = register("nether_star", 64);
    public static final Item TOTEM_OF_UNDYING = register("totem_of_undying", 1);
    public static final Item RED_BED = new BlockItem(net.minecraft.world.level.block.Blocks.RED_BED, new Item.Properties().stacksTo(1)).name("minecraft:red_bed");

    private static Item register(String name, int maxStack) {
        return new Item(new Item.Properties().stacksTo(maxStack)).name("minecraft:" + name);
    }
}
