// Stand-in for Minecraft 1.21.1: net.minecraft.world.item.Item, an item kind with its stack limit and the data components a new stack gets.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;

public class Item implements ItemLike {
    private static final Map<String, Item> BY_KEY = new HashMap<>();
    static final Map<Block, Item> BY_BLOCK = new HashMap<>();

    private final int maxStackSize;
    final Map<DataComponentType<?>, Object> components;
    private String key;

    public Item(Item.Properties properties) {
        this.maxStackSize = properties.maxStackSize;
        this.components = Map.copyOf(properties.components);
    }

    @Override
    public Item asItem() {
        return this;
    }

    /**
     * A block without an item gives null in this stub, unlike the game, which gives air.
     */
    public static Item byBlock(Block block) {
        return BY_BLOCK.get(block);
    }

    public InteractionResult useOn(UseOnContext context) {
        return InteractionResult.PASS;
    }

    public int getDefaultMaxStackSize() {
        return maxStackSize;
    }

    public String getDescriptionId() {
        return "item." + key().replace(':', '.');
    }

    // Save key of this item: its registry id once registered (a stand-in key before that).
    synchronized String key() {
        if (key == null) {
            ResourceLocation id = BuiltInRegistries.ITEM.getKey(this);
            return BuiltInRegistries.ITEM.get(id) == this ? name(id.toString()).key : "stand_in:item_" + System.identityHashCode(this);
        }
        return key;
    }

    synchronized Item name(String id) {
        key = id;
        BY_KEY.put(id, this);
        return this;
    }

    static synchronized Item byKey(String id) {
        Item item = BY_KEY.get(id);
        ResourceLocation registered = item == null ? ResourceLocation.tryParse(id) : null;
        return registered != null && BuiltInRegistries.ITEM.containsKey(registered) ? BuiltInRegistries.ITEM.get(registered) : item;
    }

    @Override
    public String toString() {
        return key();
    }

    public static class Properties {
        /**
         * The limit lives in a field here, while the game's properties store it as the max stack
         * size data component.
         */
        int maxStackSize = 64;
        private final Map<DataComponentType<?>, Object> components = new HashMap<>();

        public Item.Properties stacksTo(int max) {
            this.maxStackSize = max;
            return this;
        }

        public <T> Item.Properties component(DataComponentType<T> type, T value) {
            components.put(type, value);
            return this;
        }
    }
}
