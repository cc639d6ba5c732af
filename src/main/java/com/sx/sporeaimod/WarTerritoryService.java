/*
 * Maintains the war map of territory nodes (mind cores, native nests, and placed outpost and
 * resource blocks) and the fronts between them, all stored in the overworld's MultiMindWorldData.
 * The register and place methods create or refresh node records, and the anchor-destroyed methods
 * deactivate or drop them. On periodic calls, refreshFronts rebuilds fronts from conflicting
 * relations, tickLoadedCapture moves capture progress on loaded nodes, scanNodeIntrusions turns
 * foreign units inside supplied nodes into relation events, and reconcilePendingNodeTransfers
 * settles queued ownership changes against the node blocks. The only state held outside the world
 * data is the last capture tick per server.
 */
package com.sx.sporeaimod;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;

public final class WarTerritoryService {
    /**
     * Prefix for the name-based nest node ids; the mind, dimension and nest entity UUID are
     * appended, so the same nest always yields the same node id.
     */
    private static final String NEST_NODE_NAMESPACE = "spore_ai:war_territory/nest/";
    /**
     * Control radius in blocks for nest nodes, used for both capture strength counting and
     * intrusion scanning.
     */
    private static final int DEFAULT_NEST_RADIUS = 48;
    /**
     * Control radius in blocks given to outpost and resource nodes created by placeWarNode.
     */
    private static final int DEFAULT_WAR_NODE_RADIUS = 32;
    /**
     * Game tick of the previous capture pass, keyed by server instance identity; tickLoadedCapture
     * turns the gap into elapsed capture time.
     */
    private static final Map<MinecraftServer, Long> LAST_CAPTURE_TICKS = new IdentityHashMap<>();

    private WarTerritoryService() {
    }

    /**
     * Drops the stored capture tick so the next tickLoadedCapture call on this server only records
     * a baseline instead of crediting the whole gap.
     */
    public static void clearServer(MinecraftServer server) {
        if (server != null) {
            LAST_CAPTURE_TICKS.remove(server);
        }
    }

    /**
     * Deterministic core node id for a mind in a dimension, so each mind has at most one core
     * record per dimension.
     */
    public static UUID coreNodeId(UUID mindId, String dimension) {
        return WarTerritoryRules.coreNodeId(mindId, dimension);
    }

    static UUID frontId(UUID firstNodeId, UUID secondNodeId) {
        return WarTerritoryRules.frontId(firstNodeId, secondNodeId);
    }

    /**
     * Delegates to WarTerritoryRules; existing is passed so the rules can carry fields over from
     * an earlier record of the same core.
     */
    static TerritoryNodeRecord coreRecord(
            TerritoryNodeRecord existing,
            UUID mindId,
            String dimension,
            long packedPosition,
            UUID physicalAnchorId,
            long now,
            int controlRadius
    ) {
        return WarTerritoryRules.coreRecord(
                existing,
                mindId,
                dimension,
                packedPosition,
                physicalAnchorId,
                now,
                controlRadius
        );
    }

    /**
     * Registers or refreshes a mind's core node from its live core entity and returns whether a
     * record was written. The entity must be on a server level, carry exactly the given mind id,
     * be of type spore:proto, and belong to a mind that is neither archived nor permanently dead.
     */
    public static boolean registerCore(Entity core, UUID exactMindId, long now) {
        if (core == null
                || exactMindId == null
                || !(core.level() instanceof ServerLevel level)
                || level.isClientSide()
                || !exactMindId.equals(MindIdentityManager.peekMindId(core))) {
            return false;
        }
        ResourceLocation typeId = BuiltInRegistries.ENTITY_TYPE.getKey(core.getType());
        if (typeId == null || !"spore:proto".equals(typeId.toString())) {
            return false;
        }
        // World data is always read from the overworld, whatever dimension the core is in.
        MultiMindWorldData data = MultiMindWorldData.get(level.getServer().overworld());
        HiveWorldData hive = HiveWorldData.get(level.getServer().overworld());
        if (data.isArchived(exactMindId) || hive.isPermanentlyDead(exactMindId)) {
            return false;
        }
        String dimension = level.dimension().location().toString();
        UUID nodeId = coreNodeId(exactMindId, dimension);
        TerritoryNodeRecord existing = findNode(data.getTerritoryNodes(), nodeId);
        // The control radius follows the configured conflict warning radius, clamped to at least
        // 1; a configured 0 or negative value gives radius 1.
        int radius = Math.max(1, MindConflictTuning.fromConfig().warningRadius());
        data.upsertTerritoryNode(coreRecord(
                existing,
                exactMindId,
                dimension,
                core.blockPosition().asLong(),
                core.getUUID(),
                now,
                radius
        ));
        return true;
    }

