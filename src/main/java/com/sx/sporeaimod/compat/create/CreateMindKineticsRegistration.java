/*
 * Registers the mind resonance drive block, its block item and its block entity type under the
 * spore_ai namespace. The three deferred registers are built in static fields when the class
 * loads. Their holders are only filled after register has attached the registers to the mod event
 * bus, which arrives as a plain Object. register runs its work once, then adds the item to the
 * creative tab's compatibility list.
 */
package com.sx.sporeaimod.compat.create;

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

public final class CreateMindKineticsRegistration {

    private static final String MOD_ID = "spore_ai";

    private static final DeferredRegister.Blocks BLOCKS =
            DeferredRegister.createBlocks(MOD_ID);
    private static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems(MOD_ID);
    private static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITY_TYPES =
            DeferredRegister.create(BuiltInRegistries.BLOCK_ENTITY_TYPE, MOD_ID);

    public static final DeferredBlock<MindResonanceDriveBlock> MIND_RESONANCE_DRIVE =
            BLOCKS.registerBlock("mind_resonance_drive", MindResonanceDriveBlock::new);

    public static final DeferredItem<BlockItem> MIND_RESONANCE_DRIVE_ITEM =
            ITEMS.registerSimpleBlockItem(MIND_RESONANCE_DRIVE);

    /**
     * The builder reads MIND_RESONANCE_DRIVE.get(), which works only once the block holder is
     * bound, so it sits inside the deferred supplier rather than running at class load;
     * build(null) passes no data fixer type.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<MindResonanceDriveBlockEntity>>
            MIND_RESONANCE_DRIVE_BE = BLOCK_ENTITY_TYPES.register(
                    "mind_resonance_drive",
                    () -> BlockEntityType.Builder
                            .of(MindResonanceDriveBlockEntity::new, new Block[]{MIND_RESONANCE_DRIVE.get()})
                            .build(null));

    private static boolean registered;

    private CreateMindKineticsRegistration() {}

    /**
     * A context that is not an IEventBus throws before anything is attached, and registered is set
     * only at the end, so a later call with a real bus can still succeed; every call after a
     * successful one returns at once.
     */
    public static synchronized void register(Object registrationContext) {
        if (registered) return;
        if (!(registrationContext instanceof IEventBus bus)) {
            throw new IllegalArgumentException("Create Mind Kinetics requires the owning mod event bus");
        }
        BLOCKS.register(bus);
        ITEMS.register(bus);
        BLOCK_ENTITY_TYPES.register(bus);
        SporeAICreativeTabs.addCompatibilityItem(MIND_RESONANCE_DRIVE_ITEM);
        registered = true;
    }
}
