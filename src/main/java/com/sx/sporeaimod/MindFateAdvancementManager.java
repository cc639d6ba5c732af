/*
 * Grants the k2_sigh advancement to a player who kills a known mind's spore:proto while some other
 * mind lives in human form. onLivingDeath narrows each death down to a Mob of type spore:proto
 * that was killed by a ServerPlayer and carries a MindId known to the overworld's HiveWorldData.
 * collectLivingHumanMindIds then scans every level for eligible human bodies. MindFateRules
 * decides, excluding the killed mind itself.
 */
package com.sx.sporeaimod;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

@EventBusSubscriber(modid = "spore_ai")
public final class MindFateAdvancementManager {
    private MindFateAdvancementManager() {
    }

    /**
     * LOWEST priority runs this after the other listeners; since receiveCanceled is not set, a
     * death cancelled earlier never reaches it.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof Mob killedEntity)) {
            return;
        }
        // getEntity is the responsible entity, so a player's projectile still counts as the
        // player's kill; a null or non-player attacker ends here.
        Entity attacker = event.getSource().getEntity();
        if (!(attacker instanceof ServerPlayer player)) {
            return;
        }
        ResourceLocation killedType = BuiltInRegistries.ENTITY_TYPE.getKey(killedEntity.getType());
        if (killedType == null || !"spore:proto".equals(killedType.toString())) {
            return;
        }

        // A proto with no MindId, or with one the world data does not know, cannot qualify.
        UUID killedMindId = MindIdentityManager.peekMindId(killedEntity);
        if (killedMindId == null) {
            return;
        }
        HiveWorldData data = HiveWorldData.get(player.serverLevel().getServer().overworld());
        if (!data.getKnownMindIds().contains(killedMindId)) {
            return;
        }

        Set<UUID> livingHumanMindIds = collectLivingHumanMindIds(player, data);
        if (MindFateRules.qualifiesForK2Sigh(killedMindId, livingHumanMindIds)) {
            HivemindAIController.grantAdvancement(player, "k2_sigh");
        }
    }

    /**
     * Returns the MindIds of alive HumanoidMindEntity bodies whose world state is human, not
     * dormant and not permanently dead; the set removes duplicates when one mind has several
     * bodies.
     */
    private static Set<UUID> collectLivingHumanMindIds(ServerPlayer player, HiveWorldData data) {
        Set<UUID> result = new HashSet<>();
        if (player == null || player.server == null || data == null) {
            return result;
        }
        for (ServerLevel level : player.server.getAllLevels()) {
            for (Entity entity : level.getAllEntities()) {
                if (!(entity instanceof HumanoidMindEntity mindEntity) || !mindEntity.isAlive()) {
                    continue;
                }
                // ensureMindId is used here rather than peekMindId as above; a null result is
                // still skipped.
                UUID mindId = MindIdentityManager.ensureMindId(mindEntity);
                if (mindId == null
                        || data.getMetaState(mindId) != MetamorphosisManager.STATE_HUMAN
                        || data.isMindGirlDormant(mindId)
                        || data.isPermanentlyDead(mindId)) {
                    continue;
                }
                result.add(mindId);
            }
        }
        return result;
    }
}
