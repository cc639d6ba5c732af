/*
 * Keeps the war detachments recorded in the overworld's MultiMindWorldData in step with the mob
 * entities actually present on the server. Loaded units are found by scanning every level for
 * living mobs whose persistent data holds a detachment UUID. That grouping feeds join
 * reconciliation, order steering, spawn budgets and the load queries. Spawning runs in two phases
 * each pass: first each arrival scope (campaign, front, source mind) queues detachments in
 * WarPendingArrivalQueue with staggered due ticks, then due detachments are claimed, checked and
 * spawned in small batches. Death, join and tick handling strip the detachment and front tags, so
 * a removed unit stops counting toward any scan.
 */
package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

/**
 * Holds no instance state. The two annotated handlers are registered on the event bus, and the
 * public methods take the server and world data as arguments.
 */
@EventBusSubscriber(modid = "spore_ai")
public final class WarDetachmentRuntime {
    /** 每个到达范围一轮最多排入到达队列的 detachment 数。 */
    private static final int PASS_DETACHMENT_BATCH = 2;
    /** 同一范围内各 detachment 到达的间隔，以及同一 detachment 后续批次的重排间隔。 */
    private static final long ARRIVAL_STAGGER_TICKS = 40L;
    /** 单支 detachment 一轮最多生成的 unit 数。 */
    private static final int ARRIVAL_GROUP_SIZE = 4;
    /** 命令移动时的导航速度。 */
    private static final double ORDER_MOVE_SPEED = 1.0D;

    /**
     * Not instantiable; every member is static.
     */
    private WarDetachmentRuntime() {
    }

