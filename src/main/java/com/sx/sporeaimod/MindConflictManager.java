/*
 * Routes cross-mind combat into relation and war-campaign state, and drives the periodic
 * simulation. The combat handlers run at lowest priority, so they see the final cancellation. They
 * block protected core attacks, re-enable some canceled rival attacks on mind girls, and turn
 * damage, kills and player-sided hits into MindRelationEvents. Those events pass through record(),
 * which throttles them per direction and kind using static cooldown maps. The tick handler runs
 * every 20 ticks: it snapshots relation states, advances relations and campaigns, scans territory,
 * settles attention, announces state changes and, when enabled, runs the war-theater stages and
 * background battles. All static runtime state is cleared when the server stops.
 */
package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * 心智间关系的世界入口：关系查询、跨心智攻击转为关系事件，以及驱动关系、战役与战区的服务器节拍。
 */
@EventBusSubscriber(modid = "spore_ai")
public final class MindConflictManager {
    /** Relations, campaigns and the war theater advance once a second. */
    private static final long DRIVER_INTERVAL_TICKS = 20L;
    /** Border intrusion scans; every scan can add an INTRUSION event per pair. */
    private static final long TERRITORY_SCAN_INTERVAL_TICKS = 200L;
    /**
     * Achievement reconciliation and cooldown pruning share this 1200-tick cadence, which is every
     * 60th driver pass.
     */
    private static final long ACHIEVEMENT_RECONCILE_INTERVAL_TICKS = 1200L;
    /**
     * The same pair and attack kind can change the relation at most once per 200 ticks.
     */
    private static final long RELATION_ATTACK_COOLDOWN_TICKS = 200L;
    private static final long RELATION_KILL_COOLDOWN_TICKS = 100L;
    /**
     * Limits a player to one PLAYER_SIDED event per 1200 ticks for each mind pair. The limit is
     * checked in onPlayerSided, and record() does not apply a relation cooldown to this type.
     */
    private static final long PLAYER_SIDED_COOLDOWN_TICKS = 1200L;
    /**
     * Campaign throttling is separate from relation throttling: unit attacks reach the campaign at
     * most every 20 ticks.
     */
    private static final long CAMPAIGN_ATTACK_COOLDOWN_TICKS = 20L;
    private static final long CAMPAIGN_HEAVY_ATTACK_COOLDOWN_TICKS = 100L;
    private static final long CORE_DIALOGUE_COOLDOWN_TICKS = 1200L;

    /**
     * Holds the last accepted overworld game time for each key. Event keys look like
     * "source>target|TYPE", and player-sided keys look like "player|pairKey", so the two kinds
     * never collide.
     */
    private static final Map<String, Long> RELATION_COOLDOWNS = new HashMap<>();
    /**
     * Uses the same event keys but is throttled independently, so a hit can update the campaign
     * while the relation is still cooling down.
     */
    private static final Map<String, Long> CAMPAIGN_COOLDOWNS = new HashMap<>();
    /**
     * Holds the game time of the last core-conflict dialogue for each rules-built key. It is
     * written only when speak() actually enqueues a prompt.
     */
    private static final Map<String, Long> CORE_DIALOGUE = new HashMap<>();
    /**
     * An identity map keyed by server instance. It stores the overworld time of the previous
     * driver pass so that elapsed ticks can be computed, and the entry is removed when the server
     * stops.
     */
    private static final Map<MinecraftServer, Long> LAST_DRIVER_TICK = new IdentityHashMap<>();

    private MindConflictManager() {
    }

    // --- 关系查询 ---

    public static MindRelationState relationState(ServerLevel level, UUID a, UUID b) {
        // Self-pairs and missing inputs count as NEUTRAL. Relations are always read from the
        // overworld's MultiMindWorldData, whatever level is passed in.
        if (level == null || a == null || b == null || a.equals(b)) {
            return MindRelationState.NEUTRAL;
        }
        MindRelationRecord relation = MultiMindWorldData.get(level.getServer().overworld()).getRelation(a, b);
        // A missing record, or a record with a null state, also reads as NEUTRAL.
        return relation == null || relation.state() == null ? MindRelationState.NEUTRAL : relation.state();
    }

    /** Live conflict; an expired conflict is cleared by MultiMindWorldData on the way. */
    public static boolean isInConflict(ServerLevel level, UUID a, UUID b) {
        if (level == null || a == null || b == null || a.equals(b)) {
            return false;
        }
        // The tuning is read from config on every call, and a disabled system never reports a
        // conflict.
        MindConflictTuning tuning = MindConflictTuning.fromConfig();
        if (!tuning.enabled()) {
            return false;
        }
        return MultiMindWorldData.get(level.getServer().overworld())
                .isInConflict(a, b, level.getServer().overworld().getGameTime(), tuning.conflictTimeoutTicks());
    }