    /**
     * Registers or refreshes a nest node for an eligible nest entity; the owning mind comes from
     * the entity's affiliation, not from the caller.
     */
    public static boolean registerNest(Entity nest) {
        if (nest == null || !(nest.level() instanceof ServerLevel level) || level.isClientSide()) {
            return false;
        }
        UUID exactMindId = MindAffiliationManager.getAffiliatedMindId(nest);
        if (!WarNativeNestCatalog.isEligibleEntity(nest, exactMindId)) {
            return false;
        }
        MultiMindWorldData data = MultiMindWorldData.get(level.getServer().overworld());
        if (data.isArchived(exactMindId)
                || HiveWorldData.get(level.getServer().overworld()).isPermanentlyDead(exactMindId)) {
            return false;
        }
        String dimension = level.dimension().location().toString();
        // Name-based UUID of the prefix, mind, dimension and nest UUID, so re-registering the same
        // nest updates its record instead of adding another.
        UUID nodeId = namedId(NEST_NODE_NAMESPACE
                + exactMindId
                + "/"
                + dimension
                + "/"
                + nest.getUUID());
        TerritoryNodeRecord existing = findNode(data.getTerritoryNodes(), nodeId);
        long now = level.getGameTime();
        // An existing record keeps its creation tick, garrison values and capture state; a new one
        // starts with zero capacity, reserve and progress and no contester.
        long createdTick = existing == null ? now : existing.createdTick();
        int capacity = existing == null ? 0 : existing.garrisonCapacity();
        int reserve = existing == null ? 0 : existing.abstractReserve();
        double progress = existing == null ? 0.0D : existing.captureProgress();
        UUID contester = existing == null ? null : existing.contestingMindId();
        data.upsertTerritoryNode(new TerritoryNodeRecord(
                nodeId,
                exactMindId,
                TerritoryNodeKind.NEST,
                dimension,
                nest.blockPosition().asLong(),
                DEFAULT_NEST_RADIUS,
                true,
                nest.getUUID(),
                capacity,
                reserve,
                progress,
                contester,
                createdTick,
                now
        ));
        return true;
    }

    /**
     * Binds an unbound war node block at a loaded position to the mind and records an active
     * OUTPOST or RESOURCE node, returning its new id or null on any rejection. The mind must be
     * known to the hive data, not archived and not permanently dead.
     */
    public static UUID placeWarNode(
            ServerLevel level,
            BlockPos position,
            UUID mindId,
            TerritoryNodeKind kind,
            long now
    ) {
        if (level == null
                || level.isClientSide()
                || position == null
                || mindId == null
                || (kind != TerritoryNodeKind.OUTPOST && kind != TerritoryNodeKind.RESOURCE)
                || !level.hasChunkAt(position)) {
            return null;
        }
        HiveWorldData hive = HiveWorldData.get(level.getServer().overworld());
        MultiMindWorldData data = MultiMindWorldData.get(level.getServer().overworld());
        if (!hive.getKnownMindIds().contains(mindId) || data.isArchived(mindId) || hive.isPermanentlyDead(mindId)) {
            return null;
        }
        // Only an unbound node block can be claimed.
        if (!(level.getBlockEntity(position) instanceof MindWarNodeBlockEntity nodeBlockEntity)
                || nodeBlockEntity.mindId().isPresent()
                || nodeBlockEntity.nodeId().isPresent()
                || nodeBlockEntity.nodeKind().isPresent()) {
            return null;
        }
        // The block is bound before the record is written, so a refused bind leaves no orphan node
        // record.
        UUID nodeId = UUID.randomUUID();
        if (!nodeBlockEntity.bind(mindId, kind, nodeId)) {
            return null;
        }
        // Garrison capacity starts at the configured per-side loaded-unit limit per front; the
        // node id is reused as its physical anchor id.
        int capacity = WarTheaterConfig.snapshot().maxLoadedUnitsPerSidePerFront();
        data.upsertTerritoryNode(new TerritoryNodeRecord(
                nodeId,
                mindId,
                kind,
                level.dimension().location().toString(),
                position.asLong(),
                DEFAULT_WAR_NODE_RADIUS,
                true,
                nodeId,
                capacity,
                0,
                0.0D,
                null,
                now,
                now
        ));
        return nodeId;
    }

