package com.sx.sporeaimod;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.ModList;

import vazkii.patchouli.api.PatchouliAPI;

/** Gives the Patchouli spore guide to a player and marks it as received in the player's memory. */
public final class SporeGuideDelivery {
    private SporeGuideDelivery() {}

    public static boolean give(ServerPlayer player) {
        return player != null && ModList.get().isLoaded("patchouli")
                && GuideDelivery.complete(() -> deliver(player), () -> {
                    HiveWorldData data = HiveWorldData.get(player.serverLevel().getServer().overworld());
                    CompoundTag memory = data.getPlayerMemory(player.getUUID());
                    memory.putBoolean("received_spore_guide", true);
                    data.setPlayerMemory(player.getUUID(), memory);
                });
    }

    private static boolean deliver(ServerPlayer player) {
        ItemStack book = PatchouliAPI.get().getBookStack(ResourceLocation.fromNamespaceAndPath("spore_ai", "spore_guide"));
        if (book.isEmpty()) {
            return false;
        }
        book.setCount(1);
        // Whatever does not fit into the inventory is dropped at the player's position for them to pick up.
        player.getInventory().add(book);
        if (book.isEmpty()) {
            player.containerMenu.broadcastChanges();
            return true;
        }
        ItemEntity drop = new ItemEntity(player.serverLevel(), player.getX(), player.getY(), player.getZ(), book);
        drop.setNoPickUpDelay();
        drop.setTarget(player.getUUID());
        return player.serverLevel().addFreshEntity(drop);
    }
}
