/*
 * Registers the spore_ai creative tab through a deferred register and fills it with two fixed
 * items followed by items that other code adds at run time. register must be given the mod event
 * bus, or the tab is never created. The displayItems callback reads the compatibility set each
 * time the tab contents are built, so an item added before then appears after the two fixed
 * entries.
 */
package com.sx.sporeaimod.creative;

import com.sx.sporeaimod.Sporeai;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Owns the SPORE-AI creative tab. Optional compatibility code may add items
 * to {@link #SPORE_AI} instead of creating its own tab.
 */
public final class SporeAICreativeTabs {

    private static final DeferredRegister<CreativeModeTab> CREATIVE_MODE_TABS =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "spore_ai");
    /**
     * LinkedHashSet keeps insertion order and ignores a supplier that is already present by
     * equals.
     */
    private static final Set<Supplier<? extends ItemLike>> COMPATIBILITY_ITEMS = new LinkedHashSet<>();

    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> SPORE_AI =
            CREATIVE_MODE_TABS.register("spore_ai", () -> CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.spore_ai"))
                    .icon(() -> new ItemStack(Sporeai.HIVE_TOTEM.get()))
                    .displayItems((parameters, output) -> {
                        output.accept(Sporeai.HIVE_TOTEM.get());
                        output.accept(Sporeai.MIND_STORAGE_MODULE.get());
                        // Suppliers are only resolved here, so a supplier may refer to an item
                        // that was registered after the supplier was added.
                        COMPATIBILITY_ITEMS.forEach(item -> output.accept(item.get()));
                    })
                    .build());

    private SporeAICreativeTabs() {
    }

    public static void register(IEventBus modEventBus) {
        CREATIVE_MODE_TABS.register(modEventBus);
    }

    /**
     * Adds an item to the SPORE-AI tab; added items are shown in insertion order.
     */
    public static synchronized void addCompatibilityItem(Supplier<? extends ItemLike> item) {
        COMPATIBILITY_ITEMS.add(item);
    }
}