    /** CONFLICT always; HOSTILE only while the target stands inside the source's core defense. */
    public static boolean canNativeRivalTarget(Mob source, LivingEntity target) {
        if (source == null || target == null || !(source.level() instanceof ServerLevel level)) {
            return false;
        }
        UUID sourceMind = MindAffiliationManager.getAffiliatedMindId(source);
        UUID targetMind = MindAffiliationManager.getAffiliatedMindId(target);
        // Unaffiliated entities and same-mind pairs are never native rivals.
        if (sourceMind == null || targetMind == null || sourceMind.equals(targetMind)) {
            return false;
        }
        MindConflictTuning tuning = MindConflictTuning.fromConfig();
        // The border-defense flag is true only for a HOSTILE pair whose target stands inside the
        // source's core radius. MindConflictRules.canAttack then decides using the state and that
        // flag.
        return tuning.enabled() && MindConflictRules.canAttack(sourceMind, targetMind,
                relationState(level, sourceMind, targetMind), borderDefense(level, tuning, sourceMind, targetMind, target));
    }

    /** A mind core may only be attacked when a raid, a player's core order or the siege window allows it. */
    public static boolean isCoreAttackProtected(Mob source, LivingEntity target) {
        // Protected means the target is a core and WarCombatObjectiveRuntime refuses this source.
        return target != null && WarCombatObjectiveRuntime.isCore(target)
                && !WarCombatObjectiveRuntime.mayTarget(source, target);
    }

    // --- 事件 ---

    /** Also receives canceled events from MindConflictCanceledEventBridge (rival units targeting a mind girl). */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingChangeTarget(LivingChangeTargetEvent event) {
        // Running at lowest priority lets this handler override the cancellation decisions of
        // earlier handlers.
        if (event == null || !(event.getEntity() instanceof Mob source)
                || !(source.level() instanceof ServerLevel)) {
            return;
        }
        // Clearing a target (a null new target) is never interfered with.
        LivingEntity target = event.getNewAboutToBeSetTarget();
        if (target == null) {
            return;
        }
        UUID sourceMind = MindAffiliationManager.getAffiliatedMindId(source);
        UUID targetMind = MindAffiliationManager.getAffiliatedMindId(target);
        if (sourceMind == null || targetMind == null || sourceMind.equals(targetMind)) {
            return;
        }
        // Core protection comes first and cancels even targeting that other handlers allowed.
        if (isCoreAttackProtected(source, target)) {
            event.setCanceled(true);
            return;
        }
        // A canceled targeting is re-enabled only when the target is a mind girl, the source lacks
        // the peaceful-helper tag and the pair qualifies as native rivals. Every other canceled
        // targeting stays canceled.
        if (event.isCanceled() && target instanceof HumanoidMindEntity
                && !source.getTags().contains("spore_peaceful_helper")
                && canNativeRivalTarget(source, target)) {
            event.setCanceled(false);
        }
    }

