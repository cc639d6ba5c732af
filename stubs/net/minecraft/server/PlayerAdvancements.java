// Stand-in for Minecraft 1.21.1: net.minecraft.server.PlayerAdvancements, one player's advancement progress (each advancement has the single criterion "requirement" here); a completed one is announced and posted as vanilla and NeoForge do.
package net.minecraft.server;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.AdvancementEvent;

public class PlayerAdvancements {
    private final Map<AdvancementHolder, AdvancementProgress> progress = new HashMap<>();
    private final ServerPlayer player;

    public PlayerAdvancements(ServerPlayer player) {
        this.player = player;
    }

    public AdvancementProgress getOrStartProgress(AdvancementHolder advancement) {
        return progress.computeIfAbsent(advancement, ignored -> new AdvancementProgress(List.of("requirement")));
    }

    public boolean award(AdvancementHolder advancement, String criterionKey) {
        if (advancement == null) return false;
        AdvancementProgress progress = getOrStartProgress(advancement);
        boolean wasDone = progress.isDone();
        if (!progress.grantProgress(criterionKey)) return false;
        // Once an advancement is done, this stub grants no rewards and sends no update to the
        // client, both of which Minecraft does.
        if (!wasDone && progress.isDone()) {
            advancement.value().display().filter(display -> display.shouldAnnounceChat()).ifPresent(display ->
                    player.server.getPlayerList().broadcastSystemMessage(Component.translatable("chat.type.advancement."
                            + display.getType().name().toLowerCase(java.util.Locale.ROOT), player.getDisplayName(), display.getTitle()), false));
            NeoForge.EVENT_BUS.post(new AdvancementEvent.AdvancementEarnEvent(player, advancement));
        }
        return true;
    }
}
