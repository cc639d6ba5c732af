// Stand-in for Create: com.simibubi.create.AllBlocks, only the hand crank (create:hand_crank block, block entity type and item).
package com.simibubi.create;

import com.simibubi.create.content.kinetics.crank.HandCrankBlock;
import com.simibubi.create.content.kinetics.crank.HandCrankBlockEntity;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;

public final class AllBlocks {
    public static final HandCrankBlock HAND_CRANK = new HandCrankBlock(BlockBehaviour.Properties.of());
    /**
     * In Create this type belongs to AllBlockEntityTypes and HAND_CRANK is a Registrate entry, not
     * the block; here both are plain objects made when the class loads.
     */
    public static final BlockEntityType<HandCrankBlockEntity> HAND_CRANK_BLOCK_ENTITY = BlockEntityType.Builder
            .<HandCrankBlockEntity>of((pos, state) -> new HandCrankBlockEntity(AllBlocks.HAND_CRANK_BLOCK_ENTITY, pos, state), HAND_CRANK)
            .build(null);

    private AllBlocks() {}

    /** Host hook: registers create:hand_crank as Create's registrate does. */
    public static void register() {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("create", "hand_crank");
        if (BuiltInRegistries.BLOCK.containsKey(id)) return;
        Registry.register(BuiltInRegistries.BLOCK, id, HAND_CRANK);
        Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, id, HAND_CRANK_BLOCK_ENTITY);
        Registry.register(BuiltInRegistries.ITEM, id, new BlockItem(HAND_CRANK, new Item.Properties()));
    }
}