    /** Also receives canceled events from MindConflictCanceledEventBridge (spore attacks on a mind girl). */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingIncomingDamage(LivingIncomingDamageEvent event) {
        if (event == null || !(event.getEntity().level() instanceof ServerLevel level)) {
            return;
        }
        LivingEntity target = event.getEntity();
        // The attacker is whatever MindCombatSourceResolver maps the damage source to. A null
        // attacker or self-damage is ignored.
        Entity attacker = MindCombatSourceResolver.resolve(event.getSource());
        if (attacker == null || attacker == target) {
            return;
        }
        // Player attackers skip the mind-affiliation checks below. Only hits that are not canceled
        // count as siding, and the method returns either way.
        if (attacker instanceof ServerPlayer player) {
            if (!event.isCanceled()) {
                onPlayerSided(level, player, target);
            }
            return;
        }
        UUID sourceMind = MindAffiliationManager.getAffiliatedMindId(attacker);
        UUID targetMind = MindAffiliationManager.getAffiliatedMindId(target);
        if (sourceMind == null || targetMind == null || sourceMind.equals(targetMind)) {
            return;
        }
        boolean core = WarCombatObjectiveRuntime.isCore(target);
        // A protected core hit is canceled and produces no relation event.
        if (core && attacker instanceof Mob mob && isCoreAttackProtected(mob, target)) {
            event.setCanceled(true);
            return;
        }
        // A canceled hit counts only as a rival attack on a mind girl. In that case the damage is
        // re-enabled before it is recorded.
        if (event.isCanceled()) {
            boolean rival = target instanceof HumanoidMindEntity && attacker instanceof Mob mob
                    && !attacker.getTags().contains("spore_peaceful_helper")
                    && canNativeRivalTarget(mob, target);
            if (!rival) {
                return;
            }
            event.setCanceled(false);
        }
        // Core takes precedence over mind girl, which takes precedence over an ordinary unit. A
        // core target is always CORE_ATTACK, even when it is also a HumanoidMindEntity.
        MindRelationEvent.Type type = core ? MindRelationEvent.Type.CORE_ATTACK
                : target instanceof HumanoidMindEntity ? MindRelationEvent.Type.MIND_GIRL_ATTACK
                : MindRelationEvent.Type.UNIT_ATTACK;
        // All relation timing uses overworld game time, whatever dimension the fight happens in,
        // so cooldowns and campaigns share one clock.
        long now = level.getServer().overworld().getGameTime();
        record(level, new MindRelationEvent(type, sourceMind, targetMind, null, now));
        MindRelationPositionAchievementManager.onCrossMindDamage(level, attacker, target, sourceMind, targetMind);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingDeath(LivingDeathEvent event) {
        // Canceled deaths are ignored completely.
        if (event == null || event.isCanceled() || !(event.getEntity().level() instanceof ServerLevel level)) {
            return;
        }
        LivingEntity victim = event.getEntity();
        // Core status is decided before the attacker is resolved. Repatriation therefore runs even
        // for player kills or when no attacker is found.
        boolean core = wasCore(level, victim);
        UUID victimMind = MindAffiliationManager.getAffiliatedMindId(victim);
        if (core && victimMind != null) {
            WarRepatriationRuntime.onCoreDestroyed(level, victim, victimMind);
        }
        Entity attacker = MindCombatSourceResolver.resolve(event.getSource());
        // After the repatriation step, kills by players or by unresolved sources produce no
        // relation event.
        if (attacker == null || attacker instanceof ServerPlayer) {
            return;
        }
        UUID sourceMind = MindAffiliationManager.getAffiliatedMindId(attacker);
        if (sourceMind == null || victimMind == null || sourceMind.equals(victimMind)) {
            return;
        }
        // Killing a mind girl or a mind entity that is not a core records nothing. Only ordinary
        // units and cores count.
        if (!core && (victim instanceof HumanoidMindEntity || MindIdentityManager.isMindEntity(victim))) {
            return;
        }
        long now = level.getServer().overworld().getGameTime();
        record(level, new MindRelationEvent(core ? MindRelationEvent.Type.CORE_DESTROYED
                : MindRelationEvent.Type.UNIT_KILL, sourceMind, victimMind, null, now));
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        MinecraftServer server = event.getServer();
        // All static runtime state is reset, so a server started later in the same process begins
        // with empty cooldowns and war runtime.
        LAST_DRIVER_TICK.remove(server);
        RELATION_COOLDOWNS.clear();
        CAMPAIGN_COOLDOWNS.clear();
        CORE_DIALOGUE.clear();
        WarTerritoryService.clearServer(server);
        WarBattleEventRuntime.clear(server);
        WarDeploymentScheduler.clearAll();
        WarStrategyService.clearAll();
        WarDetachmentRuntime.clearPendingArrivals();
        MindConflictCommands.clearRuntimeDebug();
    }

    // --- 节拍驱动 ---

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // Gates on the server's own tick counter, not on game time, so the handler runs on every
        // 20th server tick.
        if (server == null || server.getTickCount() % DRIVER_INTERVAL_TICKS != 0) {
            return;
        }
        ServerLevel overworld = server.overworld();
        long now = overworld.getGameTime();
        Long previous = LAST_DRIVER_TICK.put(server, now);
        // delta is the overworld game time elapsed since the previous pass, clamped so it is never
        // negative, and the first pass assumes 20. For example, a previous value of 1000 and a now
        // of 1020 give 20.
        long delta = previous == null ? DRIVER_INTERVAL_TICKS : Math.max(0L, now - previous);
        MultiMindWorldData multi = MultiMindWorldData.get(overworld);
        HiveWorldData hive = HiveWorldData.get(overworld);
        MindConflictTuning conflict = MindConflictTuning.fromConfig();

        // The snapshot is taken before tickRelations, so only changes made during this pass are
        // announced by dispatchStateChanges. Changes made by record() between passes are already
        // in the snapshot and announce themselves.
        Map<String, MindRelationState> before = relationStates(multi);
        multi.tickRelations(conflict, now, delta);
        if (conflict.enabled()) {
            // Because 200 is a multiple of 20, territory intrusion scans run on every 10th driver
            // pass.
            if (server.getTickCount() % TERRITORY_SCAN_INTERVAL_TICKS == 0) {
                MindTerritoryTracker.scan(server, conflict, now);
                WarTerritoryService.scanNodeIntrusions(server, conflict, now);
            }
            if (server.getTickCount() % MindAttentionTracker.SETTLEMENT_INTERVAL_TICKS == 0) {
                settleAttention(server, multi, hive, conflict, now);
            }
        }
        // State changes are dispatched even when conflict is disabled, because tickRelations runs
        // either way.
        dispatchStateChanges(overworld, multi, conflict, before);

        WarTheaterConfig.Tuning theater = WarTheaterConfig.snapshot();
        List<UUID> phaseChanged = new ArrayList<>();
        // tickWarCampaigns fills phaseChanged with the campaigns whose phase moved this pass. Each
        // one still present gets a strategy trigger for both sides.
        multi.tickWarCampaigns(hive, WarTuning.fromConfig(), now, delta, phaseChanged);
        for (UUID campaignId : phaseChanged) {
            WarCampaignRecord campaign = multi.getWarCampaignById(campaignId);
            if (campaign != null) {
                notifyBoth(server, multi, theater, campaign, WarStrategyTrigger.CAMPAIGN_PHASE_CHANGE, now);
            }
        }
        if (server.getTickCount() % ACHIEVEMENT_RECONCILE_INTERVAL_TICKS == 0) {
            MindWarAchievementManager.reconcileCurrentCampaigns(overworld, multi);
            pruneCooldowns(now);
        }
        // Campaign ticking, achievement reconciliation and pruning all run even when conflict is
        // disabled. The theater stages and deployment scheduling below do not.
        if (!conflict.enabled()) {
            return;
        }
        // The stages run in a fixed order: fronts are refreshed before capture, detachments
        // materialize before their orders and loaded ticks, background resolution follows the live
        // battle events, and strategy runs last so it sees this pass's results.
        if (theater.enabled()) {
            WarTerritoryService.refreshFronts(server, multi, theater, now);
            WarTerritoryService.tickLoadedCapture(server, multi, theater, now);
            WarTerritoryService.reconcilePendingNodeTransfers(server, multi, now);
            WarDetachmentRuntime.tickMaterialization(server, multi, theater, now);
            WarDetachmentRuntime.tickOrders(server, multi, now);
            WarDetachmentRuntime.tickLoaded(server, multi, now);
            WarBattleEventRuntime.tick(server, multi, now);
            resolveBackground(server, multi, hive, theater, now);
            WarStrategyService.tick(server, multi, theater, now);
        }
        WarDeploymentScheduler.tick(server, multi, now);
    }

