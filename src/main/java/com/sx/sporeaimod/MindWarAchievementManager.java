/*
 * Turns war facts into achievement grants, with all state kept in the overworld's data. A
 * deployment counts only if the campaign found after the transaction has the observed start tick,
 * the pair is in CONFLICT, and both minds belong to it; progress is then recorded in
 * MindAchievementWorldData, and the flags it returns decide which grants to make. Personal support
 * units add mass-deployment progress to every conflicting campaign of the mind. Committed kills
 * update each campaign's reversal state, and reconcileCurrentCampaigns drops progress for
 * campaigns that no longer exist.
 */
package com.sx.sporeaimod;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/** 精确接入战争事实并把成就结果转交给统一授予服务。 */
public final class MindWarAchievementManager {
    static final int WAR_SPEND_MILESTONE = 1000;
    static final long MASS_DEPLOYMENT_WINDOW_TICKS = 2400L;
    static final int MASS_DEPLOYMENT_THRESHOLD = 8;

    /**
     * Achievement ids handed to MindAchievementService, one per kind of grant below.
     */
    private static final String WAR_DEPLOYMENT_STARTED = "spore_ai:war_deployment_started";
    private static final String WAR_BIG_SPENDER = "spore_ai:war_big_spender";
    private static final String MASS_DEPLOYMENT = "spore_ai:mass_deployment";
    private static final String REQUESTED_CALAMITY_SUPPORT = "spore_ai:requested_calamity_support";
    private static final String WAR_REVERSAL = "spore_ai:war_reversal";

    private MindWarAchievementManager() {}

    /** 仅当战役仍是观察到的同一场且双方处于冲突时记录部署进度。 */
    public static void onWarDeploymentSucceeded(ServerLevel level, WarCampaignRecord observedCampaign,
                                                 UUID sourceMindId, UUID targetMindId, int committedCost,
                                                 int unitCount, long now) {
        // Self-wars and deployments with no units are ignored.
        if (level == null || observedCampaign == null || sourceMindId == null || targetMindId == null
                || sourceMindId.equals(targetMindId) || unitCount <= 0) {
            return;
        }

        MultiMindWorldData multiData = MultiMindWorldData.get(level.getServer().overworld());
        // The campaign is re-read after the transaction; a different start tick means the observed
        // campaign was replaced, so no progress is recorded against the new one.
        WarCampaignRecord postTransaction = multiData.getWarCampaign(sourceMindId, targetMindId);
        if (postTransaction == null
                || postTransaction.startTick() != observedCampaign.startTick()) {
            return;
        }
        MindRelationRecord relation = multiData.getRelation(sourceMindId, targetMindId);
        if (relation == null || relation.state() != MindRelationState.CONFLICT) return;
        if (!belongsToCampaign(postTransaction, sourceMindId)
                || !belongsToCampaign(postTransaction, targetMindId)) {
            return;
        }

        MindAchievementWorldData achievementData =
                MindAchievementWorldData.get(level.getServer().overworld());
        // Progress is keyed by the campaign's first and second ids plus its start tick, so a new
        // war between the same minds starts from zero; negative cost and time are clamped to 0.
        MindAchievementWorldData.WarDeploymentProgress progress = achievementData.recordWarDeployment(
                postTransaction.firstMindId(), postTransaction.secondMindId(), postTransaction.startTick(),
                sourceMindId, Math.max(0, committedCost), unitCount, Math.max(0L, now));

        // The first deployment grants the start achievement to both sides, not only to the
        // deployer.
        if (progress.firstDeployment()) {
            MindAchievementService.grantOrQueueForMind(
                    level, postTransaction.firstMindId(), WAR_DEPLOYMENT_STARTED);
            MindAchievementService.grantOrQueueForMind(
                    level, postTransaction.secondMindId(), WAR_DEPLOYMENT_STARTED);
        }
        // Spend and mass-deployment milestones credit only the deploying mind.
        if (progress.spendMilestoneReached()) {
            MindAchievementService.grantOrQueueForMind(level, sourceMindId, WAR_BIG_SPENDER);
        }
        if (progress.massDeploymentReached()) {
            MindAchievementService.grantOrQueueForMind(level, sourceMindId, MASS_DEPLOYMENT);
        }
    }


