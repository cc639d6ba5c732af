/*
 * Tags each new tumor entity with its mind's active recovery generation, and uses that tag to
 * decide whether a tumor has been fenced off. stampNewTumor writes the generation into the
 * entity's persistent data. isRetiredTumor reads it back and checks it against the hive's stored
 * fence state through the rules class. retire records the retirement in hive data, deactivates the
 * mind's lineage, and discards matching tumors across all server levels.
 */
package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

public final class MindEmergencyRecoveryFence {
    private static final String GENERATION = "spore_ai_native_recovery_generation";

    private MindEmergencyRecoveryFence() {}

    public static void stampNewTumor(Entity tumor, HiveWorldData hive, UUID mindId) {
        // No tag is written while recovery is inactive. Once a fence is set, such untagged tumors
        // are rejected, because the rules require a non-null generation.
        if (!hive.isNativeRecoveryActive(mindId)) return;
        UUID generation = hive.getNativeRecoveryGeneration(mindId);
        if (generation != null) tumor.getPersistentData().putUUID(GENERATION, generation);
    }

    public static boolean isRetiredTumor(Entity tumor) {
        // A null entity, or one not in a server level, is never treated as retired.
        if (tumor == null || !(tumor.level() instanceof ServerLevel level)) return false;
        UUID mindId = MindAffiliationManager.getAffiliatedMindId(tumor);
        if (mindId == null) return false;
        // Hive data is always read from the overworld, whichever level the tumor is in.
        HiveWorldData hive = HiveWorldData.get(level.getServer().overworld());
        return !MindEmergencyRecoveryFenceRules.permits(
                hive.getEmergencyRecoveryFence(mindId), generation(tumor));
    }

    public static void retire(MinecraftServer server, UUID mindId, UUID recoveryGeneration) {
        HiveWorldData hive = HiveWorldData.get(server.overworld());
        hive.retireEmergencyRecoveryGeneration(mindId, recoveryGeneration);
        MultiMindWorldData.get(server.overworld()).deactivateLineageForMind(mindId);
        // Matches are gathered first and discarded only after the loops finish, so no level's
        // entity collection is changed while it is being iterated.
        List<Entity> retired = new ArrayList<>();
        for (ServerLevel level : server.getAllLevels()) {
            for (Entity entity : level.getAllEntities()) {
                // A tumor is removed only if it belongs to this mind and its tag equals the
                // retired generation. Untagged tumors never match.
                if (MindIdentityManager.isHiveTumor(entity)
                        && mindId.equals(MindAffiliationManager.getAffiliatedMindId(entity))
                        && MindEmergencyRecoveryFenceRules.sameGeneration(
                                recoveryGeneration, generation(entity))) {
                    retired.add(entity);
                }
            }
        }
        retired.forEach(Entity::discard);
    }

    private static UUID generation(Entity entity) {
        CompoundTag tag = entity.getPersistentData();
        return tag.hasUUID(GENERATION) ? tag.getUUID(GENERATION) : null;
    }
}
