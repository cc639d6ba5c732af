// Stand-in for Minecraft 1.21.1: net.minecraft.network.chat.Component, a chat/GUI text (literal or translatable) with style and siblings.
package net.minecraft.network.chat;

import com.mojang.brigadier.Message;
import java.util.List;

public interface Component extends Message, FormattedText {
    Style getStyle();

    List<Component> getSiblings();

    MutableComponent copy();

    static MutableComponent empty() { return MutableComponent.literalText(""); }

    static MutableComponent literal(String text) { return MutableComponent.literalText(text); }

    static MutableComponent translatable(String key, Object... args) { return MutableComponent.translatableText(key, null, args); }

    static MutableComponent translatableWithFallback(String key, String fallback, Object... args) {
        return MutableComponent.translatableText(key, fallback, args);
    }
}
