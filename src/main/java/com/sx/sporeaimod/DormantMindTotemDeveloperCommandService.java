/*
 * Handles the chat command "!spore totem [selector]", which gives the sender a hive totem bound to
 * a dormant mind. With no selector the player's active mind is used; otherwise the selector is
 * matched against persisted minds by full UUID, short id or name. The command is refused, with a
 * message, when the mind is unknown or ambiguous, is not dormant, already has a matching totem in
 * the inventory, or the inventory is full. handle returns false only for null input or text that
 * is not this command.
 */
package com.sx.sporeaimod;

import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

final class DormantMindTotemDeveloperCommandService {
    private static final String COMMAND = "!spore totem";

    private DormantMindTotemDeveloperCommandService() {
    }

    static boolean handle(ServerPlayer player, String text) {
        if (player == null || text == null) {
            return false;
        }
        String command = text.trim();
        String lowered = command.toLowerCase(Locale.ROOT);
        // Matching ignores case and requires a space after the command, so "!spore totems" is not
        // accepted.
        if (!lowered.equals(COMMAND) && !lowered.startsWith(COMMAND + " ")) {
            return false;
        }

        // The selector is cut from the original-case text, so "!spore totem #ab12" yields "#ab12".
        String selector = command.length() == COMMAND.length() ? "" : command.substring(COMMAND.length()).trim();
        // Mind data is always read from the overworld's saved data, whatever dimension the player
        // is in.
        HiveWorldData data = HiveWorldData.get(player.serverLevel().getServer().overworld());
        UUID mindId = selector.isBlank()
                ? MindIdentityManager.resolveActiveMind(player)
                : resolvePersistedMind(data, selector);
        if (mindId == null) {
            player.sendSystemMessage(Component.literal(selector.isBlank()
                    ? "§c[系统] 当前没有可绑定的 ActiveMind。"
                    : "§c[系统] 找不到唯一对应的心智：" + selector));
            return true;
        }
        if (!data.isMindGirlDormant(mindId)) {
            player.sendSystemMessage(Component.literal("§c[系统] 目标心智当前并非休眠状态，拒绝伪造休眠核心。"));
            return true;
        }
        if (hasExactDormantTotem(player, mindId)) {
            player.sendSystemMessage(Component.literal("§e[系统] 背包中已经存在该心智的休眠核心。"));
            return true;
        }

        // The tag written here (mind_girl_dormant and mind_id) is the same one that
        // hasExactDormantTotem and the display refresh read back.
        ItemStack totem = new ItemStack(Sporeai.HIVE_TOTEM.get());
        CompoundTag exactTag = new CompoundTag();
        exactTag.putBoolean("mind_girl_dormant", true);
        exactTag.putString("mind_id", mindId.toString());
        totem.set(DataComponents.CUSTOM_DATA, CustomData.of(exactTag));
        // Name and lore are set before insertion, so the item shows its bound mind at once and not
        // only after the next periodic refresh.
        DormantMindTotemDisplayService.refresh(player.serverLevel().getServer(), totem);
        if (!player.getInventory().add(totem)) {
            player.sendSystemMessage(Component.literal("§c[系统] 背包已满，开发者休眠图腾未发放。"));
            return true;
        }

        String name = data.getMindName(mindId);
        player.sendSystemMessage(Component.literal("§a[系统] 已发放绑定心智 " + name + " [" + MindIdentityManager.shortId(mindId) + "] 的休眠图腾。"));
        return true;
    }

    private static UUID resolvePersistedMind(HiveWorldData data, String selector) {
        if (data == null || selector == null || selector.isBlank()) {
            return null;
        }
        String trimmed = selector.trim();
        if (trimmed.startsWith("#")) {
            trimmed = trimmed.substring(1);
        }
        Set<UUID> knownMindIds = data.getKnownMindIds();
        try {
            // A string that parses as a UUID is accepted only if it is a known mind; it never
            // falls through to name matching.
            UUID exact = UUID.fromString(trimmed);
            return knownMindIds.contains(exact) ? exact : null;
        } catch (IllegalArgumentException ignored) {
        }

        UUID match = null;
        for (UUID candidate : knownMindIds) {
            boolean matched = MindIdentityManager.shortId(candidate).equalsIgnoreCase(trimmed)
                    || data.getMindName(candidate).equalsIgnoreCase(trimmed);
            if (!matched) {
                continue;
            }
            // If two different minds match the same short id or name, the result is null instead
            // of either mind.
            if (match != null && !match.equals(candidate)) {
                return null;
            }
            match = candidate;
        }
        return match;
    }

    private static boolean hasExactDormantTotem(ServerPlayer player, UUID requiredMindId) {
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack candidate = player.getInventory().getItem(slot);
            if (candidate.isEmpty() || !candidate.is(Sporeai.HIVE_TOTEM.get())) {
                continue;
            }
            CompoundTag exactTag = candidate.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
            if (!exactTag.getBoolean("mind_girl_dormant")) {
                continue;
            }
            try {
                // A malformed mind_id makes fromString throw, and that stack is skipped.
                if (requiredMindId.equals(UUID.fromString(exactTag.getString("mind_id")))) {
                    return true;
                }
            } catch (IllegalArgumentException ignored) {
            }
        }
        return false;
    }
}