    /** 个人援战单位计入该心智所有处于冲突中的战役的大规模部署进度。 */
    public static void onPersonalCombatSupportDeployed(ServerLevel level, UUID mindId,
                                                        String unitId, int unitCount, long now) {
        if (level == null || mindId == null || unitCount <= 0) return;
        // Tuning is read from config on each call, and units whose tier is NONE do not count.
        WarTuning tuning = WarTuning.fromConfig();
        WarMilitaryTier tier = WarUnitTierCatalog.tierFor(unitId, tuning);
        if (tier == WarMilitaryTier.NONE) return;
        MultiMindWorldData multi = MultiMindWorldData.get(level.getServer().overworld());
        MindAchievementWorldData achievement =
                MindAchievementWorldData.get(level.getServer().overworld());
        boolean milestone = false;
        // One deployment can advance several campaigns; the non-short-circuit |= still records
        // every campaign, and the grant fires once if any of them reached the milestone.
        for (WarCampaignRecord campaign : multi.getAllWarCampaigns()) {
            if (!belongsToCampaign(campaign, mindId)) continue;
            MindRelationRecord relation = multi.getRelation(campaign.firstMindId(), campaign.secondMindId());
            if (relation == null || relation.state() != MindRelationState.CONFLICT) continue;
            milestone |= achievement.recordMassDeployment(
                    campaign.firstMindId(), campaign.secondMindId(), campaign.startTick(),
                    mindId, unitCount, Math.max(0L, now));
        }
        if (milestone) {
            MindAchievementService.grantOrQueueForMind(level, mindId, MASS_DEPLOYMENT);
        }
    }

    public static void onRequestedCalamitySupportSucceeded(ServerPlayer player, boolean playerChatOrigin,
            CalamityDeploymentService.Runtime.Result result) {
        // Only successful deployments requested by the player through chat count, excluding the
        // reconstructor unit; the grant goes straight to the player rather than to a mind.
        if (player == null || !playerChatOrigin || result == null || !result.success()
                || "spore:reconstructor".equals(result.unitId())) return;
        MindAchievementService.grantToPlayer(player, REQUESTED_CALAMITY_SUPPORT);
    }

    public static void onWarCampaignUnitKillCommitted(ServerLevel level, MultiMindWorldData multi,
            UUID sourceMindId, UUID targetMindId, long now) {
        if (level == null || multi == null || sourceMindId == null || targetMindId == null
                || sourceMindId.equals(targetMindId)) {
            return;
        }

        WarCampaignRecord campaign = multi.getWarCampaign(sourceMindId, targetMindId);
        MindAchievementWorldData achievementData =
                MindAchievementWorldData.get(level.getServer().overworld());
        // With no campaign for the pair, its stored war progress is cleared and no reversal is
        // evaluated.
        if (campaign == null) {
            achievementData.clearWarProgress(sourceMindId, targetMindId);
            return;
        }

        MindRelationRecord relation = multi.getRelation(sourceMindId, targetMindId);
        if (relation == null || relation.state() != MindRelationState.CONFLICT) return;

        // Kill totals come from the campaign's side counters after the kill is committed; the next
        // reversal state is stored even when evaluateReversal reports no reversal.
        int firstUnitKills = campaign.sideCounters(campaign.firstMindId()).unitKills();
        int secondUnitKills = campaign.sideCounters(campaign.secondMindId()).unitKills();
        MindWarAchievementRules.ReversalState oldState = achievementData.getReversalState(
                campaign.firstMindId(), campaign.secondMindId(), campaign.startTick());
        MindWarAchievementRules.ReversalEvaluation evaluation =
                MindWarAchievementRules.evaluateReversal(
                        campaign.firstMindId(), firstUnitKills,
                        campaign.secondMindId(), secondUnitKills,
                        oldState, Math.max(0L, now));
        achievementData.setReversalState(campaign.firstMindId(), campaign.secondMindId(),
                campaign.startTick(), evaluation.nextState());

        if (evaluation.reversedMindId() != null) {
            MindAchievementService.grantOrQueueForMind(
                    level, evaluation.reversedMindId(), WAR_REVERSAL);
        }
    }

    /** 只保留仍存在的战役的成就进度。 */
    public static void reconcileCurrentCampaigns(ServerLevel level, MultiMindWorldData multi) {
        if (level == null || multi == null) return;
        // The full current campaign list is passed, and progress for any campaign outside it is
        // removed.
        MindAchievementWorldData.get(level.getServer().overworld())
                .retainWarProgress(multi.getAllWarCampaigns());
    }

    /**
     * Returns false for a null campaign or mind; otherwise true if the mind is either side.
     */
    private static boolean belongsToCampaign(WarCampaignRecord campaign, UUID mindId) {
        return campaign != null && mindId != null && (campaign.firstMindId().equals(mindId)
                || campaign.secondMindId().equals(mindId));
    }
}
