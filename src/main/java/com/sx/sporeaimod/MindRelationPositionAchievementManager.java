/*
 * Grants achievements based on relations between minds, from three independent event hooks. When a
 * committed campaign result reports a broken truce on a pair now in conflict, both minds of that
 * pair get one achievement. When one mind's entity damages another mind's entity while the two
 * minds are in conflict, every living player standing between them gets another. A settlement pass
 * gives a third to players whose recent attention is split evenly across a conflicting pair. The
 * geometry and balance tests live in MindRelationPositionAchievementRules, and this class only
 * gathers positions, weights and stored data for them.
 */
package com.sx.sporeaimod;

import java.util.List;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public final class MindRelationPositionAchievementManager {
    private static final String PLASTIC_SISTERS = "spore_ai:plastic_sisters";
    private static final String SANDWICHED = "spore_ai:sandwiched";
    private static final String BALANCED_ATTENTION = "spore_ai:balanced_attention";

    private MindRelationPositionAchievementManager() {
    }

    /**
     * Acts only on a TRUCE_BROKEN result whose relation is now CONFLICT. The campaign's pair key
     * must match the relation's, and a blank key is rejected.
     */
    public static void onTruceBrokenCampaignCommitted(
            ServerLevel level,
            WarCampaignService.Result committed) {
        if (level == null
                || committed == null
                || committed.status() != WarCampaignService.Status.TRUCE_BROKEN) {
            return;
        }
        WarCampaignRecord campaign = committed.campaign();
        MindRelationRecord relation = committed.relation();
        if (campaign == null
                || relation == null
                || relation.state() != MindRelationState.CONFLICT) {
            return;
        }
        String campaignPair = MindConflictRules.pairKey(
                campaign.firstMindId(), campaign.secondMindId());
        String relationPair = MindConflictRules.pairKey(
                relation.firstMindId(), relation.secondMindId());
        if (campaignPair.isBlank() || !campaignPair.equals(relationPair)) {
            return;
        }
        // Both minds of the campaign get the same achievement id.
        MindAchievementService.grantOrQueueForMind(
                level, campaign.firstMindId(), PLASTIC_SISTERS);
        MindAchievementService.grantOrQueueForMind(
                level, campaign.secondMindId(), PLASTIC_SISTERS);
    }

    /**
     * Ignores damage within one mind and any pair whose state, per MindConflictManager, is not
     * CONFLICT.
     */
    public static void onCrossMindDamage(
            ServerLevel level,
            Entity sourceEntity,
            Entity target,
            UUID sourceMindId,
            UUID targetMindId) {
        if (level == null
                || sourceEntity == null
                || target == null
                || sourceMindId == null
                || targetMindId == null
                || sourceMindId.equals(targetMindId)) {
            return;
        }
        if (MindConflictManager.relationState(level, sourceMindId, targetMindId)
                != MindRelationState.CONFLICT) {
            return;
        }
        // Each living player in the damage's level is tested against the attacker-victim segment,
        // so one hit can reward several players.
        for (ServerPlayer player : level.players()) {
            if (player != null
                    && player.isAlive()
                    && MindRelationPositionAchievementRules.isSandwiched(
                    sourceEntity.getX(), sourceEntity.getY(), sourceEntity.getZ(),
                    target.getX(), target.getY(), target.getZ(),
                    player.getX(), player.getY(), player.getZ())) {
                MindAchievementService.grantToPlayer(player, SANDWICHED);
            }
        }
    }

    /**
     * For each online player, examines every conflict relation where both minds accept dynamic
     * relation events and both have a relationship with that player. The player gets
     * BALANCED_ATTENTION if their attention weight is split evenly and neither affection is below
     * the configured initial affection.
     */
    public static void onAttentionSettlement(
            MinecraftServer server,
            MultiMindWorldData multi,
            long now) {
        if (server == null || multi == null) {
            return;
        }
        HiveWorldData hive = HiveWorldData.get(server.overworld());
        MindAchievementWorldData achievementData =
                MindAchievementWorldData.get(server.overworld());
        // Window of 12000 ticks before now, clamped at 0. For example, now 20000 gives 8000, and
        // now 5000 gives 0. Older player-sided records are pruned before the checks read them.
        long safeNow = Math.max(0L, now);
        long oldestAllowed = Math.max(0L, safeNow - 12000L);
        achievementData.prunePlayerSidedBefore(oldestAllowed);
        int baseline = HiveConfig.INITIAL_AFFECTION.get();

        // Players with no attention samples at safeNow are skipped before the relation loop.
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            UUID playerId = player.getUUID();
            List<MindAttentionTracker.AttentionSample> samples =
                    MindAttentionTracker.global().snapshot(playerId, safeNow);
            if (samples.isEmpty()) {
                continue;
            }
            for (MindRelationRecord relation : multi.getAllRelations()) {
                if (relation == null
                        || relation.state() != MindRelationState.CONFLICT) {
                    continue;
                }
                UUID firstMindId = relation.firstMindId();
                UUID secondMindId = relation.secondMindId();
                if (!multi.acceptsDynamicRelationEvent(firstMindId)
                        || !multi.acceptsDynamicRelationEvent(secondMindId)
                        || !hive.hasMindPlayerRelationship(firstMindId, playerId)
                        || !hive.hasMindPlayerRelationship(secondMindId, playerId)) {
                    continue;
                }
                // Sums sample weights per mind of the pair. Samples for other minds, or with a
                // null mind or kind, are ignored.
                int firstWeight = 0;
                int secondWeight = 0;
                for (MindAttentionTracker.AttentionSample sample : samples) {
                    if (sample == null || sample.mindId() == null
                            || sample.kind() == null) {
                        continue;
                    }
                    if (firstMindId.equals(sample.mindId())) {
                        firstWeight += sample.kind().weight();
                    } else if (secondMindId.equals(sample.mindId())) {
                        secondWeight += sample.kind().weight();
                    }
                }
                // NEGATIVE_INFINITY as the default makes a missing affection value fail the
                // baseline comparison in isBalancedAttention.
                double firstAffection = hive.getStoredAffection(
                        firstMindId, playerId, Double.NEGATIVE_INFINITY);
                double secondAffection = hive.getStoredAffection(
                        secondMindId, playerId, Double.NEGATIVE_INFINITY);
                // Taking sides with either mind inside the same window blocks the grant.
                boolean sided = achievementData.hasPlayerSidedSince(
                        playerId, firstMindId, secondMindId, oldestAllowed);
                if (MindRelationPositionAchievementRules.isBalancedAttention(
                        firstWeight, secondWeight, firstAffection, secondAffection,
                        baseline, sided)) {
                    MindAchievementService.grantToPlayer(player, BALANCED_ATTENTION);
                }
            }
        }
    }
}
