// Stand-in for Minecraft 1.21.1: net.minecraft.advancements.DisplayInfo, an advancement's title and description.
package net.minecraft.advancements;

import net.minecraft.network.chat.Component;

public class DisplayInfo {
    private final Component title;
    private final Component description;
    private final AdvancementType type;

    public DisplayInfo(Component title, Component description) {
        this(title, description, AdvancementType.TASK);
    }

    public DisplayInfo(Component title, Component description, AdvancementType type) {
        this.title = title;
        this.description = description;
        this.type = type == null ? AdvancementType.TASK : type;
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