    /**
     * Finds the first node whose physical anchor id equals the entity's UUID and handles it like a
     * destroyed node; returns false when no node uses this entity as anchor.
     */
    public static boolean onAnchorDestroyed(ServerLevel level, Entity physicalAnchor, long now) {
        if (level == null || physicalAnchor == null) {
            return false;
        }
        UUID anchorId = physicalAnchor.getUUID();
        TerritoryNodeRecord matched = MultiMindWorldData.get(level.getServer().overworld())
                .getTerritoryNodes()
                .stream()
                .filter(node -> anchorId.equals(node.physicalAnchorId()))
                .findFirst()
                .orElse(null);
        return matched != null && onAnchorDestroyed(level, matched.nodeId(), now);
    }

    /**
     * Returns false for an unknown node or one recorded in another dimension than the given level,
     * so an anchor lost in one dimension cannot affect a node of the same id elsewhere.
     */
    public static boolean onAnchorDestroyed(ServerLevel level, UUID nodeId, long now) {
        if (level == null || nodeId == null || level.isClientSide()) {
            return false;
        }
        MultiMindWorldData data = MultiMindWorldData.get(level.getServer().overworld());
        TerritoryNodeRecord node = findNode(data.getTerritoryNodes(), nodeId);
        if (node == null || !level.dimension().location().toString().equals(node.dimension())) {
            return false;
        }
        // Core nodes are kept but deactivated; other nodes are removed outright.
        if (node.kind() == TerritoryNodeKind.CORE) {
            // The core keeps its record but loses its anchor, capture progress and contester, and
            // every front naming it is removed at once.
            data.upsertTerritoryNode(copyNode(node, false, null, 0.0D, null, now));
            removeFrontsForNode(data, nodeId);
        } else {
            data.removeTerritoryNode(nodeId);
        }
        // Losing any non-core node records a NODE_LOST outcome for the campaign of each trigger
        // that forTerritoryChange returns for the former owner, then notifies the strategy service
        // of that trigger.
        if (node.kind() != TerritoryNodeKind.CORE) {
            WarTheaterConfig.Tuning tuning = WarTheaterConfig.snapshot();
            for (WarStrategyEventTriggerRules.CampaignEventTrigger trigger
                    : WarStrategyEventTriggerRules.forTerritoryChange(
                    data.getAllWarCampaigns(),
                    node.ownerMindId(),
                    true
            )) {
                data.recordWarOverviewOutcome(new WarOverviewOutcome(
                        trigger.campaignId(),
                        node.ownerMindId(),
                        WarOverviewOutcome.Kind.NODE_LOST,
                        now
                ));
                WarStrategyService.notifyTrigger(
                        level.getServer(),
                        data,
                        tuning,
                        trigger.campaignId(),
                        trigger.mindId(),
                        trigger.trigger(),
                        now
                );
            }
        }
        return true;
    }

    /**
     * Deactivates this mind's core in the level's own dimension by going through the same path as
     * a destroyed core anchor.
     */
    public static boolean deactivateCore(ServerLevel level, UUID mindId, long now) {
        if (level == null || mindId == null) {
            return false;
        }
        return onAnchorDestroyed(level, coreNodeId(mindId, level.dimension().location().toString()), now);
    }

