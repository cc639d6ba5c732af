// Stand-in for Minecraft 1.21.1: net.minecraft.advancements.DisplayInfo, an advancement's title, description, frame and whether it is announced in chat.
package net.minecraft.advancements;

import net.minecraft.network.chat.Component;

public class DisplayInfo {
    private final Component title;
    private final Component description;
    private final AdvancementType type;
    private final boolean announceChat;

    public DisplayInfo(Component title, Component description, AdvancementType type, boolean announceChat) {
        this.title = title;
        this.description = description;
        // A null frame falls back to TASK here, while Minecraft's DisplayInfo keeps what it is
        // given and also takes an icon, background, toast and hidden flags.
        this.type = type == null ? AdvancementType.TASK : type;
        this.announceChat = announceChat;
    }

    public boolean shouldAnnounceChat() {
        return announceChat;
    }

    public AdvancementType getType() {
        return type;
    }

    public Component getTitle() {
        return title;
    }

    public Component getDescription() {
        return description;
    }
}
