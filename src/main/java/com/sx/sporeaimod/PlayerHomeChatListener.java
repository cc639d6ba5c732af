/*
 * Handles each server chat message by matching the trimmed, lower-cased text against fixed
 * phrases. A delete phrase removes the nearest saved home and replies either way. A declaration
 * phrase or prefix parses a name and stores a home at the player's block position through
 * PlayerHomeSavedData, replying with the stored name. Other messages are left alone, and the event
 * is never cancelled.
 */
package com.sx.sporeaimod;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.ServerChatEvent;

/**
 * Lets players declare or forget a home at their current position through chat.
 */
@EventBusSubscriber(modid = "spore_ai")
public final class PlayerHomeChatListener {
    /**
     * Captures 1 to 12 characters after a lead-in phrase, with an optional possessive before and
     * an optional place word after; because the capture must reach the end of the message, a
     * longer tail does not match and the default name is used.
     */
    private static final Pattern NAMED_HOME = Pattern.compile(
            "(?:这里是|这是|把这里记成)(?:我的|我家的)?(.{1,12})(?:基地|家|家园|房子|住所)?$");

    private PlayerHomeChatListener() {
    }

    @SubscribeEvent
    public static void onChat(ServerChatEvent event) {
        if (!(event.getPlayer() instanceof ServerPlayer player)) return;

        String raw = event.getMessage().getString();
        String text = raw.trim();
        String lower = text.toLowerCase(Locale.ROOT);

        // Deletes are checked first and return early, so a delete phrase never reaches declaration
        // parsing.
        if (isDeleteRequest(lower)) {
            PlayerHomeSavedData data = PlayerHomeSavedData.get(player.serverLevel());
            if (data.removeNearest(player)) {
                player.sendSystemMessage(Component.literal("§8[心智] 好……我已经不再把这里当作你的家了。以后不会再让子体把这里当成禁区。")
                        .withStyle(ChatFormatting.ITALIC));
            } else {
                player.sendSystemMessage(Component.literal("§8[心智] 这里附近没有我记录过的家。你是不是记错地方了？")
                        .withStyle(ChatFormatting.ITALIC));
            }
            return;
        }

        if (!isHomeDeclaration(lower)) return;

        // The name is parsed from the trimmed original text, not the lower-cased copy used for
        // detection.
        String name = parseHomeName(text);
        PlayerHomeSavedData data = PlayerHomeSavedData.get(player.serverLevel());
        // The reply echoes the name on the home that setHome returns.
        PlayerHomeSavedData.Home home = data.setHome(player, name, player.blockPosition());
        player.sendSystemMessage(Component.literal("§d[心智] 记住了。这里是你的「" + home.name() + "」。以后我的子体在这里战斗，也不准乱拆你的家。")
                .withStyle(ChatFormatting.ITALIC));
    }

    /**
     * Exact phrases plus three prefixes; any message beginning with a prefix counts, so longer
     * sentences that start that way also set a home.
     */
    private static boolean isHomeDeclaration(String text) {
        return text.equals("这里是我家")
                || text.equals("这是我家")
                || text.equals("这里是我的家")
                || text.equals("这是我的家")
                || text.equals("这里就是我家")
                || text.equals("这里就是我的家")
                || text.equals("这里是我的基地")
                || text.equals("这是我的基地")
                || text.startsWith("这里是我的")
                || text.startsWith("这是我的")
                || text.startsWith("把这里记成");
    }

    /**
     * Phrases naming the plain home get the default name; otherwise the regex capture is used,
     * with a leading possessive removed again, falling back to the default when nothing is left.
     */
    private static String parseHomeName(String text) {
        if (text.equals("这里是我家") || text.equals("这是我家")
                || text.contains("我的家") || text.contains("就是我家")) {
            return "主基地";
        }
        Matcher matcher = NAMED_HOME.matcher(text);
        if (matcher.find()) {
            String name = matcher.group(1).trim();
            name = name.replaceAll("^(我的|我家的)", "").trim();
            if (!name.isBlank()) return name;
        }
        return "主基地";
    }

    /**
     * Only whole-message matches count, so a delete phrase inside a longer sentence is ignored.
     */
    private static boolean isDeleteRequest(String text) {
        return text.equals("忘掉这里")
                || text.equals("忘记这里")
                || text.equals("删除这里")
                || text.equals("别保护这里")
                || text.equals("别再保护这里")
                || text.equals("这里不用保护了")
                || text.equals("这里不是我家了");
    }
}