    /**
     * 战争单位进入世界时，与同一 detachment 中已加载的单位一起对账；
     * 对账判为多余的单位会去掉战争标签并被丢弃。
     */
    @SubscribeEvent
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        // Client-side joins and non-mob entities never reconcile; only server joins of mobs go
        // further.
        if (event == null || event.getLevel().isClientSide() || !(event.getEntity() instanceof Mob mob)) {
            return;
        }
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        // War data is always read from the overworld's storage, whatever dimension the mob joined
        // in.
        MultiMindWorldData state = MultiMindWorldData.get(level.getServer().overworld());
        // A mob being repatriated is left untouched and takes no part in reconciliation. The same
        // check filters its loaded comrades below.
        if (WarRepatriationRuntime.preserveOnJoin(mob, state)) {
            return;
        }
        // Mobs without the detachment tag are not war units and are ignored.
        if (!mob.getPersistentData().hasUUID("spore_ai_war_detachment")) {
            return;
        }
        MinecraftServer server = level.getServer();
        UUID detachmentId = mob.getPersistentData().getUUID("spore_ai_war_detachment");
        // Keyed by entity UUID, so the joining mob counts once even if the level scan already
        // returned it; the put below overwrites any such entry.
        Map<UUID, Mob> loadedGroup = new HashMap<>();
        for (Mob unit : loadedUnitsByDetachment(server).getOrDefault(detachmentId, List.of())) {
            if (WarRepatriationRuntime.preserveOnJoin(unit, state)) {
                continue;
            }
            loadedGroup.put(unit.getUUID(), unit);
        }
        loadedGroup.put(mob.getUUID(), mob);
        // Every loaded unit becomes a SavedUnit pointing at the same detachment, so reconcileGroup
        // judges the whole loaded group against the recorded detachments in one call.
        List<WarDetachmentReconciliation.SavedUnit> saved = new ArrayList<>(loadedGroup.size());
        for (UUID unitId : loadedGroup.keySet()) {
            saved.add(new WarDetachmentReconciliation.SavedUnit(unitId, detachmentId));
        }
        WarDetachmentReconciliation.GroupReconciliation reconciliation =
                WarDetachmentReconciliation.reconcileGroup(saved, state.getWarDetachments());
        // Only units held in the loaded group can be discarded; ids the reconciliation names that
        // are not in the group are skipped.
        for (UUID discardedId : reconciliation.discardedUnits()) {
            Mob discarded = loadedGroup.get(discardedId);
            if (discarded == null) {
                continue;
            }
            // Tags are cleared before discard so the entity no longer matches the tag-based scans
            // in this class.
            discarded.getPersistentData().remove("spore_ai_war_detachment");
            discarded.getPersistentData().remove("spore_ai_war_front");
            discarded.discard();
        }
    }

    /**
     * 战争单位死亡时清除其标签并记一次 detachment 伤亡；
     * 若所属 campaign 两侧关系仍为 CONFLICT，则把触发的重大伤亡事件记入战况并通知战争战略。
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingDeath(LivingDeathEvent event) {
        if (event == null) {
            return;
        }
        // Only server-side mobs are handled. Untagged mobs still reach chargeFor with isWarUnit
        // false, and their detachmentId stays null.
        if (!(event.getEntity() instanceof Mob mob) || !(mob.level() instanceof ServerLevel level)) {
            return;
        }
        boolean isWarUnit = mob.getPersistentData().hasUUID("spore_ai_war_detachment");
        UUID detachmentId = isWarUnit ? mob.getPersistentData().getUUID("spore_ai_war_detachment") : null;

        // At LOWEST priority the other listeners have already run, so a cancellation they made is
        // reported as CANCELLED_DEATH and the casualty rules decide whether it still counts.
        var cause = event.isCanceled()
                ? WarDetachmentCasualtyRules.RemovalCause.CANCELLED_DEATH
                : WarDetachmentCasualtyRules.RemovalCause.NORMAL_DEATH;
        // A charge of zero or less means no casualty: the tags stay and nothing is recorded.
        if (WarDetachmentCasualtyRules.chargeFor(isWarUnit, cause) <= 0) {
            return;
        }
        mob.getPersistentData().remove("spore_ai_war_detachment");
        mob.getPersistentData().remove("spore_ai_war_front");

        MultiMindWorldData state = MultiMindWorldData.get(level.getServer().overworld());
        // The record is read both before and after the casualty is booked, so the trigger rules
        // can compare the detachment across this single loss.
        WarDetachmentRecord before = detachmentById(state, detachmentId);
        state.accountDetachmentCasualty(detachmentId, 1);
        WarDetachmentRecord after = detachmentById(state, detachmentId);

        // No recorded detachment means no campaign can be found, so no event is raised.
        if (before == null) {
            return;
        }
        WarCampaignRecord campaign = state.getWarCampaignById(before.campaignId());
        if (campaign == null) {
            return;
        }
        MindRelationRecord relation = state.getRelation(campaign.firstMindId(), campaign.secondMindId());
        // Loss events are reported only while the campaign's two minds are in CONFLICT.
        if (relation == null || relation.state() != MindRelationState.CONFLICT) {
            return;
        }
        // Each trigger is recorded as a MAJOR_CASUALTIES outcome stamped with the current game
        // time, then passed to the strategy service along with a fresh config snapshot.
        for (WarStrategyEventTriggerRules.CampaignEventTrigger trigger :
                WarStrategyEventTriggerRules.forLoadedDetachmentLoss(campaign, before, after)) {
            state.recordWarOverviewOutcome(
                    new WarOverviewOutcome(
                            trigger.campaignId(),
                            trigger.mindId(),
                            WarOverviewOutcome.Kind.MAJOR_CASUALTIES,
                            level.getGameTime()));
            WarStrategyService.notifyTrigger(
                    level.getServer(),
                    state,
                    WarTheaterConfig.snapshot(),
                    trigger.campaignId(),
                    trigger.mindId(),
                    trigger.trigger(),
                    level.getGameTime());
        }
    }

    /**
     * drive loaded units along their detachment's order: HOLD stops navigation, RETREAT walks
     * toward the origin node, any other order walks toward the target node.
     */
    public static void tickOrders(MinecraftServer server, MultiMindWorldData state, long gameTick) {
        // Null inputs do nothing.
        if (server == null || state == null) {
            return;
        }
        // One scan per call groups the loaded units. If no war unit is loaded anywhere, no order
        // is applied.
        Map<UUID, List<Mob>> loaded = loadedUnitsByDetachment(server);
        if (loaded.isEmpty()) {
            return;
        }
        for (WarDetachmentRecord detachment : state.getWarDetachments()) {
            if (detachment == null) {
                continue;
            }
            List<Mob> units = loaded.get(detachment.detachmentId());
            if (units == null || units.isEmpty()) {
                continue;
            }
            // HOLD stops navigation on every call, cancelling any path a unit had started.
            if (detachment.order() == WarDetachmentOrder.HOLD) {
                for (Mob unit : units) {
                    unit.getNavigation().stop();
                }
                continue;
            }
            // RETREAT heads for the origin node and every other order heads for the target node. A
            // missing id leaves the units as they are.
            UUID destination = detachment.order() == WarDetachmentOrder.RETREAT
                    ? detachment.originNodeId()
                    : detachment.targetNodeId();
            if (destination == null) {
                continue;
            }
            // nodeById returns null when no node has this id. The goal is still computed with
            // whatever value comes back.
            TerritoryNodeRecord node = nodeById(state, destination);
            for (Mob unit : units) {
                // Dead units are skipped, and each unit walks within its own level.
                if (!(unit.level() instanceof ServerLevel unitLevel) || !unit.isAlive()) {
                    continue;
                }
                WarCombatObjectiveRuntime.walk(unit,
                        WarCombatObjectiveRuntime.detachmentGoal(unit, state, detachment, node),
                        unitLevel);
            }
        }
    }

    /**
     * Spawns units for detachments that are due to arrive, without exceeding the per-side,
     * per-front cap of loaded units. Returns true only if at least one unit was spawned during
     * this pass.
     */
    public static boolean tickMaterialization(
            MinecraftServer server,
            MultiMindWorldData state,
            WarTheaterConfig.Tuning tuning,
            long gameTick) {
        // A disabled theater or an empty detachment list ends the pass with no change.
        if (server == null || state == null || tuning == null || !tuning.enabled()) {
            return false;
        }
        List<WarDetachmentRecord> detachments = state.getWarDetachments();
        if (detachments.isEmpty()) {
            return false;
        }
        // With no configured war unit ids nothing could ever spawn, so all queued arrivals are
        // dropped.
        List<String> allowed = WarDeploymentExecutor.configuredWarUnitIds(
                HiveConfig.ALLOWED_SUMMONS.get());
        if (allowed.isEmpty()) {
            WarPendingArrivalQueue.clear();
            return false;
        }
        List<? extends String> roleOverrides = HiveConfig.UNIT_TACTICAL_ROLE_OVERRIDES.get();
        int cap = WarLoadedUnitCapRules.normalizeCap(tuning.maxLoadedUnitsPerSidePerFront());
        Map<UUID, WarFrontRecord> frontsById = frontsById(state);
        List<TerritoryNodeRecord> nodes = state.getTerritoryNodes();
        WarFrontLoadRules.ChunkProbe probe = chunkProbe(server);
        Map<UUID, List<Mob>> loadedByDetachment = loadedUnitsByDetachment(server);
        // Current loaded counts, per detachment and per scope. Units whose detachment has no
        // record are skipped, so they use up no budget.
        Map<UUID, Integer> loadedPerDetachment = new HashMap<>();
        Map<ArrivalScope, Integer> loadedPerScope = new HashMap<>();
        for (Map.Entry<UUID, List<Mob>> entry : loadedByDetachment.entrySet()) {
            WarDetachmentRecord detachment = detachmentById(state, entry.getKey());
            if (detachment == null) {
                continue;
            }
            loadedPerDetachment.merge(detachment.detachmentId(), entry.getValue().size(), Integer::sum);
            loadedPerScope.merge(scopeOf(detachment), entry.getValue().size(), Integer::sum);
        }
        // Scopes come in sorted order, so queueing is deterministic from one pass to the next.
        for (ArrivalScope scope : orderedScopes(detachments)) {
            List<WarDetachmentRecord> scoped = scopedDetachments(detachments, scope);
            int alreadyLoaded = loadedPerScope.getOrDefault(scope, 0);
            // A scope already at or over the cap queues nothing this pass.
            if (WarLoadedUnitCapRules.remainingBudget(alreadyLoaded, cap) <= 0) {
                continue;
            }
            WarDetachmentMaterializationRules.MaterializationPlan plan =
                    WarDetachmentMaterializationRules.materializationPlan(
                            scoped, alreadyLoaded, cap, PASS_DETACHMENT_BATCH, ARRIVAL_STAGGER_TICKS);
            for (int index = 0; index < plan.toMaterialize().size(); index++) {
                // A missing offset defaults to 0, and negative offsets are clamped to 0. For
                // example, tick 1000 with an offset of 40 queues the detachment for 1040.
                long stagger = index < plan.staggerOffsets().size()
                        ? plan.staggerOffsets().get(index)
                        : 0L;
                WarPendingArrivalQueue.queueIfAbsent(
                        plan.toMaterialize().get(index).detachmentId(),
                        gameTick + Math.max(0L, stagger));
            }
        }
        // keep only the queued arrivals the materialization rules still accept.
        WarPendingArrivalQueue.retainAll(
                WarDetachmentMaterializationRules.prunePendingArrivals(
                        WarPendingArrivalQueue.queuedIds(), detachments));
        // Second phase: walk every live detachment and act only on those whose queued arrival is
        // due.
        boolean materializedAny = false;
        for (WarDetachmentRecord detachment : detachments) {
            if (detachment == null || detachment.isDestroyed()) {
                continue;
            }
            if (!WarPendingArrivalQueue.claimIfDue(detachment.detachmentId(), gameTick)) {
                continue; // not queued, or not due yet
            }
            // The front may be absent from the map, and is then passed as null.
            WarFrontRecord front = frontsById.get(detachment.frontId());
            TerritoryNodeRecord departureNode = nodeById(state, detachment.originNodeId());
            // Supply is worked out from the origin node's dimension, and the link filter passed
            // here accepts every pair of nodes. With no origin node the supplied set is empty.
            Set<UUID> suppliedDepartureNodes = departureNode == null
                    ? Set.of()
                    : WarSupplyGraph.suppliedNodeIds(
                            nodes,
                            detachment.sourceMindId(),
                            departureNode.dimension(),
                            tuning.supplyLinkDistance(),
                            (from, to) -> true);
            if (!WarDetachmentMaterializationRules.isMaterializable(
                    detachment, front, nodes, suppliedDepartureNodes, probe)) {
                continue; // not materializable this pass
            }
            ArrivalScope scope = scopeOf(detachment);
            // The budget is recomputed from running counts that earlier spawns in this loop have
            // already raised, so two detachments of one scope cannot both spend the same headroom.
            int alreadyLoaded = loadedPerScope.getOrDefault(scope, 0);
            int budget = WarLoadedUnitCapRules.remainingBudget(alreadyLoaded, cap);
            // Asks for as many unit ids as there are entries in the role mix, drawn from the
            // allowed ids with the role overrides applied.
            List<String> selectedUnits = WarDetachmentUnitSelection.selectForRoles(
                    detachment.roleMix(), allowed, roleOverrides, detachment.roleMix().size());
            // Units of this detachment that are already loaded are passed in, and a batch is
            // capped at ARRIVAL_GROUP_SIZE units.
            int detachmentLoaded = loadedPerDetachment.getOrDefault(detachment.detachmentId(), 0);
            WarDetachmentUnitSelection.ArrivalBatch batch =
                    WarDetachmentUnitSelection.arrivalBatch(
                            detachment, selectedUnits, detachmentLoaded, budget, ARRIVAL_GROUP_SIZE);
            if (batch.unitIds().isEmpty()) {
                continue;
            }
            // Each unit is spawned on its own, and failed spawns are simply not counted.
            int spawned = 0;
            for (String unitId : batch.unitIds()) {
                if (WarDeploymentExecutor.materializeDetachment(server, state, detachment, unitId, gameTick)) {
                    spawned++;
                }
            }
            // If nothing spawned, the detachment's state and the counts are left unchanged.
            if (spawned <= 0) {
                continue;
            }
            materializedAny = true;
            // Updating the running counts here makes later detachments in this loop see the
            // reduced budget.
            loadedPerScope.merge(scope, spawned, Integer::sum);
            loadedPerDetachment.merge(detachment.detachmentId(), spawned, Integer::sum);
            // units have arrived at the front: persist the detachment as MATERIALIZED.
            state.putWarDetachment(WarDetachmentMovementRules.withState(
                    detachment, WarDetachmentState.MATERIALIZED, gameTick));
            // For example, a batch spawned at tick 1000 with units still owed is requeued for
            // 1040.
            if (batch.remainingAfterBatch() > 0) {
                // one wave this pass; reschedule the rest with a gap so they join in over time.
                WarPendingArrivalQueue.reschedule(
                        detachment.detachmentId(), gameTick + ARRIVAL_STAGGER_TICKS);
            }
        }
        return materializedAny;
    }

    /**
     * Counts only living tagged units whose detachment has a record, mapped to that record's
     * campaign.
     */
    public static boolean hasLoadedWarUnits(MinecraftServer server, UUID campaignId) {
        if (server == null || campaignId == null) {
            return false;
        }
        List<WarLoadedUnitCapRules.LoadedUnit> loaded = loadedUnitFacts(server,
                MultiMindWorldData.get(server.overworld()));
        return WarLoadedUnitCapRules.countCampaign(loaded, campaignId) > 0;
    }

    /**
     * A front counts as loaded according to isFrontLoaded, using the chunk probe. The result is an
     * immutable copy.
     */
    public static Set<UUID> loadedFrontIds(MinecraftServer server, MultiMindWorldData state) {
        if (server == null || state == null) {
            return Set.of();
        }
        WarFrontLoadRules.ChunkProbe probe = chunkProbe(server);
        Set<UUID> loaded = new HashSet<>();
        for (WarFrontRecord front : state.getWarFronts()) {
            if (front != null && WarFrontLoadRules.isFrontLoaded(front, state.getTerritoryNodes(), probe)) {
                loaded.add(front.frontId());
            }
        }
        return Set.copyOf(loaded);
    }

    /**
     * Ids of detachments that have at least one living tagged unit, including ids with no
     * detachment record. The result is immutable.
     */
    public static Set<UUID> loadedDetachmentIds(MinecraftServer server) {
        return server == null ? Set.of() : Set.copyOf(loadedUnitsByDetachment(server).keySet());
    }

    public static void clearPendingArrivals() {
        WarPendingArrivalQueue.clear();
    }

    public static void removePendingArrivals(Collection<UUID> detachmentIds) {
        WarPendingArrivalQueue.remove(detachmentIds);
    }

    /**
     * 清除已死亡但仍带战争标签的单位身上的 detachment/front 标签。
     */
    public static void tickLoaded(MinecraftServer server, MultiMindWorldData state, long gameTick) {
        // Dead mobs that still carry the detachment tag are found by scanning every loaded entity
        // in every level.
        if (server == null || state == null) {
            return;
        }
        for (ServerLevel level : server.getAllLevels()) {
            for (Entity entity : level.getAllEntities()) {
                if (!(entity instanceof Mob mob)) {
                    continue;
                }
                if (mob.isAlive() || !mob.getPersistentData().hasUUID("spore_ai_war_detachment")) {
                    continue;
                }
                // dead unit still tagged: drop its war tags
                mob.getPersistentData().remove("spore_ai_war_detachment");
                mob.getPersistentData().remove("spore_ai_war_front");
            }
        }
    }

    /**
     * steer a detachment's already-loaded units toward the retreat destination chosen from the
     * supplied friendly nodes.
     */
    public static void orderRetreat(MinecraftServer server,
                                    WarDetachmentRecord detachment,
                                    List<UUID> suppliedFriendlyNodeIds) {
        if (server == null || detachment == null) {
            return;
        }
        // Without a chosen destination the units keep their current course.
        UUID retreatNodeId = WarDetachmentMovementRules.retreatDestination(detachment, suppliedFriendlyNodeIds);
        if (retreatNodeId == null) {
            return;
        }
        MultiMindWorldData state = MultiMindWorldData.get(server.overworld());
        // Only living units that carry this detachment's tag are steered.
        List<Mob> loaded = loadedUnitsByDetachment(server).get(detachment.detachmentId());
        if (loaded == null || loaded.isEmpty()) {
            return;
        }
        // An unknown node id gives null, and driveToward then does nothing.
        driveToward(loaded, nodeById(state, retreatNodeId));
    }

    /**
     * recall the attacker's detachments in its campaign against the recovering mind: order RETREAT,
     * mark them RETURNING, drop their pending arrivals and start repatriation of their loaded units.
     */
    public static void retreatMindFromRecovery(MinecraftServer server, MultiMindWorldData state,
                                               UUID attackerMindId, UUID recoveringMindId) {
        // A mind cannot retreat from itself, and any null id ends the call.
        if (server == null || state == null
                || attackerMindId == null || recoveringMindId == null
                || attackerMindId.equals(recoveringMindId)) {
            return;
        }
        // The campaign id is derived from the two mind ids.
        UUID campaignId = WarStrategyFactRules.campaignIdFor(attackerMindId, recoveringMindId);
        Map<UUID, List<Mob>> loaded = loadedUnitsByDetachment(server);
        // Iterates over a snapshot, because the loop writes detachment records back into state.
        for (WarDetachmentRecord detachment : List.copyOf(state.getWarDetachments())) {
            if (detachment == null || !detachment.belongsTo(campaignId, attackerMindId)) {
                continue;
            }
            // The order becomes RETREAT with a null second argument, and the state becomes
            // RETURNING, stamped with the overworld's game time.
            WarDetachmentRecord recalled = detachment.withOrder(WarDetachmentOrder.RETREAT, null);
            state.putWarDetachment(WarDetachmentMovementRules.withState(
                    recalled, WarDetachmentState.RETURNING, server.overworld().getGameTime()));
            // Dropping queued arrivals keeps a recalled detachment from being spawned again by
            // tickMaterialization.
            removePendingArrivals(List.of(detachment.detachmentId()));
            // Units come from the scan taken before the loop, so all detachments share one view of
            // what is loaded.
            List<Mob> detachmentLoadedUnits = loaded.getOrDefault(detachment.detachmentId(), List.of());
            for (Mob mob : detachmentLoadedUnits) {
                if (mob != null) {
                    WarRepatriationRuntime.begin(mob, state, recoveringMindId);
                }
            }
        }
    }

    /**
     * Scans every entity of every level on each call and returns a new mutable map. Dead mobs are
     * excluded, so a dying unit stops counting at once.
     */
    private static Map<UUID, List<Mob>> loadedUnitsByDetachment(MinecraftServer server) {
        Map<UUID, List<Mob>> loadedUnitsByDetachment = new HashMap<>();
        for (ServerLevel level : server.getAllLevels()) {
            for (Entity entity : level.getAllEntities()) {
                if (!(entity instanceof Mob mob)) {
                    continue;
                }
                if (!mob.isAlive() || !mob.getPersistentData().hasUUID("spore_ai_war_detachment")) {
                    continue;
                }
                UUID detachmentId = mob.getPersistentData().getUUID("spore_ai_war_detachment");
                loadedUnitsByDetachment.computeIfAbsent(detachmentId, ignored -> new ArrayList<>())
                        .add(mob);
            }
        }
        return loadedUnitsByDetachment;
    }

    /**
     * Emits one LoadedUnit per living tagged mob, carrying only its detachment's campaign, front
     * and source mind. Units of unrecorded detachments are dropped.
     */
    private static List<WarLoadedUnitCapRules.LoadedUnit> loadedUnitFacts(
            MinecraftServer server,
            MultiMindWorldData state) {
        List<WarLoadedUnitCapRules.LoadedUnit> facts = new ArrayList<>();
        for (Map.Entry<UUID, List<Mob>> entry : loadedUnitsByDetachment(server).entrySet()) {
            WarDetachmentRecord detachment = detachmentById(state, entry.getKey());
            if (detachment == null) {
                continue;
            }
            for (int index = 0; index < entry.getValue().size(); index++) {
                facts.add(new WarLoadedUnitCapRules.LoadedUnit(
                        detachment.campaignId(),
                        detachment.frontId(),
                        detachment.sourceMindId()));
            }
        }
        return facts;
    }

    /**
     * Null units or a null destination do nothing.
     */
    private static void driveToward(List<Mob> units, TerritoryNodeRecord destination) {
        if (units == null || destination == null) {
            return;
        }
        // The target is the centre of the node's block in X and Z. Mobs in another dimension are
        // skipped, matched by level id text such as "minecraft:overworld".
        BlockPos target = BlockPos.of(destination.packedPosition());
        for (Mob mob : units) {
            if (mob == null || !mob.isAlive()) {
                continue;
            }
            if (!destination.dimension().equals(mob.level().dimension().location().toString())) {
                continue;
            }
            mob.getNavigation().moveTo(
                    target.getX() + 0.5D, target.getY(), target.getZ() + 0.5D, ORDER_MOVE_SPEED);
        }
    }

    /**
     * Linear search over all territory nodes. Returns the first node with the id, or null.
     */
    private static TerritoryNodeRecord nodeById(MultiMindWorldData state, UUID nodeId) {
        if (state == null || nodeId == null) {
            return null;
        }
        for (TerritoryNodeRecord node : state.getTerritoryNodes()) {
            if (node != null && nodeId.equals(node.nodeId())) {
                return node;
            }
        }
        return null;
    }

    /**
     * Linear search over all detachments. Returns the first match, or null for a null id or no
     * match.
     */
    private static WarDetachmentRecord detachmentById(MultiMindWorldData state, UUID detachmentId) {
        if (state == null || detachmentId == null) {
            return null;
        }
        for (WarDetachmentRecord detachment : state.getWarDetachments()) {
            if (detachment != null && detachmentId.equals(detachment.detachmentId())) {
                return detachment;
            }
        }
        return null;
    }

    /**
     * Skips fronts with a null id. A later front with the same id overwrites an earlier one.
     */
    private static Map<UUID, WarFrontRecord> frontsById(MultiMindWorldData state) {
        Map<UUID, WarFrontRecord> fronts = new HashMap<>();
        if (state == null) {
            return fronts;
        }
        for (WarFrontRecord front : state.getWarFronts()) {
            if (front != null && front.frontId() != null) {
                fronts.put(front.frontId(), front);
            }
        }
        return fronts;
    }

    /**
     * 区块加载探针：按维度名找到对应 {@link ServerLevel}，回答该位置所在区块是否已加载；
     * 维度无法解析时回答 false。
     */
    private static WarFrontLoadRules.ChunkProbe chunkProbe(MinecraftServer server) {
        return (dimension, packedPosition) -> {
            ServerLevel level = dimensionLevel(server, dimension);
            if (level == null) {
                return false;
            }
            // The position is unpacked from its long form, and the check is made against the chunk
            // loaded state in that level.
            return level.hasChunkAt(BlockPos.of(packedPosition));
        };
    }

    /**
     * Blank or unparseable names give null. A parsed id such as "minecraft:the_nether" becomes a
     * dimension key, and the server returns null when it has no such level.
     */
    private static ServerLevel dimensionLevel(MinecraftServer server, String dimension) {
        if (server == null || dimension == null || dimension.isBlank()) {
            return null;
        }
        ResourceLocation dimensionId = ResourceLocation.tryParse(dimension);
        if (dimensionId == null) {
            return null;
        }
        ResourceKey<Level> dimensionKey = ResourceKey.create(Registries.DIMENSION, dimensionId);
        return server.getLevel(dimensionKey);
    }

    /**
     * Equality over the three ids is what groups detachments, both as map keys and in scope
     * filtering.
     */
    private record ArrivalScope(UUID campaignId, UUID frontId, UUID sourceMindId) {
    }

    private static ArrivalScope scopeOf(WarDetachmentRecord detachment) {
        return new ArrivalScope(
                detachment.campaignId(), detachment.frontId(), detachment.sourceMindId());
    }

    /** 未被摧毁的 detachment 的到达范围，按 campaign、front、source mind 排成稳定顺序。*/
    private static List<ArrivalScope> orderedScopes(List<WarDetachmentRecord> detachments) {
        // A set removes duplicate scopes before sorting.
        java.util.Set<ArrivalScope> scopes = new java.util.HashSet<>();
        for (WarDetachmentRecord detachment : detachments) {
            if (detachment == null || detachment.isDestroyed()) {
                continue;
            }
            scopes.add(scopeOf(detachment));
        }
        List<ArrivalScope> ordered = new ArrayList<>(scopes);
        ordered.sort(
                Comparator.comparing(ArrivalScope::campaignId)
                        .thenComparing(ArrivalScope::frontId)
                        .thenComparing(ArrivalScope::sourceMindId));
        return ordered;
    }

    private static List<WarDetachmentRecord> scopedDetachments(
            List<WarDetachmentRecord> detachments,
            ArrivalScope scope) {
        List<WarDetachmentRecord> scoped = new ArrayList<>();
        for (WarDetachmentRecord detachment : detachments) {
            if (detachment == null || detachment.isDestroyed()) {
                continue;
            }
            if (scope.equals(scopeOf(detachment))) {
                scoped.add(detachment);
            }
        }
        // Sorted by detachment id, so the materialization plan sees a fixed order within the
        // scope.
        scoped.sort(Comparator.comparing(WarDetachmentRecord::detachmentId));
        return scoped;
    }

    /**
     * 从 source mind 的感染点中扣除单位费用，在 {@code spawnPos} 上方生成一个带
     * detachment/front 标签的单位。费用不足、无法创建或加入世界失败时返回 false，
     * 加入失败时退还已扣的费用。
     */
    public static boolean materialize(ServerLevel level, WarDetachmentRecord detachment, String entityId, BlockPos spawnPos, long gameTick) {
        // Any null argument fails at once without charging.
        if (level == null || detachment == null || entityId == null || spawnPos == null) {
            return false;
        }
        // charge the source mind's infection points; spawn only if it can pay.
        HiveWorldData hiveData = HiveWorldData.get(level.getServer().overworld());
        int cost = UnitNutrientCostService.cost(entityId);
        // Checked before the unit is created, so no entity is built when the cost is non-positive
        // or the mind cannot pay.
        if (cost <= 0 || hiveData.getMindInfectionPoints(detachment.sourceMindId()) < cost) {
            return false;
        }
        Mob mob = WarDeploymentExecutor.createUnit(level, entityId);
        if (mob == null) {
            return false;
        }
        mob.moveTo(spawnPos.getX() + 0.5D, spawnPos.getY() + 1.0D, spawnPos.getZ() + 0.5D, 0.0F, 0.0F);
        // The deduction can still fail after this check. The created mob is then discarded, so it
        // never enters the world.
        if (!hiveData.tryDeductMindInfectionPoints(detachment.sourceMindId(), cost)) {
            mob.discard();
            return false;
        }
        // Affiliation is set before the tags and before the mob is added to the world.
        MindAffiliationManager.markDeployed(mob, detachment.sourceMindId());
        // stamp identity BEFORE addFreshEntity: onEntityJoin runs inside add and its
        // reconciliation reads these tags to decide keep (match) vs discard (mismatch).
        mob.getPersistentData().putUUID("spore_ai_war_detachment", detachment.detachmentId());
        mob.getPersistentData().putUUID("spore_ai_war_front", detachment.frontId());
        if (!level.addFreshEntity(mob)) {
            // the join was declined — refund so a failed spawn costs nothing
            hiveData.setMindInfectionPoints(detachment.sourceMindId(),
                    hiveData.getMindInfectionPoints(detachment.sourceMindId()) + cost);
            mob.discard();
            return false;
        }
        return true;
    }
}