    /** Background battles of due campaigns, then their outcome (surrender, truce, victory). */
    private static void resolveBackground(MinecraftServer server, MultiMindWorldData multi, HiveWorldData hive,
                                          WarTheaterConfig.Tuning theater, long now) {
        // The budget caps how many due campaigns are resolved per pass, and campaigns that are not
        // due do not spend it. With a budget of 2 and three due campaigns, the third waits for a
        // later pass.
        int budget = theater.backgroundMaxCampaignsPerTick();
        Set<UUID> loadedFronts = null;
        Set<UUID> loadedDetachments = null;
        for (WarCampaignRecord campaign : multi.getAllWarCampaigns()) {
            if (budget <= 0) {
                return;
            }
            if (!WarBackgroundSimulator.isDue(campaign.lastBackgroundResolutionTick(), now, theater)) {
                continue;
            }
            budget--;
            // The loaded front and detachment sets are computed once per pass, and only if at
            // least one campaign is due. They are then shared by every campaign resolved in this
            // pass.
            if (loadedFronts == null) {
                loadedFronts = WarDetachmentRuntime.loadedFrontIds(server, multi);
                loadedDetachments = WarDetachmentRuntime.loadedDetachmentIds(server);
            }
            // The campaign id is derived from the mind pair, so the same pair always maps to the
            // same id and seed.
            UUID campaignId = WarStrategyFactRules.campaignIdFor(campaign.firstMindId(), campaign.secondMindId());
            // Fronts and detachments are re-read for each campaign, so a campaign sees records
            // that earlier campaigns in this pass have written back.
            List<WarFrontRecord> fronts = multi.getWarFronts();
            List<WarDetachmentRecord> detachments = multi.getWarDetachments();
            // The seed is the XOR of the id's two halves, so it is the same for this campaign on
            // every pass.
            long seed = campaignId.getMostSignificantBits() ^ campaignId.getLeastSignificantBits();
            WarBackgroundResult result = WarBackgroundSimulator.simulate(campaign, fronts, detachments,
                    loadedFronts, loadedDetachments, seed, now, theater);
            Set<UUID> excluded = WarBackgroundSimulator.excludedFrontIds(detachments, loadedFronts, loadedDetachments);
            List<WarFrontRecord> eligibleFronts = WarBackgroundSimulator.unloadedFronts(fronts,
                    MindConflictRules.pairKey(campaign.firstMindId(), campaign.secondMindId()), excluded);
            List<WarDetachmentRecord> eligibleDetachments = WarBackgroundSimulator.unloadedDetachments(
                    detachments, campaignId, excluded, loadedDetachments);
            // A strength loss becomes a casualty count, while a gain gives none: a delta of -3
            // settles 3, and a delta of +2 settles 0. The second side settles on the first side's
            // output lists, so both sides' losses land on the same records.
            WarBackgroundSettlement.SideSettlement first = WarBackgroundSettlement.settleEligibleCasualties(
                    campaign, campaign.firstMindId(), fronts, detachments, eligibleFronts, eligibleDetachments,
                    Math.max(0, -result.firstSideStrengthDelta()));
            WarBackgroundSettlement.SideSettlement second = WarBackgroundSettlement.settleEligibleCasualties(
                    campaign, campaign.secondMindId(), first.fronts(), first.detachments(), eligibleFronts,
                    eligibleDetachments, Math.max(0, -result.secondSideStrengthDelta()));
            Set<UUID> eligibleFrontIds = new HashSet<>();
            for (WarFrontRecord front : eligibleFronts) {
                eligibleFrontIds.add(front.frontId());
            }
            // Control shifts apply only to eligible fronts. Every front returned is written back.
            for (WarFrontRecord front : WarBackgroundSettlement.shiftEligibleControl(second.fronts(),
                    eligibleFrontIds, result.frontControlDelta(), now)) {
                multi.putWarFront(front);
            }
            for (WarDetachmentRecord detachment : second.detachments()) {
                multi.putWarDetachment(detachment);
            }
            // Exhaustion is read before apply(), so notifyExhaustion can compare the before and
            // after values against the surrender threshold.
            int firstBefore = campaign.exhaustion(campaign.firstMindId());
            int secondBefore = campaign.exhaustion(campaign.secondMindId());
            WarBackgroundSettlement.apply(campaign, result, now);
            multi.setDirty();
            notifyExhaustion(server, multi, theater, campaign, campaign.firstMindId(), firstBefore, now);
            notifyExhaustion(server, multi, theater, campaign, campaign.secondMindId(), secondBefore, now);
            // The outcome is re-evaluated after every background settlement of this campaign.
            settleOutcome(multi, hive, theater, campaign, now);
        }
    }