    /**
     * Rebuilds the front list when the theater is enabled; fronts that are no longer desired are
     * removed, and each desired front is written over any stored one with the same id.
     */
    public static void refreshFronts(
            MinecraftServer server,
            MultiMindWorldData data,
            WarTheaterConfig.Tuning tuning,
            long now
    ) {
        if (server == null || data == null || tuning == null || !tuning.enabled()) {
            return;
        }
        List<TerritoryNodeRecord> nodes = data.getTerritoryNodes();
        // Supply is computed from the current node set and link distance and handed to the rules
        // that choose fronts.
        Set<UUID> supplied = suppliedNodeIds(nodes, tuning.supplyLinkDistance());
        // Pair keys of mind pairs whose relation is in CONFLICT; desiredFronts uses them to decide
        // which owner pairs can face each other.
        Set<String> conflicts = new HashSet<>();
        for (MindRelationRecord relation : data.getAllRelations()) {
            if (relation.state() == MindRelationState.CONFLICT) {
                conflicts.add(MindConflictRules.pairKey(relation.firstMindId(), relation.secondMindId()));
            }
        }
        List<WarFrontRecord> desired = desiredFronts(
                nodes,
                data.getAllWarCampaigns(),
                conflicts,
                supplied,
                tuning.maxActiveFrontsPerCampaign(),
                data.getWarFronts()
        );
        Set<UUID> desiredIds = desired.stream()
                .map(WarFrontRecord::frontId)
                .collect(Collectors.toSet());
        for (WarFrontRecord existing : data.getWarFronts()) {
            if (!desiredIds.contains(existing.frontId())) {
                data.removeWarFront(existing.frontId());
            }
        }
        for (WarFrontRecord front : desired) {
            data.putWarFront(front);
        }
    }

    /**
     * Passes its arguments unchanged to WarTerritoryRules.desiredFronts; maxActiveFronts is the
     * per-campaign cap from the theater tuning.
     */
    static List<WarFrontRecord> desiredFronts(
            Collection<TerritoryNodeRecord> nodes,
            Collection<WarCampaignRecord> campaigns,
            Set<String> conflictPairKeys,
            Set<UUID> suppliedNodeIds,
            int maxActiveFronts,
            Collection<WarFrontRecord> existingFronts
    ) {
        return WarTerritoryRules.desiredFronts(
                nodes,
                campaigns,
                conflictPairKeys,
                suppliedNodeIds,
                maxActiveFronts,
                existingFronts
        );
    }

    /**
     * Advances capture on the two nodes of every non-dormant front by the ticks elapsed since the
     * previous call for this server. For example, a previous tick of 100 and now 120 give 20
     * elapsed ticks; a clock that did not move or went back gives zero, and the pass is skipped
     * after storing the new tick.
     */
    public static void tickLoadedCapture(
            MinecraftServer server,
            MultiMindWorldData data,
            WarTheaterConfig.Tuning tuning,
            long now
    ) {
        if (server == null || data == null || tuning == null || !tuning.enabled()) {
            return;
        }
        // The first call for a server only records the tick; progress starts on the next call.
        Long previousTick = LAST_CAPTURE_TICKS.put(server, now);
        long elapsedTicks = previousTick == null ? 0L : Math.max(0L, now - previousTick);
        if (elapsedTicks <= 0L) {
            return;
        }
        List<TerritoryNodeRecord> nodes = data.getTerritoryNodes();
        Map<UUID, TerritoryNodeRecord> byId = new HashMap<>();
        for (TerritoryNodeRecord node : nodes) {
            byId.put(node.nodeId(), node);
        }
        Set<UUID> supplied = suppliedNodeIds(nodes, tuning.supplyLinkDistance());
        // Node ids already advanced in this pass; a node shared by several fronts is advanced only
        // once, by the first front that reaches it with an allowed attacker.
        Set<UUID> processed = new HashSet<>();
        for (WarFrontRecord front : data.getWarFronts()) {
            if (front.status() == WarFrontStatus.DORMANT) {
                continue;
            }
            TerritoryNodeRecord first = byId.get(front.firstNodeId());
            TerritoryNodeRecord second = byId.get(front.secondNodeId());
            // The first node is attacked by the second side's mind, with supply judged at the
            // second node.
            advanceLoadedNode(
                    server,
                    data,
                    first,
                    second,
                    front.secondMindId(),
                    supplied,
                    tuning.nodeCaptureSeconds(),
                    elapsedTicks,
                    now,
                    processed
            );
            // The reverse direction: the second node is attacked by the first side's mind, with
            // supply judged at the first node.
            advanceLoadedNode(
                    server,
                    data,
                    second,
                    first,
                    front.firstMindId(),
                    supplied,
                    tuning.nodeCaptureSeconds(),
                    elapsedTicks,
                    now,
                    processed
            );
        }
    }

