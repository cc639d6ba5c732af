/*
 * Sets up deferred registers for one block, its block item and its block entity type under the
 * spore_ai namespace, and attaches them to the mod event bus through register(). The holders exist
 * once the class loads, but their values are only created when the registries fire on the bus, so
 * register() has to be called before those events.
 */
package com.sx.sporeaimod;

import com.sx.sporeaimod.creative.SporeAICreativeTabs;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Registers the mind war node block, its item and its block entity type. */
public final class WarTheaterRegistration {
    private static final String MOD_ID = "spore_ai";
    private static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks(MOD_ID);
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems(MOD_ID);
    private static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITY_TYPES =
            DeferredRegister.create(BuiltInRegistries.BLOCK_ENTITY_TYPE, MOD_ID);

    public static final DeferredBlock<MindWarNodeBlock> MIND_WAR_NODE =
            BLOCKS.registerBlock("mind_war_node", MindWarNodeBlock::new);
    public static final DeferredItem<BlockItem> MIND_WAR_NODE_ITEM = ITEMS.registerSimpleBlockItem(MIND_WAR_NODE);

    /**
     * The factory lambda runs only when the block-entity registry fires, which is why
     * MIND_WAR_NODE.get() can be resolved inside it.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<MindWarNodeBlockEntity>> MIND_WAR_NODE_BE =
            BLOCK_ENTITY_TYPES.register("mind_war_node", () -> BlockEntityType.Builder
                    .of(MindWarNodeBlockEntity::new, new Block[]{MIND_WAR_NODE.get()}).build(null));

    private static boolean registered;

    private WarTheaterRegistration() {
    }

    /**
     * Synchronized together with the registered flag, so repeated or concurrent calls attach the
     * registers and add the creative-tab item only once.
     */
    public static synchronized void register(IEventBus modEventBus) {
        if (registered) {
            return;
        }
        BLOCKS.register(modEventBus);
        ITEMS.register(modEventBus);
        BLOCK_ENTITY_TYPES.register(modEventBus);
        SporeAICreativeTabs.addCompatibilityItem(MIND_WAR_NODE_ITEM);
        // Set last, so a call that throws partway leaves the flag false.
        registered = true;
    }
}
