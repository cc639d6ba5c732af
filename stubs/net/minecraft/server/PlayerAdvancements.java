// Stand-in for Minecraft 1.21.1: net.minecraft.server.PlayerAdvancements, one player's advancement progress (each advancement has the single criterion "requirement" here).
package net.minecraft.server;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;

public class PlayerAdvancements {
    private final Map<AdvancementHolder, AdvancementProgress> progress = new HashMap<>();

    public AdvancementProgress getOrStartProgress(AdvancementHolder advancement) {
        return progress.computeIfAbsent(advancement, ignored -> new AdvancementProgress(List.of("requirement")));
    }

    public boolean award(AdvancementHolder advancement, String criterionKey) {
        return advancement != null && getOrStartProgress(advancement).grantProgress(criterionKey);
    }
}
