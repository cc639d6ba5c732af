// Stand-in for Minecraft 1.21.1: net.minecraft.core.component.DataComponents, the vanilla item data component keys.
package net.minecraft.core.component;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemLore;

public class DataComponents {
    public static final DataComponentType<CustomData> CUSTOM_DATA = register("custom_data");
    public static final DataComponentType<Component> CUSTOM_NAME = register("custom_name");
    public static final DataComponentType<ItemLore> LORE = register("lore");
    public static final DataComponentType<net.minecraft.world.food.FoodProperties> FOOD = register("food");

    /**
     * Never registered here; vanilla puts each type into its built-in component registry.
     */
    private static <T> DataComponentType<T> register(String name) {
        return new DataComponentType<>() {
            @Override
            public String toString() { return "minecraft:" + name; }
        };
    }
}
