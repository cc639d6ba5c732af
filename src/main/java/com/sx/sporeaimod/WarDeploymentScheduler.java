/*
 * Decides each server tick which side of each war campaign is due to deploy, records when each
 * side last deployed, and hands due attempts to WarDeploymentExecutor. tick builds one
 * CampaignView per campaign from world data and entity lookups, then drops cooldowns for pairs no
 * longer in conflict. It then asks dueSides which sides have waited at least the tuned interval.
 * Cooldowns live in the static LAST_DEPLOYMENT map, keyed by campaign pair and source mind, so
 * they are shared by every caller in the process. clearAll resets them together with the
 * executor's facts. A side is stamped before its attempt runs, so it waits a full interval even if
 * execute throws.
 */
package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;

/** Deterministic server-tick scheduling helpers for war deployment accrual. */
public final class WarDeploymentScheduler {
    /** Fallback interval; the live interval comes from the war tuning. */
    public static final long DEFAULT_INTERVAL_TICKS = 600L;

    /** Fallback batch cap; the live cap comes from the war tuning. */
    public static final int MAX_BATCH_SIZE = 4;

    /**
     * The cap holds LAST_DEPLOYMENT's size after each put. LinkedHashMap keeps insertion order,
     * and re-putting an existing key does not move it, so trimming drops the side that was first
     * recorded rather than the one that deployed longest ago.
     */
    private static final int MAX_COOLDOWN_ENTRIES = 512;
    private static final Map<SideKey, Long> LAST_DEPLOYMENT = new LinkedHashMap<>();

    private WarDeploymentScheduler() {}

    /**
     * There is one key per direction, so the two minds of a pair cool down independently.
     */
    public record SideKey(String campaignPairKey, java.util.UUID sourceMindId) {}

    public record CampaignView(WarCampaignRecord campaign, MindRelationState relationState,
                               boolean firstMindLoaded, boolean secondMindLoaded) {}

    public record DeploymentAttempt(WarCampaignRecord campaign, java.util.UUID sourceMindId, java.util.UUID targetMindId,
                                    long intervalTicks, int maxBatchSize) {}

    /**
     * With a null campaign the pair key is empty, so every such key shares one pair string.
     */
    public static SideKey sideKey(WarCampaignRecord campaign, java.util.UUID sourceMindId) {
        if (campaign == null || sourceMindId == null) return new SideKey("", sourceMindId);
        return new SideKey(MindConflictRules.pairKey(campaign.firstMindId(), campaign.secondMindId()), sourceMindId);
    }

    public static List<DeploymentAttempt> dueSides(List<CampaignView> campaigns, long now,
                                                   Map<SideKey, Long> lastDeployment) {
        return dueSides(campaigns, now, lastDeployment, WarTuning.defaults());
    }

    public static List<DeploymentAttempt> dueSides(List<CampaignView> campaigns, long now,
                                                   Map<SideKey, Long> lastDeployment,
                                                   WarTuning tuning) {
        if (campaigns == null || campaigns.isEmpty()) return List.of();
        final Map<SideKey, Long> cooldowns = lastDeployment == null ? Map.of() : lastDeployment;
        final WarTuning runtimeTuning =
                tuning == null ? WarTuning.defaults() : tuning;
        // The tuning is in seconds and the server runs 20 ticks per second. For example, 30
        // seconds gives 600 ticks, the same as DEFAULT_INTERVAL_TICKS.
        final long intervalTicks = 20L * runtimeTuning.deploymentIntervalSeconds();
        final int maxBatchSize = runtimeTuning.deploymentMaxBatch();
        final List<DeploymentAttempt> due = new ArrayList<>();
        for (final CampaignView view : campaigns) {
            if (view == null || view.campaign() == null) continue;
            // Only campaigns in CONFLICT with both minds loaded are considered. Both directions
            // are checked, so one campaign can yield zero, one or two attempts.
            if (view.relationState() != MindRelationState.CONFLICT) continue;
            if (!view.firstMindLoaded() || !view.secondMindLoaded()) continue;
            final WarCampaignRecord campaign = view.campaign();
            addIfDue(due, cooldowns, campaign, campaign.firstMindId(), campaign.secondMindId(),
                    now, intervalTicks, maxBatchSize);
            addIfDue(due, cooldowns, campaign, campaign.secondMindId(), campaign.firstMindId(),
                    now, intervalTicks, maxBatchSize);
        }
        return List.copyOf(due);
    }