    private static void settleOutcome(MultiMindWorldData multi, HiveWorldData hive, WarTheaterConfig.Tuning theater,
                                      WarCampaignRecord campaign, long now) {
        UUID first = campaign.firstMindId();
        UUID second = campaign.secondMindId();
        List<TerritoryNodeRecord> nodes = multi.getTerritoryNodes();
        // Each side's supplied-node count feeds a pairwise share that is computed from both
        // counts.
        int firstSupplied = WarStrategyService.suppliedNodeIdsFor(nodes, first, theater.supplyLinkDistance()).size();
        int secondSupplied = WarStrategyService.suppliedNodeIdsFor(nodes, second, theater.supplyLinkDistance()).size();
        double firstShare = WarOutcomeFacts.suppliedShare(firstSupplied, secondSupplied);
        double secondShare = WarOutcomeFacts.suppliedShare(secondSupplied, firstSupplied);
        // Each side's territorial-hold start is advanced from its share against the victory-share
        // threshold, before the outcome is judged.
        campaign.setTerritorialHoldSince(first, WarOutcomeFacts.advanceHold(firstShare,
                campaign.territorialHoldSince(first), theater.territorialVictoryShare(), now));
        campaign.setTerritorialHoldSince(second, WarOutcomeFacts.advanceHold(secondShare,
                campaign.territorialHoldSince(second), theater.territorialVictoryShare(), now));
        // The last-combat time passed in is never earlier than the campaign's start tick.
        WarOutcomeRules.Outcome outcome = WarOutcomeRules.outcome(new WarOutcomeRules.Facts(
                hive.isPermanentlyDead(first), hive.isPermanentlyDead(second), firstShare, secondShare,
                campaign.territorialHoldSince(first), campaign.territorialHoldSince(second),
                campaign.exhaustion(first), campaign.exhaustion(second), false,
                Math.max(campaign.startTick(), campaign.lastMeaningfulCombatTick()), now), theater);
        // CONTINUE leaves the campaign running. Any other outcome is turned into a plan and
        // applied with an empty map.
        if (outcome == WarOutcomeRules.Outcome.CONTINUE) {
            return;
        }
        multi.applyWarOutcome(WarOutcomeService.plan(new WarOutcomeService.OutcomeFacts(outcome, first, second,
                hive.isPermanentlyDead(first), hive.isPermanentlyDead(second), firstShare, secondShare,
                campaign.exhaustion(first), campaign.exhaustion(second), nodes), now), Map.of(), now);
    }

    private static void notifyExhaustion(MinecraftServer server, MultiMindWorldData multi,
                                         WarTheaterConfig.Tuning theater, WarCampaignRecord campaign, UUID mindId,
                                         int before, long now) {
        // Each trigger produced by this mind's exhaustion change is forwarded to the strategy
        // service.
        for (WarStrategyEventTriggerRules.CampaignEventTrigger trigger : WarStrategyEventTriggerRules
                .forExhaustionChange(campaign, mindId, before, campaign.exhaustion(mindId),
                        WarOutcomeRules.EXHAUSTION_SURRENDER_THRESHOLD)) {
            WarStrategyService.notifyTrigger(server, multi, theater, trigger.campaignId(), trigger.mindId(),
                    trigger.trigger(), now);
        }
    }

    private static void notifyBoth(MinecraftServer server, MultiMindWorldData multi, WarTheaterConfig.Tuning theater,
                                   WarCampaignRecord campaign, WarStrategyTrigger trigger, long now) {
        // Both sides are notified under the pair-derived campaign id, first mind first.
        UUID campaignId = WarStrategyFactRules.campaignIdFor(campaign.firstMindId(), campaign.secondMindId());
        WarStrategyService.notifyTrigger(server, multi, theater, campaignId, campaign.firstMindId(), trigger, now);
        WarStrategyService.notifyTrigger(server, multi, theater, campaignId, campaign.secondMindId(), trigger, now);
    }