    /**
     * Reports foreign presence inside supplied territory as INTRUSION relation events. Only
     * active, owned, supplied nodes of non-archived owners in loaded chunks are scanned, and only
     * when both the conflict territory settings and the war theater are enabled.
     */
    public static void scanNodeIntrusions(MinecraftServer server, MindConflictTuning tuning, long now) {
        if (server == null || tuning == null || !tuning.enabled() || !tuning.territoryEnabled()) {
            return;
        }
        WarTheaterConfig.Tuning theater = WarTheaterConfig.snapshot();
        if (!theater.enabled()) {
            return;
        }
        MultiMindWorldData data = MultiMindWorldData.get(server.overworld());
        List<TerritoryNodeRecord> nodes = data.getTerritoryNodes();
        Set<UUID> supplied = suppliedNodeIds(nodes, theater.supplyLinkDistance());
        // Keyed by pair key of the owner and the foreign mind, so each key yields at most one
        // event per scan however many units or nodes are involved; the tree map fixes the order in
        // which events are applied.
        Map<String, Intrusion> byPair = new TreeMap<>();
        for (TerritoryNodeRecord node : nodes) {
            if (!node.active() || node.ownerMindId() == null || !supplied.contains(node.nodeId())
                    || data.isArchived(node.ownerMindId())) {
                continue;
            }
            ServerLevel level = findLevel(server, node.dimension());
            BlockPos anchor = BlockPos.of(node.packedPosition());
            if (level == null || !level.hasChunkAt(anchor)) {
                continue;
            }
            int radius = node.controlRadius();
            // A box of one block inflated by the radius on every side; radius 48 gives a cube 97
            // blocks wide centred on the anchor.
            AABB area = new AABB(anchor).inflate(radius);
            for (Entity foreign : level.getEntitiesOfClass(Entity.class, area, entity ->
                    entity.isAlive() && MindAffiliationManager.getAffiliatedMindId(entity) != null)) {
                UUID foreignMind = MindAffiliationManager.getAffiliatedMindId(foreign);
                if (foreignMind == null || foreignMind.equals(node.ownerMindId())) {
                    continue;
                }
                String pairKey = MindConflictRules.pairKey(node.ownerMindId(), foreignMind);
                // putIfAbsent keeps the foreign and owner minds of the first intrusion found for
                // this key.
                byPair.putIfAbsent(pairKey, new Intrusion(foreignMind, node.ownerMindId()));
            }
        }
        for (Intrusion intrusion : byPair.values()) {
            data.applyRelationEvent(
                    new MindRelationEvent(
                            MindRelationEvent.Type.INTRUSION,
                            intrusion.foreignMindId(),
                            intrusion.ownerMindId(),
                            null,
                            now
                    ),
                    tuning
            );
        }
    }

    /**
     * Settles queued node ownership transfers. A transfer whose node record no longer exists is
     * settled with no anchor data; one whose dimension or chunk is not loaded is skipped for this
     * call, and the rest are settled against what the node block currently holds.
     */
    public static void reconcilePendingNodeTransfers(MinecraftServer server, MultiMindWorldData data, long now) {
        if (server == null || data == null) {
            return;
        }
        List<WarNodeTransferRecord> pending = data.getPendingNodeTransfers();
        if (pending.isEmpty()) {
            return;
        }
        Map<UUID, TerritoryNodeRecord> byId = new HashMap<>();
        for (TerritoryNodeRecord node : data.getTerritoryNodes()) {
            byId.put(node.nodeId(), node);
        }
        for (WarNodeTransferRecord transfer : pending) {
            TerritoryNodeRecord node = byId.get(transfer.nodeId());
            if (node == null) {
                data.settleNodeTransfer(
                        transfer.nodeId(),
                        transfer.winnerMindId(),
                        null,
                        null,
                        null,
                        now
                );
                continue;
            }
            ServerLevel level = findLevel(server, node.dimension());
            BlockPos position = BlockPos.of(node.packedPosition());
            // Skipped transfers are not settled here, so they come up again on a later call.
            if (level == null || !level.hasChunkAt(position)) {
                continue;
            }
            MindWarNodeBlockEntity blockEntity = level.getBlockEntity(position) instanceof MindWarNodeBlockEntity found
                    ? found
                    : null;
            UUID anchorNodeId = blockEntity == null ? null : blockEntity.nodeId().orElse(null);
            TerritoryNodeKind anchorKind = blockEntity == null ? null : blockEntity.nodeKind().orElse(null);
            UUID anchorOwner = blockEntity == null ? null : blockEntity.mindId().orElse(null);
            WarNodeTransferRules.SettlementKind kind = data.settleNodeTransfer(
                    transfer.nodeId(),
                    transfer.winnerMindId(),
                    anchorNodeId,
                    anchorKind,
                    anchorOwner,
                    now
            );
            // The block is rebound to the winner only when settlement reports COMPLETE and the
            // block is still bound to the owner named in the node record read before settlement.
            if (blockEntity != null
                    && kind == WarNodeTransferRules.SettlementKind.COMPLETE
                    && node.ownerMindId().equals(anchorOwner)) {
                blockEntity.rebind(transfer.winnerMindId());
            }
        }
    }

