/*
 * Builds the two-element formatting array for mind replies. The first element is a color from the
 * configured reply color, optionally overridden per mind through saved data on the overworld. The
 * second is BOLD for emphatic replies and ITALIC otherwise. Both public overloads end in
 * formatsFor.
 */
package com.sx.sporeaimod;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.server.MinecraftServer;

/** 生成 Mind 回复的共享服务器侧文本样式。 */
public final class MindReplyStyle {

    private MindReplyStyle() {
    }

    public static ChatFormatting[] formats(boolean emphatic) {
        return formatsFor(HiveConfig.MIND_REPLY_COLOR.get(), emphatic);
    }

    public static ChatFormatting[] formats(
            MinecraftServer server, UUID mindId, boolean emphatic) {
        // Without a server or a mind ID the per-mind lookup is skipped, and only the global
        // setting applies.
        HiveConfig.MindReplyColor exact = server == null || mindId == null
                ? null
                : MindPersonalitySavedData.get(server.overworld()).replyColor(mindId);
        return formatsFor(
                MindReplyColorRules.resolve(exact, HiveConfig.MIND_REPLY_COLOR.get()), emphatic);
    }

    private static ChatFormatting[] formatsFor(
            HiveConfig.MindReplyColor configured, boolean emphatic) {
        ChatFormatting color;
        try {
            // Maps the color by constant name; a name with no ChatFormatting counterpart falls
            // back to LIGHT_PURPLE.
            color = ChatFormatting.valueOf(configured.name());
        } catch (IllegalArgumentException e) {
            color = ChatFormatting.LIGHT_PURPLE;
        }
        return new ChatFormatting[]{
                color,
                emphatic ? ChatFormatting.BOLD : ChatFormatting.ITALIC
        };
    }
}
