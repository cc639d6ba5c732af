/*
 * Grants or queues achievements for a source mind when infection passes from one of its entities
 * to a child. It acts only on a server level, and only when the child's observed mind passes the
 * ownership check. It then awards the family achievement, and may award parentage depending on
 * whether a different mind is nearby. Last, it records the child's infection generation in
 * overworld-held data and may award endless descendants based on the parent and child generations.
 */
package com.sx.sporeaimod;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

final class MindInfectionAchievementManager {
    private MindInfectionAchievementManager() {
    }

    static void onInfectedInherited(Entity source, Entity child, UUID sourceMindId) {
        if (source == null || child == null || sourceMindId == null
                || !(child.level() instanceof ServerLevel level)) {
            return;
        }
        UUID childMindId = observedMindId(child);
        boolean exactSourceMind = MindInfectionAchievementRules.childOwnershipEligible(
                sourceMindId,
                childMindId
        );
        // Returning here also skips generation bookkeeping, so a child that fails the ownership
        // check gets no recorded generation.
        if (!exactSourceMind) {
            return;
        }
        MindAchievementService.grantOrQueueForMind(level, sourceMindId, "infection_family");
        boolean differentMindNearby = hasDifferentMindNearby(level, child, sourceMindId);
        if (MindInfectionAchievementRules.parentageEligible(sourceMindId, childMindId, differentMindNearby)) {
            MindAchievementService.grantOrQueueForMind(level, sourceMindId, "parentage_resolved");
        }

        // Generation data always comes from the overworld's storage, whatever level the child is
        // in.
        MindAchievementWorldData achievements = MindAchievementWorldData.get(level.getServer().overworld());
        int parentGeneration = achievements.getInfectionGeneration(source.getUUID(), sourceMindId);
        // exactSourceMind is always true at this point, because of the early return above.
        int childGeneration = MindInfectionAchievementRules.childGeneration(parentGeneration, exactSourceMind);
        achievements.markInfectionGeneration(child.getUUID(), sourceMindId, childGeneration);
        if (MindInfectionAchievementRules.endlessDescendantsEligible(
                parentGeneration,
                childGeneration,
                exactSourceMind
        )) {
            MindAchievementService.grantOrQueueForMind(level, sourceMindId, "endless_descendants");
        }
    }

    private static boolean hasDifferentMindNearby(ServerLevel level, Entity child, UUID sourceMindId) {
        // Searches a box grown by 8 blocks on every side of the child and excludes the child
        // itself. Entities with no observed mind are ignored.
        return !level.getEntities(child, child.getBoundingBox().inflate(8.0D), nearby -> {
            UUID nearbyMindId = observedMindId(nearby);
            return nearbyMindId != null && !sourceMindId.equals(nearbyMindId);
        }).isEmpty();
    }

    /**
     * A mind entity reports its own mind id. Any other entity reports the mind it is affiliated
     * with, which may be null.
     */
    private static UUID observedMindId(Entity entity) {
        if (entity == null) {
            return null;
        }
        return MindIdentityManager.isMindEntity(entity)
                ? MindIdentityManager.peekMindId(entity)
                : MindAffiliationManager.getAffiliatedMindId(entity);
    }
}