    private static void addIfDue(List<DeploymentAttempt> due,
                                 Map<SideKey, Long> cooldowns,
                                 WarCampaignRecord campaign,
                                 java.util.UUID sourceMindId,
                                 java.util.UUID targetMindId,
                                 long now,
                                 long intervalTicks,
                                 int maxBatchSize) {
        final SideKey key = sideKey(campaign, sourceMindId);
        final Long last = cooldowns.get(key);
        // A side with no record is due at once. Otherwise it needs now minus last to be at least
        // the interval: with last at 1000 and an interval of 600 it is due from tick 1600. A now
        // earlier than last is never due.
        if (last != null && now - last < intervalTicks) return;
        due.add(new DeploymentAttempt(campaign, sourceMindId, targetMindId, intervalTicks, maxBatchSize));
    }

    /** Batch size of an attempt; zero when there is no attempt. */
    static int batchSize(DeploymentAttempt attempt) {
        // A negative configured cap is clamped to zero.
        return attempt == null ? 0 : Math.max(0, attempt.maxBatchSize());
    }

    /**
     * Integer division groups ticks into waves one interval long. With an interval of 600 and now
     * at 1250 the wave is 2. A null attempt uses DEFAULT_INTERVAL_TICKS, and an interval of zero
     * or below is treated as 1 so the division never fails.
     */
    static long waveNumber(DeploymentAttempt attempt, long now) {
        long intervalTicks = attempt == null ? DEFAULT_INTERVAL_TICKS : attempt.intervalTicks();
        return now / Math.max(1L, intervalTicks);
    }

    public static void tick(MinecraftServer server, MultiMindWorldData state, long now) {
        if (server == null || state == null) return;
        final List<CampaignView> views = new ArrayList<>();
        final Set<String> activePairs = new HashSet<>();
        for (final WarCampaignRecord campaign : state.getAllWarCampaigns()) {
            if (campaign == null) continue;
            final MindRelationRecord relation = state.getRelation(campaign.firstMindId(), campaign.secondMindId());
            // A missing relation counts as NEUTRAL, so that campaign produces no attempts.
            final MindRelationState relationState = relation == null ? MindRelationState.NEUTRAL : relation.state();
            final Entity first = MindIdentityManager.findMindEntity(server, campaign.firstMindId());
            final Entity second = MindIdentityManager.findMindEntity(server, campaign.secondMindId());
            // A mind counts as loaded only when its entity is found and alive.
            final boolean firstLoaded = first != null && first.isAlive();
            final boolean secondLoaded = second != null && second.isAlive();
            views.add(new CampaignView(campaign, relationState, firstLoaded, secondLoaded));
            if (relationState == MindRelationState.CONFLICT) {
                activePairs.add(MindConflictRules.pairKey(campaign.firstMindId(), campaign.secondMindId()));
            }
        }
        // Cooldowns for pairs that left conflict or vanished are removed, so a renewed conflict
        // starts with both sides due immediately.
        LAST_DEPLOYMENT.keySet().removeIf(key -> !activePairs.contains(key.campaignPairKey()));
        // The tuning is read again on every tick.
        final WarTuning tuning = WarTuning.fromConfig();
        for (final DeploymentAttempt attempt : dueSides(views, now, LAST_DEPLOYMENT, tuning)) {
            final SideKey key = sideKey(attempt.campaign(), attempt.sourceMindId());
            // The stamp is written and trimmed before execute, so each side deploys at most once
            // per interval regardless of how execution goes.
            LAST_DEPLOYMENT.put(key, now);
            trimCooldowns();
            WarDeploymentExecutor.execute(server, attempt, now);
        }
    }

    /**
     * This clears the map passed in, which is LAST_DEPLOYMENT only if the caller supplies it. Both
     * directions of the pair are removed.
     */
    public static void clearCampaign(Map<SideKey, Long> cooldowns, WarCampaignRecord campaign) {
        if (cooldowns == null || campaign == null) return;
        final String pair = MindConflictRules.pairKey(campaign.firstMindId(), campaign.secondMindId());
        cooldowns.keySet().removeIf(key -> pair.equals(key.campaignPairKey()));
    }

    public static void clearAll() {
        LAST_DEPLOYMENT.clear();
        WarDeploymentExecutor.clearFacts();
    }

    /**
     * Returns an immutable copy, so callers cannot change the live cooldowns, and its iteration
     * order is unspecified.
     */
    static Map<SideKey, Long> snapshotCooldowns() {
        return Map.copyOf(new HashMap<>(LAST_DEPLOYMENT));
    }

    /**
     * Removes entries in insertion order until the size is back at the cap.
     */
    private static void trimCooldowns() {
        while (LAST_DEPLOYMENT.size() > MAX_COOLDOWN_ENTRIES) {
            final SideKey oldest = LAST_DEPLOYMENT.keySet().iterator().next();
            LAST_DEPLOYMENT.remove(oldest);
        }
    }
}
