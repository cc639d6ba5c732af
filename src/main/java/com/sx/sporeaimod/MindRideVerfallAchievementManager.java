/*
 * Grants riding and Verfall advancements only for a committed ride: the rider sits on that mount,
 * is its manual rider, the mount is the rider's owned helper, and the rider has a protective bond.
 * Ride-start and mounted-skill events grant directly to that player. Verfall head-consensus and
 * friendly-fire events need a server level and an affiliated mind. They grant to the current
 * committed rider if there is one, and otherwise to the Verfall's mind through
 * grantOrQueueForMind.
 */
package com.sx.sporeaimod;

import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

/** 在通过手动骑乘检查后授予骑乘及 Verfall 相关成就。 */
public final class MindRideVerfallAchievementManager {
    private static final String RIDE_CALAMITY = "spore_ai:ride_calamity";
    private static final String MOUNTED_SKILL = "spore_ai:calamity_mounted_skill";
    private static final String RIDE_VERFALL = "spore_ai:ride_verfalldrache";
    private static final String THREE_HEAD_CONSENSUS = "spore_ai:verfall_three_head_consensus";
    private static final String FRIENDLY_FIRE_BLOCKED = "spore_ai:verfall_friendly_fire_blocked";

    private MindRideVerfallAchievementManager() {
    }

    public static void onRideStarted(ServerPlayer rider, Mob mount) {
        // Any committed mount earns the general ride advancement; the Verfall one also needs the
        // entity type ID spore:verfall.
        if (!isCommittedManualRide(rider, mount)) return;
        MindAchievementService.grantToPlayer(rider, RIDE_CALAMITY);
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(mount.getType());
        if (id != null && "spore".equals(id.getNamespace())
                && "verfall".equals(id.getPath())) {
            MindAchievementService.grantToPlayer(rider, RIDE_VERFALL);
        }
    }

    public static void onMountedSkillUsed(ServerPlayer rider, Mob mount) {
        if (isCommittedManualRide(rider, mount)) {
            MindAchievementService.grantToPlayer(rider, MOUNTED_SKILL);
        }
    }

    public static void onVerfallHeadAllocationSettled(
            Mob verfall, VerfallAttackAuthority.HeadTargetSnapshot snapshot) {
        if (verfall == null || snapshot == null
                || !(verfall.level() instanceof ServerLevel level)) return;
        UUID mindId = MindAffiliationManager.getAffiliatedMindId(verfall);
        if (mindId == null) return;
        // A non-positive target ID means there is no consensus target, and nothing is granted.
        int targetId = snapshot.consensusTargetId();
        if (targetId <= 0) return;
        // The target is looked up by entity ID in the Verfall's own level; a missing, non-living
        // or dead target grants nothing.
        Entity entity = level.getEntity(targetId);
        if (!(entity instanceof LivingEntity target) || !target.isAlive()) return;
        // 被目标保护重新验证拒绝的攻击不授予成就。
        if (SporeTargetProtection.shouldDenyVerfallAttack(verfall, target)) return;
        grantForVerfall(level, verfall, mindId, THREE_HEAD_CONSENSUS);
    }

    public static void onVerfallFriendlyFireBlocked(Mob verfall) {
        if (verfall == null || !(verfall.level() instanceof ServerLevel level)) return;
        UUID mindId = MindAffiliationManager.getAffiliatedMindId(verfall);
        if (mindId == null) return;
        grantForVerfall(level, verfall, mindId, FRIENDLY_FIRE_BLOCKED);
    }

    private static void grantForVerfall(ServerLevel level, Mob verfall, UUID mindId,
                                        String advancementId) {
        // Only a committed rider counts; a player passenger who fails the checks sends the grant
        // to the mind path instead.
        ServerPlayer rider = currentLegalRider(verfall);
        if (rider != null) {
            MindAchievementService.grantToPlayer(rider, advancementId);
        } else {
            MindAchievementService.grantOrQueueForMind(level, mindId, advancementId);
        }
    }

    private static ServerPlayer currentLegalRider(Mob mount) {
        // Only the first passenger is considered.
        Entity passenger = mount.getFirstPassenger();
        if (passenger instanceof ServerPlayer rider) {
            return isCommittedManualRide(rider, mount) ? rider : null;
        }
        return null;
    }

    private static boolean isCommittedManualRide(ServerPlayer rider, Mob mount) {
        // All five conditions must hold; a null rider or mount returns false before any lookup.
        return rider != null && mount != null
                && rider.getVehicle() == mount
                && SporeRideManager.isManualRider(mount, rider)
                && MindIdentityManager.isOwnedHelper(mount, rider)
                && HivemindAIController.hasProtectiveBond(rider);
    }
}
