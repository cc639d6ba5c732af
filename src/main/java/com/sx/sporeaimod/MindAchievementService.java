/*
 * Grants mod advancements on behalf of a mind. The recipient is resolved from the overworld's
 * HiveWorldData. An online recipient is granted at once; an offline one gets the award queued in
 * MindAchievementWorldData. On login the pending awards are taken, sorted and granted, and ids
 * outside the "spore_ai" namespace are dropped at grant time.
 */
package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.Collections;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

@EventBusSubscriber(modid = "spore_ai")
public final class MindAchievementService {
    private MindAchievementService() {
    }

    /**
     * Returns null for null inputs; otherwise passes the hive's favored and master data to the
     * recipient rules.
     */
    static UUID persistedRecipientId(HiveWorldData data, UUID mindId) {
        if (data == null || mindId == null) {
            return null;
        }
        return MindAchievementRecipientRules.persistedRecipient(
                data.getFavoredPlayer(mindId),
                data.isPrimaryMind(mindId),
                data.getCurrentFavored(),
                data.getFirstMaster()
        );
    }

    static void grantOrQueueForMind(ServerLevel level, UUID mindId, String advancementId) {
        if (level == null || mindId == null || advancementId == null) {
            return;
        }
        // Hive data lives on the overworld, so the lookup uses it whatever level the event
        // happened in.
        ServerLevel overworld = level.getServer().overworld();
        HiveWorldData hive = HiveWorldData.get(overworld);
        UUID recipientId = persistedRecipientId(hive, mindId);
        if (recipientId == null) {
            return;
        }

        // Looks the recipient up among online players by UUID; null means offline, so the award is
        // queued.
        ServerPlayer player = level.getServer().getPlayerList().getPlayer(recipientId);
        if (player != null) {
            grantToPlayer(player, advancementId);
            return;
        }
        // The queued id is stored unvalidated; localAdvancementName checks it when it is finally
        // granted.
        MindAchievementWorldData.get(overworld).queueAward(recipientId, advancementId);
    }

    private static String localAdvancementName(String advancementId) {
        if (advancementId == null || advancementId.isBlank()) {
            return null;
        }
        // A bare name gets the "spore_ai:" prefix, so "x" and "spore_ai:x" both yield path "x",
        // while "other:x" is rejected.
        String canonicalId = advancementId.indexOf(':') >= 0
                ? advancementId
                : "spore_ai:" + advancementId;
        ResourceLocation id = ResourceLocation.tryParse(canonicalId);
        if (id == null || !"spore_ai".equals(id.getNamespace())) {
            return null;
        }
        return id.getPath();
    }

    static void grantToPlayer(ServerPlayer player, String advancementId) {
        if (player == null) {
            return;
        }
        String localName = localAdvancementName(advancementId);
        if (localName == null) {
            return;
        }
        HivemindAIController.grantAdvancement(player, localName);
    }

    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        MindAchievementWorldData data = MindAchievementWorldData.get(player.serverLevel().getServer().overworld());
        // Copies into an ArrayList so the ids can be sorted, giving a stable grant order whatever
        // order they were stored in.
        ArrayList<String> pending = new ArrayList<>(data.takePendingAwards(player.getUUID()));
        Collections.sort(pending);
        for (String advancementId : pending) {
            grantToPlayer(player, advancementId);
        }
    }
}
