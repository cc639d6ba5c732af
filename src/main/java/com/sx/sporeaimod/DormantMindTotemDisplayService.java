/*
 * Keeps the name and lore of dormant-mind hive totems in line with the current display name of
 * their bound mind. Every 20 game ticks, each slot of each server player's inventory is passed to
 * refresh. refresh reads mind_id from the stack's custom data, builds a red italic name and a gray
 * lore line, and writes each component only when it differs. The developer command also calls
 * refresh on a newly made totem.
 */
package com.sx.sporeaimod;

import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemLore;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

@EventBusSubscriber(modid = "spore_ai")
public final class DormantMindTotemDisplayService {

    private DormantMindTotemDisplayService() {
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || player.level().isClientSide) {
            return;
        }
        // Runs only on ticks that are multiples of 20, about once a second at the normal tick
        // rate, which limits how often the slot scan runs.
        if (player.serverLevel().getGameTime() % 20L != 0L) {
            return;
        }
        MinecraftServer server = player.serverLevel().getServer();
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            refresh(server, player.getInventory().getItem(slot));
        }
    }

    static void refresh(MinecraftServer server, ItemStack stack) {
        if (server == null || stack == null || stack.isEmpty() || !stack.is(Sporeai.HIVE_TOTEM.get())) {
            return;
        }
        CompoundTag exactTag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        if (!exactTag.getBoolean("mind_girl_dormant")) {
            return;
        }
        UUID mindId;
        // Stacks whose mind_id is missing or is not a UUID string are left unchanged.
        try {
            mindId = UUID.fromString(exactTag.getString("mind_id"));
        } catch (IllegalArgumentException ignored) {
            return;
        }
        String displayName = MindIdentityManager.getDisplayName(server, mindId);
        String shortId = MindIdentityManager.shortId(mindId);
        Component desiredName = Component.literal("休眠的心智核心 · " + displayName)
                .withStyle(ChatFormatting.RED, ChatFormatting.ITALIC);
        ItemLore desiredLore = new ItemLore(List.of(
                Component.literal("所属心智：" + displayName + " [" + shortId + "]")
                        .withStyle(ChatFormatting.DARK_GRAY)
        ));
        // Comparing first means an unchanged stack is not rewritten on every pass.
        if (!desiredName.equals(stack.get(DataComponents.CUSTOM_NAME))) {
            stack.set(DataComponents.CUSTOM_NAME, desiredName);
        }
        if (!desiredLore.equals(stack.get(DataComponents.LORE))) {
            stack.set(DataComponents.LORE, desiredLore);
        }
    }
}
