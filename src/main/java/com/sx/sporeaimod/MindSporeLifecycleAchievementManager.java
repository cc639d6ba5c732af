/*
 * Passes evolution and owned-starvation events to the checks in
 * MindSporeLifecycleAchievementRules. When a check passes, it grants or queues the advancement for
 * the affiliated mind through grantOrQueueForMind, so both paths credit a mind rather than a
 * player.
 */
package com.sx.sporeaimod;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/** 为服务器侧的生命周期迁移和归属孢子伤害授予成就。 */
public final class MindSporeLifecycleAchievementManager {
    private static final String EVOLUTION_ADVANCEMENT = "spore_ai:evolution_same_mind";
    private static final String STARVATION_ADVANCEMENT = "spore_ai:owned_starvation";

    private MindSporeLifecycleAchievementManager() {
    }

    /** 仅当替换体属于同一 Mind、已生成且类型改变时授予。 */
    public static void onEvolutionCompleted(ServerLevel level, Entity source, Entity replacement,
                                            UUID sourceMind, boolean spawned) {
        if (level == null || source == null || replacement == null) return;
        UUID replacementMind = MindAffiliationManager.getAffiliatedMindId(replacement);
        // Compares entity type identity, so a replacement of the same type earns nothing.
        boolean typeChanged = source.getType() != replacement.getType();
        if (!MindSporeLifecycleAchievementRules.evolutionEligible(
                sourceMind, replacementMind, spawned, typeChanged)) return;
        MindAchievementService.grantOrQueueForMind(level, sourceMind, EVOLUTION_ADVANCEMENT);
    }

    public static void onOwnedStarvationDamage(LivingEntity entity) {
        if (entity == null || !(entity.level() instanceof ServerLevel level)) return;
        UUID mindId = MindAffiliationManager.getAffiliatedMindId(entity);
        // The damaged flag is always true here, so eligibility reduces to the entity having an
        // affiliated mind.
        if (!MindSporeLifecycleAchievementRules.starvationEligible(mindId, true)) return;
        MindAchievementService.grantOrQueueForMind(level, mindId, STARVATION_ADVANCEMENT);
    }
}