    /** Every SETTLEMENT_INTERVAL_TICKS: attention that favors one mind makes the others jealous of it. */
    private static void settleAttention(MinecraftServer server, MultiMindWorldData multi, HiveWorldData hive,
                                        MindConflictTuning tuning, long now) {
        // Jealousy is applied only when enabled, but the attention-achievement hook at the end
        // runs on every settlement.
        if (tuning.jealousyEnabled()) {
            boolean changed = false;
            double scale = tuning.intensity();
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                // Eligible minds for a player are those that accept dynamic events, are not
                // permanently dead and have a relationship with that player.
                Set<UUID> eligible = new HashSet<>();
                for (UUID mindId : hive.getKnownMindIds()) {
                    if (multi.acceptsDynamicRelationEvent(mindId) && !hive.isPermanentlyDead(mindId)
                            && hive.hasMindPlayerRelationship(mindId, player.getUUID())) {
                        eligible.add(mindId);
                    }
                }
                for (MindAttentionTracker.JealousyDelta delta : MindAttentionTracker.global()
                        .computeJealousy(player.getUUID(), eligible, now).values()) {
                    UUID jealous = delta.jealousMindId();
                    UUID favored = delta.jealousOf();
                    MindRelationRecord relation = multi.getOrCreateRelation(jealous, favored);
                    if (relation == null) {
                        continue;
                    }
                    // Every delta is scaled by intensity. For example, an intensity of 0.5 and a
                    // jealousyDelta of 4 add 2 to the jealous mind's jealousy toward the favored
                    // mind.
                    relation.setJealousyToward(jealous, favored,
                            relation.jealousyToward(jealous, favored) + delta.jealousyDelta() * scale);
                    relation.setAttitudeToward(jealous, favored,
                            relation.attitudeToward(jealous, favored) + delta.attitudeDelta() * scale);
                    // Tension is a single value per pair, not per direction.
                    relation.setTension(relation.tension() + delta.tensionDelta() * scale);
                    changed = true;
                }
            }
            // The data is marked dirty only if at least one delta was applied across all players.
            if (changed) {
                multi.setDirty();
            }
        }
        MindRelationPositionAchievementManager.onAttentionSettlement(server, multi, now);
    }

    // --- 关系事件 ---

    private static void onPlayerSided(ServerLevel level, ServerPlayer player, LivingEntity target) {
        UUID targetMind = MindAffiliationManager.getAffiliatedMindId(target);
        if (targetMind == null) {
            return;
        }
        MinecraftServer server = level.getServer();
        UUID playerMind = HiveWorldData.get(server.overworld()).getActiveMind(player.getUUID());
        // Only a player with an active mind that differs from the target's mind can side in a
        // conflict.
        if (playerMind == null || playerMind.equals(targetMind)) {
            return;
        }
        MindRelationState state = relationState(level, playerMind, targetMind);
        // Siding counts only when the pair is already HOSTILE or in CONFLICT, so hitting a neutral
        // mind's unit records nothing.
        if (state != MindRelationState.HOSTILE && state != MindRelationState.CONFLICT) {
            return;
        }
        long now = server.overworld().getGameTime();
        // The key includes the player, so different players fighting over the same pair are
        // throttled separately.
        String key = player.getUUID() + "|" + MindConflictRules.pairKey(playerMind, targetMind);
        if (!cooldownReady(RELATION_COOLDOWNS, key, now, PLAYER_SIDED_COOLDOWN_TICKS)) {
            return;
        }
        // The achievement is recorded before record() runs, and whether or not record() accepts
        // the event.
        MindAchievementWorldData.get(server.overworld()).recordPlayerSided(player.getUUID(), playerMind, targetMind, now);
        record(level, new MindRelationEvent(MindRelationEvent.Type.PLAYER_SIDED, playerMind, targetMind,
                player.getUUID(), now));
    }

    /** Applies one cross-mind event to the relation and the campaign, throttled per pair and kind. */
    private static void record(ServerLevel level, MindRelationEvent event) {
        MindConflictTuning tuning = MindConflictTuning.fromConfig();
        if (!tuning.enabled()) {
            return;
        }
        MinecraftServer server = level.getServer();
        ServerLevel overworld = server.overworld();
        MultiMindWorldData multi = MultiMindWorldData.get(overworld);
        UUID source = event.sourceMindId();
        UUID target = event.targetMindId();
        // Both minds must accept dynamic relation events, or the event is dropped without touching
        // any cooldown.
        if (!multi.acceptsDynamicRelationEvent(source) || !multi.acceptsDynamicRelationEvent(target)) {
            return;
        }
        long now = event.gameTime();
        // The key carries the direction: A attacking B and B attacking A throttle independently.
        String key = source + ">" + target + "|" + event.type().name();
        // PLAYER_SIDED skips the relation cooldown, and thanks to short-circuiting it never stamps
        // RELATION_COOLDOWNS under this key. Every other type stamps the time whenever it is
        // ready.
        boolean relationDue = event.type() == MindRelationEvent.Type.PLAYER_SIDED
                || cooldownReady(RELATION_COOLDOWNS, key, now, relationCooldown(event.type()));
        // A zero campaign cooldown, as for PLAYER_SIDED, UNIT_KILL or CORE_DESTROYED, is always
        // due, but it still stamps the time.
        boolean campaignDue = cooldownReady(CAMPAIGN_COOLDOWNS, key, now, campaignCooldown(event.type()));
        if (!relationDue && !campaignDue) {
            return;
        }
        MindRelationState before = relationState(level, source, target);
        boolean relationChanged = relationDue && multi.applyRelationEvent(event, tuning);
        MindRelationRecord relation = multi.getRelation(source, target);
        // The state after the change is read straight from the record, so a relation that is still
        // missing reads as NEUTRAL, just as relationState reads it.
        MindRelationState after = relation == null ? MindRelationState.NEUTRAL : relation.state();
        boolean campaignChanged = campaignDue
                && multi.applyWarCampaignEvent(event, WarTuning.fromConfig(), HiveWorldData.get(overworld));
        // Cached relation context for both minds is dropped only when the relation actually
        // changed.
        if (relationChanged) {
            MindRelationContextCache.clearMind(source);
            MindRelationContextCache.clearMind(target);
        }
        if (event.type() == MindRelationEvent.Type.UNIT_KILL && campaignChanged) {
            MindWarAchievementManager.onWarCampaignUnitKillCommitted(overworld, multi, source, target, now);
        }
        WarTheaterConfig.Tuning theater = WarTheaterConfig.snapshot();
        for (WarStrategyEventTriggerRules.EventTrigger trigger : WarStrategyEventTriggerRules
                .forRelationEvent(event.type(), source, target, campaignChanged)) {
            WarStrategyService.notifyTrigger(server, multi, theater,
                    WarStrategyFactRules.campaignIdFor(source, target), trigger.mindId(), trigger.trigger(), now);
        }
        if (tuning.dialogueEnabled()) {
            // The state-change line is spoken only when the state actually moved. The core-event
            // dialogue is tried on every accepted event while dialogue is enabled.
            if (relation != null && before != after) {
                speakStateChange(overworld, relation, before, after, event.type());
            }
            speakCoreEvent(overworld, event, after);
        }
        // A debug line is sent whenever the relation was due or the campaign changed, even if the
        // relation state stayed the same.
        if (relationDue || campaignChanged) {
            MindConflictCommands.sendDebug(server, Component.literal("[关系调试] " + event.type().name()
                    + " #" + MindIdentityManager.shortId(source) + " -> #" + MindIdentityManager.shortId(target)
                    + " " + before.name() + (before == after ? "" : " -> " + after.name())
                    + (campaignChanged ? " (战役已更新)" : "")));
        }
    }

    /**
     * Types other than attacks and kills get 0, which means no relation throttle.
     */
    private static long relationCooldown(MindRelationEvent.Type type) {
        return switch (type) {
            case UNIT_ATTACK, MIND_GIRL_ATTACK, CORE_ATTACK -> RELATION_ATTACK_COOLDOWN_TICKS;
            case UNIT_KILL -> RELATION_KILL_COOLDOWN_TICKS;
            default -> 0L;
        };
    }

    private static long campaignCooldown(MindRelationEvent.Type type) {
        return switch (type) {
            case UNIT_ATTACK -> CAMPAIGN_ATTACK_COOLDOWN_TICKS;
            case MIND_GIRL_ATTACK, CORE_ATTACK -> CAMPAIGN_HEAVY_ATTACK_COOLDOWN_TICKS;
            default -> 0L;
        };
    }

    /**
     * Returns true and stamps now when the key is ready. It blocks only when the cooldown is
     * positive, a stamp exists and now lies in [last, last + cooldown). With a cooldown of 200 and
     * a last of 1000, now = 1199 is blocked and 1200 passes. A stamp later than now counts as
     * ready and is overwritten.
     */
    private static boolean cooldownReady(Map<String, Long> cooldowns, String key, long now, long cooldownTicks) {
        Long last = cooldowns.get(key);
        if (cooldownTicks > 0L && last != null && now - last < cooldownTicks && now >= last) {
            return false;
        }
        cooldowns.put(key, now);
        return true;
    }

    private static void pruneCooldowns(long now) {
        // The horizon is 1200 ticks, the longest cooldown kept in these maps, so a pruned entry
        // could no longer block anything. Stamps later than now are removed too.
        long horizon = Math.max(PLAYER_SIDED_COOLDOWN_TICKS, CORE_DIALOGUE_COOLDOWN_TICKS);
        RELATION_COOLDOWNS.values().removeIf(last -> now - last > horizon || last > now);
        CAMPAIGN_COOLDOWNS.values().removeIf(last -> now - last > horizon || last > now);
        CORE_DIALOGUE.values().removeIf(last -> now - last > horizon || last > now);
    }

    // --- 对话与调试 ---

    private static Map<String, MindRelationState> relationStates(MultiMindWorldData multi) {
        Map<String, MindRelationState> states = new HashMap<>();
        for (MindRelationRecord relation : multi.getAllRelations()) {
            states.put(MindConflictRules.pairKey(relation.firstMindId(), relation.secondMindId()), relation.state());
        }
        return states;
    }

    private static void dispatchStateChanges(ServerLevel overworld, MultiMindWorldData multi,
                                             MindConflictTuning tuning, Map<String, MindRelationState> before) {
        for (MindRelationRecord relation : multi.getAllRelations()) {
            // A relation missing from the snapshot counts as previously NEUTRAL, so a new relation
            // that starts out NEUTRAL announces nothing.
            MindRelationState previous = before.getOrDefault(
                    MindConflictRules.pairKey(relation.firstMindId(), relation.secondMindId()), MindRelationState.NEUTRAL);
            if (previous == relation.state()) {
                continue;
            }
            MindRelationContextCache.clearMind(relation.firstMindId());
            MindRelationContextCache.clearMind(relation.secondMindId());
            MindConflictCommands.sendDebug(overworld.getServer(), Component.literal("[关系调试] #"
                    + MindIdentityManager.shortId(relation.firstMindId()) + "/#"
                    + MindIdentityManager.shortId(relation.secondMindId()) + " "
                    + previous.name() + " -> " + relation.state().name()));
            if (tuning.dialogueEnabled()) {
                speakStateChange(overworld, relation, previous, relation.state(), null);
            }
        }
    }

    private static void speakStateChange(ServerLevel overworld, MindRelationRecord relation,
                                         MindRelationState previous, MindRelationState current,
                                         MindRelationEvent.Type cause) {
        // BOTH gives each mind a fact naming the other. TARGET_ONLY speaks only to the chosen
        // mind, phrased as a declaration of war and typed DECLARE_WAR. NONE stays silent.
        MindRelationDialogueDispatchRules.Decision decision =
                MindRelationDialogueDispatchRules.decisionFor(relation, previous, current);
        switch (decision.audience()) {
            case BOTH -> {
                speak(overworld, relation.firstMindId(), relation.secondMindId(), stateFact(overworld,
                        relation.secondMindId(), previous, current), current, cause);
                speak(overworld, relation.secondMindId(), relation.firstMindId(), stateFact(overworld,
                        relation.firstMindId(), previous, current), current, cause);
            }
            case TARGET_ONLY -> {
                UUID audience = decision.targetOnlyMindId();
                UUID opponent = audience.equals(relation.firstMindId())
                        ? relation.secondMindId() : relation.firstMindId();
                speak(overworld, audience, opponent, name(overworld, opponent) + "刚刚正式向你宣战，你们已经进入交战。",
                        current, MindRelationEvent.Type.DECLARE_WAR);
            }
            case NONE -> {
            }
        }
    }

    private static void speakCoreEvent(ServerLevel overworld, MindRelationEvent event, MindRelationState current) {
        // No audience from the rules means the event gets no core dialogue.
        UUID audience = MindCoreConflictDialogueRules.audienceMind(event.type(), event.sourceMindId(),
                event.targetMindId());
        if (audience == null) {
            return;
        }
        String key = MindCoreConflictDialogueRules.cooldownKey(
                MindConflictRules.pairKey(event.sourceMindId(), event.targetMindId()), audience, event.type());
        Long last = CORE_DIALOGUE.get(key);
        // A blank key suppresses the dialogue. Otherwise the first event for a key always speaks,
        // and later ones need mayEmit to allow it under the 1200-tick spacing.
        if (key.isBlank() || last != null
                && !MindCoreConflictDialogueRules.mayEmit(event.gameTime(), last, CORE_DIALOGUE_COOLDOWN_TICKS)) {
            return;
        }
        String fact = MindRelationEventPrompt.coreVictimFact(event.type(), name(overworld, event.sourceMindId()));
        // The time is stamped only when a prompt was enqueued, so a failed attempt, for example
        // with no favored player, retries on the next event.
        if (speak(overworld, audience, event.sourceMindId(), fact, current, event.type())) {
            CORE_DIALOGUE.put(key, event.gameTime());
        }
    }

    private static boolean speak(ServerLevel overworld, UUID mindId, UUID opponent, String fact,
                                 MindRelationState current, MindRelationEvent.Type type) {
        if (mindId == null || fact == null || fact.isBlank()) {
            return false;
        }
        // Prompts are delivered through the mind's favored player. With no such player, or a blank
        // rendered prompt, nothing is enqueued and false is returned.
        ServerPlayer player = HivemindAIController.getFavoredPlayer(overworld, mindId);
        String prompt = MindRelationEventPrompt.render(fact, current, type);
        if (player == null || prompt.isBlank()) {
            return false;
        }
        HivemindAIController.enqueueMindRelationEvent(player, mindId, prompt);
        return true;
    }

    private static String stateFact(ServerLevel overworld, UUID opponent, MindRelationState previous,
                                    MindRelationState current) {
        String name = name(overworld, opponent);
        // previous changes only the TRUCE wording, which mentions the end of fighting when the
        // pair leaves CONFLICT.
        return switch (current) {
            case UNEASY -> "你开始对" + name + "心生戒备。";
            case HOSTILE -> "你与" + name + "的关系恶化为敌视。";
            case CONFLICT -> "你与" + name + "之间的敌意已经演变为交战。";
            case TRUCE -> previous == MindRelationState.CONFLICT
                    ? "你与" + name + "的交战已经停止，双方进入停战。" : "你与" + name + "进入停战。";
            case NEUTRAL -> "你与" + name + "的关系恢复平静。";
        };
    }

    private static String name(ServerLevel overworld, UUID mindId) {
        return MindIdentityManager.getDisplayName(overworld.getServer(), mindId);
    }

    // --- 辅助 ---

    private static boolean borderDefense(ServerLevel level, MindConflictTuning tuning, UUID sourceMind,
                                         UUID targetMind, Entity target) {
        // All three conditions must hold: border defense enabled, a HOSTILE pair, and a target
        // inside the source's core radius.
        return tuning.hostileBorderDefense()
                && relationState(level, sourceMind, targetMind) == MindRelationState.HOSTILE
                && MindTerritoryTracker.isInsideCoreDefense(level, sourceMind, target, tuning.coreRadius());
    }

    /** At death the core's tracking is already handed to native recovery, so that counts too. */
    private static boolean wasCore(ServerLevel level, LivingEntity victim) {
        if (WarCombatObjectiveRuntime.isCore(victim)) {
            return true;
        }
        // The fallback counts a victim that is a mind entity, not a mind girl and not a hive
        // tumor, and whose mind has native recovery active.
        UUID mindId = MindIdentityManager.peekMindId(victim);
        return mindId != null && MindIdentityManager.isMindEntity(victim) && !(victim instanceof HumanoidMindEntity)
                && !MindIdentityManager.isHiveTumor(victim)
                && HiveWorldData.get(level.getServer().overworld()).isNativeRecoveryActive(mindId);
    }
}