    /**
     * Moves capture progress of one node under attack from attackerMindId, either transferring
     * ownership when capture completes or storing the new progress and contester. Cores, inactive
     * nodes, missing node records, and nodes contested by a different mind are left alone.
     */
    private static void advanceLoadedNode(
            MinecraftServer server,
            MultiMindWorldData data,
            TerritoryNodeRecord node,
            TerritoryNodeRecord attackerNode,
            UUID attackerMindId,
            Set<UUID> supplied,
            int captureSeconds,
            long elapsedTicks,
            long now,
            Set<UUID> processed
    ) {
        if (node == null
                || attackerNode == null
                || node.kind() == TerritoryNodeKind.CORE
                || !node.active()) {
            return;
        }
        // A node already contested by another mind is left to that contester.
        if (node.contestingMindId() != null && !node.contestingMindId().equals(attackerMindId)) {
            return;
        }
        // Checked after the contester test, so a node skipped for one attacker can still be
        // advanced in the same pass by its own contester on another front.
        if (!processed.add(node.nodeId())) {
            return;
        }
        ServerLevel level = findLevel(server, node.dimension());
        BlockPos position = BlockPos.of(node.packedPosition());
        // Capture only runs when the node's anchor is present in the world; see
        // physicalAnchorLoaded.
        if (level == null || !level.hasChunkAt(position) || !physicalAnchorLoaded(level, node, position)) {
            return;
        }
        int radius = node.controlRadius();
        int attackerStrength = 0;
        int defenderStrength = 0;
        // Strength is a headcount of living entities within the control radius affiliated with the
        // attacker or with the owner; entities of any other mind count for neither side.
        for (LivingEntity entity : level.getEntitiesOfClass(
                LivingEntity.class,
                new AABB(position).inflate(radius),
                Entity::isAlive
        )) {
            UUID affiliation = MindAffiliationManager.getAffiliatedMindId(entity);
            if (attackerMindId.equals(affiliation)) {
                attackerStrength++;
            } else if (node.ownerMindId().equals(affiliation)) {
                defenderStrength++;
            }
        }
        // Supply is judged at the node the attacker attacks from, not at the node under attack.
        boolean attackerSupplied = supplied.contains(attackerNode.nodeId());
        double next = WarCaptureRules.nextProgress(
                node.kind(),
                node.captureProgress(),
                attackerStrength,
                defenderStrength,
                attackerSupplied,
                captureSeconds,
                elapsedTicks
        );
        MindWarNodeBlockEntity blockEntity = level.getBlockEntity(position) instanceof MindWarNodeBlockEntity found
                ? found
                : null;
        // Ownership moves only when the rules report TRANSFER and the block accepts the rebind; if
        // the rebind is refused the code goes on to store the progress instead.
        if (WarCaptureRules.completion(node.kind(), next, blockEntity != null)
                == WarCaptureRules.Completion.TRANSFER
                && blockEntity.rebind(attackerMindId)) {
            // The new record resets progress and contester. The outcome and trigger calls below
            // still read the pre-transfer record, so node.ownerMindId() is the mind that lost the
            // node.
            data.upsertTerritoryNode(transferNodeOwner(node, attackerMindId, now));
            recordTerritoryOutcome(data, node.ownerMindId(), attackerMindId, now);
            WarTheaterConfig.Tuning tuning = WarTheaterConfig.snapshot();
            for (WarStrategyEventTriggerRules.CampaignEventTrigger trigger
                    : WarStrategyEventTriggerRules.forTerritoryChange(
                    data.getAllWarCampaigns(),
                    node.ownerMindId(),
                    true
            )) {
                WarStrategyService.notifyTrigger(
                        server,
                        data,
                        tuning,
                        trigger.campaignId(),
                        trigger.mindId(),
                        trigger.trigger(),
                        now
                );
            }
            return;
        }
        // Any positive progress marks the attacker as contester; progress at or below zero clears
        // the contester.
        UUID contester = next > 0.0D ? attackerMindId : null;
        // The record is rewritten only when progress or contester changed, so idle ticks cause no
        // writes and the last-update tick stays unchanged.
        if (Double.compare(next, node.captureProgress()) != 0
                || !Objects.equals(contester, node.contestingMindId())) {
            data.upsertTerritoryNode(copyNode(node, true, node.physicalAnchorId(), next, contester, now));
        }
    }

