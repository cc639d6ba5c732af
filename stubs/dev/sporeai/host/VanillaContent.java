// Stand-in for Minecraft 1.21.1: the vanilla items, blocks, animals and enchantments the mod names beyond the stand-in classes' constants.
package dev.sporeai.host;

import java.util.Map;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.Level;

public final class VanillaContent {
    private VanillaContent() {}

    /** Wish items the mod's prompts name (diamond; bread as the food of "给我吃"/熟食), and swords (MindGirlMenu's weapon slot, the enchanter). */
    private static final Map<String, Supplier<Item>> ITEMS = Map.of(
            "bread", () -> new Item(new Item.Properties()),
            "diamond", () -> new Item(new Item.Properties()),
            "iron_sword", () -> new SwordItem(new Item.Properties().stacksTo(1)),
            "diamond_sword", () -> new SwordItem(new Item.Properties().stacksTo(1)));

    /** The animals the catch-animal wish names (抓猪/抓牛/抓羊, and chickens), with their vanilla sizes. */
    private static final Map<String, float[]> ANIMALS = Map.of(
            "pig", new float[] {0.9F, 0.9F}, "cow", new float[] {0.9F, 1.4F},
            "sheep", new float[] {0.9F, 1.3F}, "chicken", new float[] {0.4F, 0.7F});

    static void register() {
        for (Map.Entry<String, Supplier<Item>> item : ITEMS.entrySet()) {
            if (!BuiltInRegistries.ITEM.containsKey(id(item.getKey()))) Registry.register(BuiltInRegistries.ITEM, id(item.getKey()), item.getValue().get());
        }
        for (Map.Entry<String, float[]> animal : ANIMALS.entrySet()) {
            ResourceLocation id = id(animal.getKey());
            if (BuiltInRegistries.ENTITY_TYPE.containsKey(id)) continue;
            Registry.register(BuiltInRegistries.ENTITY_TYPE, id, EntityType.Builder.<Animal>of(Animal::new, MobCategory.CREATURE)
                    .sized(animal.getValue()[0], animal.getValue()[1]).build(id.toString()));
        }
        // Enchantments are data-driven: a registry of their own, reached through RegistryAccess.
        if (BuiltInRegistries.REGISTRY.containsKey(Registries.ENCHANTMENT.location())) return;
        MappedRegistry<Enchantment> enchantments = new MappedRegistry<>(Registries.ENCHANTMENT);
        Predicate<ItemStack> sharp = stack -> stack.getItem() instanceof SwordItem || stack.getItem() instanceof AxeItem;
        // The mod's prompts name mending (经验修补) and sharpness (锋利).
        Registry.register(enchantments, id("sharpness"), new Enchantment(5, sharp));
        Registry.register(enchantments, id("mending"), new Enchantment(1, sharp.or(stack -> stack.getItem() instanceof ArmorItem
                || stack.getItem() instanceof BowItem || stack.getItem() instanceof ShieldItem || stack.is(Items.ELYTRA))));
        Registry.register(BuiltInRegistries.REGISTRY, Registries.ENCHANTMENT.location(), enchantments);
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.withDefaultNamespace(path);
    }

    /** A farm animal without its own behaviour. */
    public static class Animal extends PathfinderMob {
        public Animal(EntityType<? extends Animal> type, Level level) {
            super(type, level);
        }
    }
}