    /**
     * For each campaign whose two minds are exactly the previous and new owner, in either order,
     * records NODE_LOST for the previous owner and NODE_CAPTURED for the new one. The campaign id
     * is derived from the campaign's mind pair rather than read from the record.
     */
    private static void recordTerritoryOutcome(
            MultiMindWorldData data,
            UUID previousOwner,
            UUID newOwner,
            long now
    ) {
        if (data == null || previousOwner == null || newOwner == null) {
            return;
        }
        for (WarCampaignRecord campaign : data.getAllWarCampaigns()) {
            if (campaign == null) {
                continue;
            }
            boolean exactPair = (previousOwner.equals(campaign.firstMindId())
                    && newOwner.equals(campaign.secondMindId()))
                    || (previousOwner.equals(campaign.secondMindId())
                    && newOwner.equals(campaign.firstMindId()));
            if (!exactPair) {
                continue;
            }
            UUID campaignId = WarStrategyFactRules.campaignIdFor(
                    campaign.firstMindId(),
                    campaign.secondMindId()
            );
            data.recordWarOverviewOutcome(new WarOverviewOutcome(
                    campaignId,
                    previousOwner,
                    WarOverviewOutcome.Kind.NODE_LOST,
                    now
            ));
            data.recordWarOverviewOutcome(new WarOverviewOutcome(
                    campaignId,
                    newOwner,
                    WarOverviewOutcome.Kind.NODE_CAPTURED,
                    now
            ));
        }
    }

    /**
     * A node without an anchor id never counts as loaded.
     */
    private static boolean physicalAnchorLoaded(ServerLevel level, TerritoryNodeRecord node, BlockPos position) {
        if (node.physicalAnchorId() == null) {
            return false;
        }
        // A nest counts only while its entity is loaded in this level, alive, still affiliated
        // with the node's owner and still eligible as a nest for that owner.
        if (node.kind() == TerritoryNodeKind.NEST) {
            Entity anchor = level.getEntity(node.physicalAnchorId());
            return anchor != null
                    && anchor.isAlive()
                    && node.ownerMindId().equals(MindAffiliationManager.getAffiliatedMindId(anchor))
                    && WarNativeNestCatalog.isEligibleEntity(anchor, node.ownerMindId());
        }
        // Other kinds need the block entity at the node position to be bound to this node's id,
        // owner and kind; a block rebound elsewhere stops capture here.
        if (level.getBlockEntity(position) instanceof MindWarNodeBlockEntity blockEntity) {
            return blockEntity.nodeId().filter(node.nodeId()::equals).isPresent()
                    && blockEntity.mindId().filter(node.ownerMindId()::equals).isPresent()
                    && blockEntity.nodeKind().filter(node.kind()::equals).isPresent();
        }
        return false;
    }

    /**
     * Returns the ids of all nodes reachable by supply for every owner and dimension that has an
     * active owned node, as an unmodifiable set; empty or null input gives an empty set.
     */
    private static Set<UUID> suppliedNodeIds(Collection<TerritoryNodeRecord> nodes, int linkDistance) {
        if (nodes == null || nodes.isEmpty()) {
            return Set.of();
        }
        // Distinct owner and dimension pairs, inserted in sorted order (owner UUID text, then
        // dimension) so the supply graph is queried in the same order each call.
        LinkedHashMap<OwnerDimension, Boolean> groups = new LinkedHashMap<>();
        nodes.stream()
                .filter(node -> node != null && node.active() && node.ownerMindId() != null)
                .sorted(Comparator
                        .comparing((TerritoryNodeRecord node) -> node.ownerMindId().toString())
                        .thenComparing(TerritoryNodeRecord::dimension))
                .forEach(node -> groups.putIfAbsent(
                        new OwnerDimension(node.ownerMindId(), node.dimension()),
                        true
                ));
        HashSet<UUID> supplied = new HashSet<>();
        for (OwnerDimension group : groups.keySet()) {
            // The link predicate accepts every pair, so supply depends only on the link distance
            // and the graph's own rules.
            supplied.addAll(WarSupplyGraph.suppliedNodeIds(
                    nodes,
                    group.ownerMindId(),
                    group.dimension(),
                    linkDistance,
                    (from, to) -> true
            ));
        }
        return Set.copyOf(supplied);
    }

    /**
     * Copy of a node with new active flag, anchor, progress, contester and last-update tick;
     * identity, owner, kind, position, radius, garrison values and creation tick are kept.
     */
    private static TerritoryNodeRecord copyNode(
            TerritoryNodeRecord node,
            boolean active,
            UUID physicalAnchorId,
            double captureProgress,
            UUID contestingMindId,
            long now
    ) {
        return new TerritoryNodeRecord(
                node.nodeId(),
                node.ownerMindId(),
                node.kind(),
                node.dimension(),
                node.packedPosition(),
                node.controlRadius(),
                active,
                physicalAnchorId,
                node.garrisonCapacity(),
                node.abstractReserve(),
                captureProgress,
                contestingMindId,
                node.createdTick(),
                now
        );
    }

    /**
     * Copy of a node owned by the attacker, set active with progress reset to 0 and no contester,
     * keeping its anchor and garrison values.
     */
    private static TerritoryNodeRecord transferNodeOwner(
            TerritoryNodeRecord node,
            UUID attackerMindId,
            long now
    ) {
        return new TerritoryNodeRecord(
                node.nodeId(),
                attackerMindId,
                node.kind(),
                node.dimension(),
                node.packedPosition(),
                node.controlRadius(),
                true,
                node.physicalAnchorId(),
                node.garrisonCapacity(),
                node.abstractReserve(),
                0.0D,
                null,
                node.createdTick(),
                now
        );
    }

    /**
     * Removes every front that has this node at either end.
     */
    private static void removeFrontsForNode(MultiMindWorldData data, UUID nodeId) {
        for (WarFrontRecord front : data.getWarFronts()) {
            if (front.firstNodeId().equals(nodeId) || front.secondNodeId().equals(nodeId)) {
                data.removeWarFront(front.frontId());
            }
        }
    }

    /**
     * Returns null when the stored dimension text does not parse as a resource location or names
     * no level on this server; callers skip such nodes.
     */
    private static ServerLevel findLevel(MinecraftServer server, String dimension) {
        ResourceLocation id = ResourceLocation.tryParse(dimension);
        if (id == null) {
            return null;
        }
        return server.getLevel(ResourceKey.create(Registries.DIMENSION, id));
    }

    /**
     * Linear search returning the first record with this id, or null when nothing matches or an
     * argument is null.
     */
    private static TerritoryNodeRecord findNode(Collection<TerritoryNodeRecord> nodes, UUID nodeId) {
        if (nodes == null || nodeId == null) {
            return null;
        }
        return nodes.stream()
                .filter(node -> nodeId.equals(node.nodeId()))
                .findFirst()
                .orElse(null);
    }

    /**
     * Name-based UUID of the UTF-8 bytes, so equal strings always give equal ids.
     */
    private static UUID namedId(String value) {
        return UUID.nameUUIDFromBytes(value.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Grouping key for supply computation: one owner mind within one dimension.
     */
    private record OwnerDimension(UUID ownerMindId, String dimension) {
    }

    /**
     * An intrusion to report: the foreign mind is passed as the event's acting mind and the node
     * owner as the affected mind.
     */
    private record Intrusion(UUID foreignMindId, UUID ownerMindId) {
    }
}
