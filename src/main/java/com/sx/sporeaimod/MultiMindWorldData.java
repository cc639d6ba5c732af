/*
 * Keeps the state for several AI minds in one world-wide SavedData: relations and war campaigns
 * for each pair of minds, the war theater (nodes, fronts, detachments, raids, pending node
 * transfers), planning data, AI budget windows, and rebirth and lineage records. get obtains the
 * single instance from the level's data storage, load rebuilds it from NBT with defaults and
 * duplicate filtering, and save writes it back. Mutating methods change the in-memory collections
 * and call setDirty when something really changed, so the game writes the data at its next save.
 * Ending a campaign removes the campaign's entries from the campaign-scoped lists and also resets
 * runtime state kept outside this object, in WarDetachmentRuntime, WarStrategyService and
 * WarCoreRaidAutonomy. Several reads return sorted lists or new collections.
 */
package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Single mutable store for the multi-mind war and lifecycle state. All collections are final, so
 * their contents are replaced in place and never reassigned. Callers get records through the
 * getters and must write changes back through the put, apply or clear methods; otherwise setDirty
 * is not called and the change can be lost at save.
 */
public final class MultiMindWorldData extends SavedData {
    /**
     * Name of the storage entry that get passes to computeIfAbsent; changing it makes existing
     * worlds load a fresh empty instance.
     */
    public static final String DATA_NAME = "spore_ai_multi_mind";

    /**
     * Keyed by the pair key from relationKey, so each unordered pair of minds has at most one
     * relation record.
     */
    private final Map<String, MindRelationRecord> relations = new HashMap<>();
    /**
     * Uses the same pair key as relations, so a pair has at most one campaign; tickWarCampaigns
     * matches the two maps entry by entry through this shared key.
     */
    private final Map<String, WarCampaignRecord> warCampaigns = new HashMap<>();
    /**
     * Territory nodes keyed by their node id; removing a node also drops every front that touches
     * it.
     */
    private final Map<UUID, TerritoryNodeRecord> territoryNodes = new HashMap<>();
    /**
     * Fronts keyed by front id; adding, changing or removing one can invalidate the cached raid
     * targets of its two minds.
     */
    private final Map<UUID, WarFrontRecord> warFronts = new HashMap<>();
    /**
     * Minds in this set are refused dynamic relation events, skipped when relations tick, and
     * treated as unable to keep or join a war.
     */
    private final Set<UUID> archivedMinds = new HashSet<>();
    private final Set<UUID> disconnectedPlayers = new HashSet<>();
    /**
     * Rebirth tickets keyed by ticket id; a ticket's origin mind can be null after
     * anonymizeWorldRebirthOrigin.
     */
    private final Map<UUID, WorldRebirthTicket> rebirthTickets = new HashMap<>();
    /**
     * Lineage records keyed by lineageKey, so each dimension and block position holds at most one
     * record; a later record for the same place replaces the earlier one.
     */
    private final Map<String, LineageRecord> lineage = new HashMap<>();
    private final List<WarStrategyPlan> warStrategyPlans = new ArrayList<>();
    /**
     * Detachments; putWarDetachment caps the list with 256 and load passes the same 256, so the
     * two limits agree.
     */
    private final List<WarDetachmentRecord> warDetachments = new ArrayList<>();
    /**
     * Observations; recordWarObservation applies a per-subject cap of 12, the same number load
     * passes.
     */
    private final List<WarObservationRecord> warObservations = new ArrayList<>();
    private final List<WarPlayerOrderRules.Order> warPlayerOrders = new ArrayList<>();
    /**
     * Active core raids; load keeps at most one per source mind and one per task id, reading no
     * more than 256 entries.
     */
    private final List<WarCoreRaidRecord> warCoreRaids = new ArrayList<>();
    /**
     * Node transfers decided at a war's end but not yet settled; upsertPendingNodeTransfer keeps
     * at most one per node.
     */
    private final List<WarNodeTransferRecord> pendingNodeTransfers = new ArrayList<>();
    private final List<WarOverviewOutcome> warOverviewOutcomes = new ArrayList<>();
    private final List<WarSurrenderOffer> warSurrenderOffers = new ArrayList<>();
    private final List<WarTruceIntent> warTruceIntents = new ArrayList<>();
    /**
     * AI request budget window per mind, read and written through WarAiBudgetRules.
     */
    private final Map<UUID, WarAiBudgetRules.Window> warAiBudgets = new HashMap<>();
    private boolean worldRebirthEnabled = true;
    /**
     * Stored as the enum name rather than the enum, so an unknown saved name survives load and
     * save; getWorldRebirthMode falls back to REPLACE_PERMADEAD when reading it.
     */
    private String worldRebirthMode = MindLifecycleRules.WorldRebirthMode.REPLACE_PERMADEAD.name();
    /**
     * Default delay in minutes; setWorldRebirthMinutes clamps new values, but load takes the saved
     * number unchanged.
     */
    private double worldRebirthMinutes = 20.0D;
    private boolean worldHasSeenMind = false;

    /**
     * computeIfAbsent returns the instance already held by this level's data storage, reads it
     * through load when the save has one, or else builds an empty one with the constructor. All
     * later calls on the same level therefore share one object.
     */
    public static MultiMindWorldData get(ServerLevel overworld) {
        return overworld.getDataStorage().computeIfAbsent(
            new SavedData.Factory<>(MultiMindWorldData::new, MultiMindWorldData::load), DATA_NAME);
    }

    /**
     * Builds a fresh instance and fills each collection from its own list tag. A missing list
     * leaves that collection empty, and unreadable entries are skipped. Relations are read before
     * the legacy "Conflicts" list so that modern records win for the same pair.
     */
    public static MultiMindWorldData load(CompoundTag tag, HolderLookup.Provider provider) {
        MultiMindWorldData data = new MultiMindWorldData();
        // An absent key reads as enabled, matching the field's default; only an explicit false in
        // the save turns rebirth off.
        data.worldRebirthEnabled = !tag.contains("WorldRebirthEnabled") || tag.getBoolean("WorldRebirthEnabled");
        // A blank or missing mode keeps the field default; a non-blank unknown name is still
        // stored and resolved only by getWorldRebirthMode.
        String savedMode = tag.getString("WorldRebirthMode");
        if (!savedMode.isBlank()) {
            data.worldRebirthMode = savedMode;
        }
        if (tag.contains("WorldRebirthMinutes"))
            data.worldRebirthMinutes = tag.getDouble("WorldRebirthMinutes");
        // getBoolean yields false for a missing key, so older saves start with no mind seen.
        data.worldHasSeenMind = tag.getBoolean("WorldHasSeenMind");
        // Budget windows are read from the root tag by the helper rather than from a list tag read
        // here.
        data.warAiBudgets.putAll(WarAiBudgetRules.readAll(tag));
        if (tag.contains("MindRelations", Tag.TAG_LIST)) {
            ListTag list = tag.getList("MindRelations", Tag.TAG_COMPOUND);
            for (int i = 0; i < list.size(); i++) {
                // A null snapshot means the entry had no usable pair of distinct mind ids and is
                // skipped.
                MindRelationPersistenceRules.Snapshot snapshot = readRelationSnapshot(list.getCompound(i));
                if (snapshot == null)
                    continue;
                MindRelationRecord relation = MindRelationPersistenceRules.restore(snapshot);
                // The key is rebuilt from the restored ids instead of trusting the saved "Pair"
                // string, and putIfAbsent keeps the first record when two entries map to the same
                // pair.
                String key = MindConflictRules.pairKey(relation.firstMindId(), relation.secondMindId());
                if (!key.isBlank())
                    data.relations.putIfAbsent(key, relation);
            }
        }
        if (tag.contains("WarCampaigns", Tag.TAG_LIST)) {
            ListTag list = tag.getList("WarCampaigns", Tag.TAG_COMPOUND);
            for (int i = 0; i < list.size(); i++) {
                WarCampaignPersistenceRules.Snapshot snapshot = readWarCampaignSnapshot(list.getCompound(i));
                if (snapshot == null)
                    continue;
                WarCampaignRecord campaign = WarCampaignPersistenceRules.restore(snapshot);
                String key = MindConflictRules.pairKey(campaign.firstMindId(), campaign.secondMindId());
                // A blank key means the pair could not be keyed; such a campaign is dropped rather
                // than stored under an empty string.
                if (!key.isBlank())
                    data.warCampaigns.putIfAbsent(key, campaign);
            }
        }
        if (tag.contains("WarTerritoryNodes", Tag.TAG_LIST)) {
            ListTag list = tag.getList("WarTerritoryNodes", Tag.TAG_COMPOUND);
            for (int i = 0; i < list.size(); i++) {
                // Entries the helper cannot parse yield an empty Optional and are skipped; a
                // repeated node id keeps the later entry.
                WarTheaterPersistenceRules.nodeFromTag(list.getCompound(i))
                    .ifPresent(node -> data.territoryNodes.put(node.nodeId(), node));
            }
        }
        if (tag.contains("WarFronts", Tag.TAG_LIST)) {
            ListTag list = tag.getList("WarFronts", Tag.TAG_COMPOUND);
            for (int i = 0; i < list.size(); i++) {
                WarTheaterPersistenceRules.frontFromTag(list.getCompound(i))
                    .ifPresent(front -> data.warFronts.put(front.frontId(), front));
            }
        }
        if (tag.contains("WarStrategyPlans", Tag.TAG_LIST)) {
            ListTag list = tag.getList("WarStrategyPlans", Tag.TAG_COMPOUND);
            // The ListTag is first copied into a plain list of compounds, because the persistence
            // helpers take List<CompoundTag>.
            List<CompoundTag> plans = new ArrayList<>();
            for (int i = 0; i < list.size(); i++)
                plans.add(list.getCompound(i));
            data.warStrategyPlans.addAll(WarStrategyPersistenceRules.plansFromTags(plans));
        }
        if (tag.contains("WarDetachments", Tag.TAG_LIST)) {
            ListTag list = tag.getList("WarDetachments", Tag.TAG_COMPOUND);
            List<CompoundTag> detachments = new ArrayList<>();
            for (int i = 0; i < list.size(); i++)
                detachments.add(list.getCompound(i));
            // 256 is the detachment cap that putWarDetachment also applies at runtime.
            data.warDetachments.addAll(WarStrategyPersistenceRules.detachmentsFromTags(detachments, 256));
        }
        if (tag.contains("WarObservations", Tag.TAG_LIST)) {
            ListTag list = tag.getList("WarObservations", Tag.TAG_COMPOUND);
            List<CompoundTag> observations = new ArrayList<>();
            for (int i = 0; i < list.size(); i++)
                observations.add(list.getCompound(i));
            data.warObservations
                .addAll(WarStrategyPersistenceRules.observationsFromTags(observations, 12));
        }
        if (tag.contains("WarPlayerOrders", Tag.TAG_LIST)) {
            ListTag list = tag.getList("WarPlayerOrders", Tag.TAG_COMPOUND);
            List<CompoundTag> orders = new ArrayList<>();
            for (int i = 0; i < list.size(); i++)
                orders.add(list.getCompound(i));
            data.warPlayerOrders.addAll(WarStrategyPersistenceRules.ordersFromTags(orders));
        }
        if (tag.contains("WarCoreRaids", Tag.TAG_LIST)) {
            ListTag list = tag.getList("WarCoreRaids", Tag.TAG_COMPOUND);
            // Sets for de-duplication while reading raids: a raid is kept only if its source mind
            // and its task id are both new.
            java.util.Set<UUID> seenSources = new java.util.HashSet<>();
            java.util.Set<UUID> seenTasks = new java.util.HashSet<>();
            // Reads no more than the first 256 entries of the list, however long it is.
            for (int i = 0; i < Math.min(list.size(), 256); i++) {
                WarCoreRaidPersistenceRules.fromTag(list.getCompound(i)).ifPresent(record -> {
                    // Because of the short-circuit, a raid whose source is already taken is
                    // dropped without its task id being noted. For example, raids (source A, task
                    // 1) and (source A, task 2) keep only the first, and task 2 stays free for a
                    // later raid from another source.
                    if (seenSources.add(record.sourceMindId()) && seenTasks.add(record.taskId()))
                        data.warCoreRaids.add(record);
                });
            }
        }
        if (tag.contains("PendingNodeTransfers", Tag.TAG_LIST)) {
            ListTag list = tag.getList("PendingNodeTransfers", Tag.TAG_COMPOUND);
            for (int i = 0; i < list.size(); i++)
                WarTheaterPersistenceRules.transferFromTag(list.getCompound(i))
                    .ifPresent(data.pendingNodeTransfers::add);
            // The cap is applied once after all transfers are read, using the same helper as
            // upsertPendingNodeTransfer.
            WarTheaterPersistenceRules.enforcePendingTransferCap(data.pendingNodeTransfers);
        }
        if (tag.contains("WarOverviewOutcomes", Tag.TAG_LIST)) {
            ListTag list = tag.getList("WarOverviewOutcomes", Tag.TAG_COMPOUND);
            for (int i = 0; i < list.size(); i++) {
                // Outcomes are replayed through the same history record helper used at runtime, so
                // its rules apply to the loaded list as well.
                WarOverviewOutcomePersistenceRules.outcomeFromTag(list.getCompound(i))
                    .ifPresent(outcome -> WarOverviewOutcomeHistoryRules.record(
                        data.warOverviewOutcomes, outcome));
            }
        }
        if (tag.contains("WarSurrenderOffers", Tag.TAG_LIST)) {
            ListTag list = tag.getList("WarSurrenderOffers", Tag.TAG_COMPOUND);
            for (int i = 0; i < list.size(); i++) {
                // Offers go through the restore helper rather than being added directly, so its
                // rules decide which of them enter the list.
                WarSurrenderOfferPersistenceRules.offerFromTag(list.getCompound(i))
                    .ifPresent(offer -> WarSurrenderOfferRules.restore(data.warSurrenderOffers, offer));
            }
        }
        if (tag.contains("WarTruceIntents", Tag.TAG_LIST)) {
            ListTag list = tag.getList("WarTruceIntents", Tag.TAG_COMPOUND);
            for (int i = 0; i < list.size(); i++) {
                WarTruceIntentPersistenceRules.intentFromTag(list.getCompound(i))
                    .ifPresent(intent -> WarTruceIntentRules.restore(data.warTruceIntents, intent));
            }
        }
        // Legacy format that stored only a pair and a last-hostile tick; it is turned into a
        // conflict relation only for pairs that the modern list did not already provide.
        if (tag.contains("Conflicts", Tag.TAG_LIST)) {
            ListTag list = tag.getList("Conflicts", Tag.TAG_COMPOUND);
            for (int i = 0; i < list.size(); i++) {
                CompoundTag itemTag = list.getCompound(i);
                UUID[] pair = parsePair(itemTag.getString("Pair"));
                if (pair == null)
                    continue;
                String key = MindConflictRules.pairKey(pair[0], pair[1]);
                // Skips pairs already loaded from MindRelations, so the legacy entry never
                // overwrites a full relation record.
                if (key.isBlank() || data.relations.containsKey(key))
                    continue;
                data.relations.put(key,
                    MindRelationPersistenceRules.legacyConflict(pair[0], pair[1],
                        itemTag.getLong("LastHostile")));
            }
        }
        if (tag.contains("ArchivedMinds", Tag.TAG_LIST)) {
            ListTag list = tag.getList("ArchivedMinds", Tag.TAG_COMPOUND);
            for (int i = 0; i < list.size(); i++) {
                CompoundTag itemTag = list.getCompound(i);
                if (itemTag.hasUUID("Mind"))
                    data.archivedMinds.add(itemTag.getUUID("Mind"));
            }
        }
        if (tag.contains("DisconnectedPlayers", Tag.TAG_LIST)) {
            ListTag list = tag.getList("DisconnectedPlayers", Tag.TAG_COMPOUND);
            for (int i = 0; i < list.size(); i++) {
                CompoundTag itemTag = list.getCompound(i);
                if (itemTag.hasUUID("Player"))
                    data.disconnectedPlayers.add(itemTag.getUUID("Player"));
            }
        }
        if (tag.contains("WorldRebirthTickets", Tag.TAG_LIST)) {
            ListTag list = tag.getList("WorldRebirthTickets", Tag.TAG_COMPOUND);
            for (int i = 0; i < list.size(); i++) {
                CompoundTag itemTag = list.getCompound(i);
                // A ticket saved without an id gets a random one. save then writes it, so it stays
                // stable after the next save.
                UUID ticketId = itemTag.hasUUID("TicketId") ? itemTag.getUUID("TicketId")
                    : UUID.randomUUID();
                // Prefers "OriginMind" and falls back to the "SourceMind" key; if neither is
                // present the ticket is loaded without an origin mind, as anonymized tickets are
                // saved.
                UUID originMind = itemTag.hasUUID("OriginMind")
                    ? itemTag.getUUID("OriginMind")
                    : itemTag.hasUUID("SourceMind") ? itemTag.getUUID("SourceMind") : null;
                String dimension = itemTag.getString("OriginDimension");
                // A missing dimension falls back to the overworld id, the same fallback
                // scheduleWorldRebirth uses.
                if (dimension.isBlank())
                    dimension = "minecraft:overworld";
                // Missing coordinates read as 0, so such a ticket points at 0,0,0.
                BlockPos origin = new BlockPos(itemTag.getInt("OriginX"), itemTag.getInt("OriginY"),
                    itemTag.getInt("OriginZ"));
                data.rebirthTickets.put(ticketId, new WorldRebirthTicket(ticketId, originMind,
                    itemTag.getLong("SpawnAt"), dimension, origin));
            }
        }
        if (tag.contains("Lineage", Tag.TAG_LIST)) {
            ListTag list = tag.getList("Lineage", Tag.TAG_COMPOUND);
            for (int i = 0; i < list.size(); i++) {
                CompoundTag itemTag = list.getCompound(i);
                // A lineage entry without a mind id is dropped; the other fields are taken as
                // stored, including a blank dimension.
                if (!itemTag.hasUUID("Mind"))
                    continue;
                LineageRecord record = new LineageRecord(itemTag.getString("Dimension"),
                    new BlockPos(itemTag.getInt("X"), itemTag.getInt("Y"), itemTag.getInt("Z")),
                    itemTag.getUUID("Mind"), itemTag.getInt("Generation"),
                    itemTag.getBoolean("Active"));
                // Keyed from the record's own dimension and position, so a repeated location keeps
                // the last entry read.
                data.lineage.put(lineageKey(record.dimension(), record.pos()), record);
            }
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        tag.putBoolean("WorldRebirthEnabled", worldRebirthEnabled);
        tag.putString("WorldRebirthMode", worldRebirthMode);
        tag.putDouble("WorldRebirthMinutes", worldRebirthMinutes);
        tag.putBoolean("WorldHasSeenMind", worldHasSeenMind);
        // Budget windows are written into the root tag by the helper, matching readAll in load.
        WarAiBudgetRules.writeAll(tag, warAiBudgets.values());
        ListTag relationsTag = new ListTag();
        // Sorting the entries by pair key gives a stable order for relations in the saved file.
        relations.entrySet().stream().sorted(Map.Entry.comparingByKey()).forEach(entry -> relationsTag
            .add(writeRelationSnapshot(MindRelationPersistenceRules.snapshot(entry.getValue()))));
        tag.put("MindRelations", relationsTag);
        ListTag warCampaignsTag = new ListTag();
        for (WarCampaignPersistenceRules.Snapshot snapshot : WarCampaignPersistenceRules
            .sortForSave(warCampaigns.values())) {
            warCampaignsTag.add(writeWarCampaignSnapshot(snapshot));
        }
        tag.put("WarCampaigns", warCampaignsTag);
        ListTag territoryNodesTag = new ListTag();
        for (TerritoryNodeRecord node : WarTheaterPersistenceRules
            .sortNodesForSave(territoryNodes.values()))
            territoryNodesTag.add(WarTheaterPersistenceRules.nodeToTag(node));
        tag.put("WarTerritoryNodes", territoryNodesTag);
        ListTag warFrontsTag = new ListTag();
        for (WarFrontRecord front : WarTheaterPersistenceRules
            .sortFrontsForSave(warFronts.values()))
            warFrontsTag.add(WarTheaterPersistenceRules.frontToTag(front));
        tag.put("WarFronts", warFrontsTag);
        ListTag warStrategyPlansTag = new ListTag();
        for (WarStrategyPlan plan : WarStrategyPersistenceRules.sortPlansForSave(warStrategyPlans))
            warStrategyPlansTag.add(WarStrategyPersistenceRules.planToTag(plan));
        tag.put("WarStrategyPlans", warStrategyPlansTag);
        ListTag warDetachmentsTag = new ListTag();
        for (WarDetachmentRecord detachment : WarStrategyPersistenceRules
            .sortDetachmentsForSave(warDetachments))
            warDetachmentsTag.add(WarStrategyPersistenceRules.detachmentToTag(detachment));
        tag.put("WarDetachments", warDetachmentsTag);
        ListTag warObservationsTag = new ListTag();
        for (WarObservationRecord observation : WarStrategyPersistenceRules
            .sortObservationsForSave(warObservations))
            warObservationsTag.add(WarStrategyPersistenceRules.observationToTag(observation));
        tag.put("WarObservations", warObservationsTag);
        ListTag warOrdersTag = new ListTag();
        for (WarPlayerOrderRules.Order order : WarStrategyPersistenceRules
            .sortOrdersForSave(warPlayerOrders))
            warOrdersTag.add(WarStrategyPersistenceRules.orderToTag(order));
        tag.put("WarPlayerOrders", warOrdersTag);
        ListTag warCoreRaidsTag = new ListTag();
        // Goes through getWarCoreRaids, so raids are saved in task-id order.
        for (WarCoreRaidRecord raid : getWarCoreRaids())
            warCoreRaidsTag.add(WarCoreRaidPersistenceRules.toTag(raid));
        tag.put("WarCoreRaids", warCoreRaidsTag);
        ListTag pendingTransfersTag = new ListTag();
        for (WarNodeTransferRecord transfer : WarTheaterPersistenceRules
            .sortPendingTransfersForSave(pendingNodeTransfers))
            pendingTransfersTag.add(WarTheaterPersistenceRules.transferToTag(transfer));
        tag.put("PendingNodeTransfers", pendingTransfersTag);
        ListTag warOverviewOutcomesTag = new ListTag();
        // Outcomes, offers and intents are written in list order; load rebuilds each list through
        // its record or restore helper.
        for (WarOverviewOutcome outcome : warOverviewOutcomes) {
            warOverviewOutcomesTag
                .add(WarOverviewOutcomePersistenceRules.outcomeToTag(outcome));
        }
        tag.put("WarOverviewOutcomes", warOverviewOutcomesTag);
        ListTag warSurrenderOffersTag = new ListTag();
        for (WarSurrenderOffer offer : warSurrenderOffers) {
            warSurrenderOffersTag.add(WarSurrenderOfferPersistenceRules.offerToTag(offer));
        }
        tag.put("WarSurrenderOffers", warSurrenderOffersTag);
        ListTag warTruceIntentsTag = new ListTag();
        for (WarTruceIntent intent : warTruceIntents) {
            warTruceIntentsTag.add(WarTruceIntentPersistenceRules.intentToTag(intent));
        }
        tag.put("WarTruceIntents", warTruceIntentsTag);
        ListTag archivedTag = new ListTag();
        // One compound per id under "Mind", the same key load checks with hasUUID.
        for (UUID mindId : archivedMinds) {
            CompoundTag itemTag = new CompoundTag();
            itemTag.putUUID("Mind", mindId);
            archivedTag.add(itemTag);
        }
        tag.put("ArchivedMinds", archivedTag);
        ListTag disconnectedTag = new ListTag();
        for (UUID playerId : disconnectedPlayers) {
            CompoundTag itemTag = new CompoundTag();
            itemTag.putUUID("Player", playerId);
            disconnectedTag.add(itemTag);
        }
        tag.put("DisconnectedPlayers", disconnectedTag);
        ListTag ticketsTag = new ListTag();
        rebirthTickets.values().forEach(ticket -> {
            CompoundTag itemTag = new CompoundTag();
            itemTag.putUUID("TicketId", ticket.ticketId());
            // An anonymized ticket is saved without "OriginMind", and load then restores it with a
            // null origin mind.
            if (ticket.originMindId() != null)
                itemTag.putUUID("OriginMind", ticket.originMindId());
            itemTag.putLong("SpawnAt", ticket.spawnAt());
            itemTag.putString("OriginDimension", ticket.originDimension());
            itemTag.putInt("OriginX", ticket.origin().getX());
            itemTag.putInt("OriginY", ticket.origin().getY());
            itemTag.putInt("OriginZ", ticket.origin().getZ());
            ticketsTag.add(itemTag);
        });
        tag.put("WorldRebirthTickets", ticketsTag);
        ListTag lineageTag = new ListTag();
        for (LineageRecord record : lineage.values()) {
            CompoundTag itemTag = new CompoundTag();
            itemTag.putString("Dimension", record.dimension());
            itemTag.putInt("X", record.pos().getX());
            itemTag.putInt("Y", record.pos().getY());
            itemTag.putInt("Z", record.pos().getZ());
            itemTag.putUUID("Mind", record.mindId());
            itemTag.putInt("Generation", record.generation());
            itemTag.putBoolean("Active", record.active());
            lineageTag.add(itemTag);
        }
        tag.put("Lineage", lineageTag);
        return tag;
    }

    /**
     * Records, once and permanently, that a mind has existed in this world.
     */
    public void markWorldHasSeenMind() {
        // Returns early once the flag is set, so repeated calls do not mark the data dirty again.
        if (worldHasSeenMind)
            return;
        worldHasSeenMind = true;
        setDirty();
    }

    public boolean worldHasSeenMind() {
        return worldHasSeenMind;
    }

    /**
     * Returns null for a null id or for a mind paired with itself, since relationKey gives a blank
     * key then. A new relation is created and stored only when the pair has none, and only
     * creation marks the data dirty.
     */
    public MindRelationRecord getOrCreateRelation(UUID firstMindId, UUID secondMindId) {
        String key = relationKey(firstMindId, secondMindId);
        if (key.isBlank())
            return null;
        MindRelationRecord existing = relations.get(key);
        if (existing != null)
            return existing;
        MindRelationRecord created = MindRelationRecord.create(firstMindId, secondMindId);
        relations.put(key, created);
        setDirty();
        return created;
    }

    /**
     * Read-only counterpart of getOrCreateRelation: returns null for an invalid pair or an unknown
     * relation and never creates one.
     */
    public MindRelationRecord getRelation(UUID firstMindId, UUID secondMindId) {
        String key = relationKey(firstMindId, secondMindId);
        return key.isBlank() ? null : relations.get(key);
    }

    /**
     * Sorted by pair key, the same order save uses.
     */
    public List<MindRelationRecord> getAllRelations() {
        return relations.entrySet().stream().sorted(Map.Entry.comparingByKey())
            .map(Map.Entry::getValue).toList();
    }

    /**
     * Filters on either side of the pair, so the mind may appear as first or second; a null mind
     * gives an empty list.
     */
    public List<MindRelationRecord> getRelationsFor(UUID mindId) {
        if (mindId == null)
            return List.of();
        return relations.entrySet().stream()
            .filter(entry -> entry.getValue().firstMindId().equals(mindId)
                || entry.getValue().secondMindId().equals(mindId))
            .sorted(Map.Entry.comparingByKey()).map(Map.Entry::getValue).toList();
    }

    public WarCampaignRecord getWarCampaign(UUID firstMindId, UUID secondMindId) {
        String key = relationKey(firstMindId, secondMindId);
        return key.isBlank() ? null : warCampaigns.get(key);
    }

    /**
     * Returns the existing campaign unchanged when the pair already has one, even if
     * declaringMindId or now differ. If WarCampaignRecord.create rejects the arguments with
     * IllegalArgumentException, nothing is stored and null is returned.
     */
    public WarCampaignRecord getOrCreateWarCampaign(UUID firstMindId, UUID secondMindId,
        UUID declaringMindId, long now) {
        String key = relationKey(firstMindId, secondMindId);
        if (key.isBlank())
            return null;
        WarCampaignRecord existing = warCampaigns.get(key);
        if (existing != null)
            return existing;
        try {
            WarCampaignRecord created =
                WarCampaignRecord.create(firstMindId, secondMindId, declaringMindId, now);
            warCampaigns.put(key, created);
            setDirty();
            return created;
        } catch (IllegalArgumentException invalidPair) {
            return null;
        }
    }

    /**
     * Ordered by the pair key of each campaign's persistence snapshot.
     */
    public List<WarCampaignRecord> getAllWarCampaigns() {
        return warCampaigns.values().stream().sorted(Comparator.comparing(
            campaign -> WarCampaignPersistenceRules.snapshot(campaign).pairKey())).toList();
    }

    /**
     * Campaign ids are not stored; each campaign's id is derived from its pair through
     * campaignIdFor, and the first campaign whose derived id matches is returned. This is a linear
     * scan over all campaigns.
     */
    public WarCampaignRecord getWarCampaignById(UUID campaignId) {
        if (campaignId == null)
            return null;
        for (WarCampaignRecord campaign : warCampaigns.values()) {
            if (campaign != null && campaignId.equals(WarStrategyFactRules
                .campaignIdFor(campaign.firstMindId(), campaign.secondMindId())))
                return campaign;
        }
        return null;
    }

    /**
     * Removes the pair's campaign and everything scoped to its derived campaign id: player orders,
     * core raids, plans, detachments, overview outcomes, surrender offers and truce intents. The
     * runtime clears at the end run for any valid pair, even when nothing was stored.
     */
    public void clearWarCampaign(UUID firstMindId, UUID secondMindId) {
        String key = relationKey(firstMindId, secondMindId);
        boolean changed = false;
        if (!key.isBlank() && warCampaigns.remove(key) != null)
            changed = true;
        if (!key.isBlank()) {
            // The id is derived from the pair rather than read from the removed record, so the
            // dependent lists are purged even when no campaign record existed.
            UUID campaignId = WarStrategyFactRules.campaignIdFor(firstMindId, secondMindId);
            if (WarPlayerOrderStoreRules.removeCampaign(warPlayerOrders, campaignId) > 0)
                changed = true;
            if (WarCoreRaidStoreRules.cancelCampaign(warCoreRaids, campaignId) > 0)
                changed = true;
            if (WarStrategyPlanStoreRules.removeCampaign(warStrategyPlans, campaignId) > 0)
                changed = true;
            // Detachment ids are collected before the detachments are removed, because afterwards
            // they can no longer be found to clear their pending arrivals.
            List<UUID> departing =
                WarStrategyPersistenceRules.detachmentIdsForCampaign(warDetachments, campaignId);
            if (WarStrategyPersistenceRules.removeDetachmentsForCampaign(warDetachments,
                campaignId) > 0)
                changed = true;
            if (WarOverviewOutcomeHistoryRules.removeCampaign(warOverviewOutcomes, campaignId)
                > 0)
                changed = true;
            if (WarSurrenderOfferRules.removeCampaign(warSurrenderOffers, campaignId) > 0)
                changed = true;
            if (WarTruceIntentRules.removeCampaign(warTruceIntents, campaignId) > 0)
                changed = true;
            // Runtime state outside this object is not saved, so it is cleared without touching
            // the changed flag.
            WarDetachmentRuntime.removePendingArrivals(departing);
            WarStrategyService.clearForCampaign(campaignId);
        }
        if (changed)
            setDirty();
    }

    /**
     * Ends every campaign in which the mind takes part on either side, plus the dependent campaign
     * data and any observation where the mind is observer or subject. Fronts and territory nodes
     * are not touched here; removeWarTheaterStateFor handles those.
     */
    public void clearWarCampaignsFor(UUID mindId) {
        if (mindId == null)
            return;
        // Raids touching the mind are cancelled first; that call marks the data dirty itself.
        cancelWarCoreRaidsFor(mindId);
        boolean changed = false;
        List<WarCampaignRecord> removed = new ArrayList<>();
        Set<UUID> removedCampaignIds = new HashSet<>();
        // Matching campaigns are only collected in this loop and removed in the next, so the map
        // is not changed while it is being iterated.
        for (Map.Entry<String, WarCampaignRecord> entry : warCampaigns.entrySet()) {
            WarCampaignRecord campaign = entry.getValue();
            if (campaign == null || !mindId.equals(campaign.firstMindId())
                && !mindId.equals(campaign.secondMindId()))
                continue;
            removed.add(campaign);
            removedCampaignIds.add(WarStrategyFactRules.campaignIdFor(campaign.firstMindId(),
                campaign.secondMindId()));
        }
        for (WarCampaignRecord campaign : removed) {
            String key = relationKey(campaign.firstMindId(), campaign.secondMindId());
            if (!key.isBlank() && warCampaigns.remove(key) != null)
                changed = true;
        }
        // Asked for after the campaign records are removed but before the detachments are removed,
        // since the helper works from the detachment list and the removed campaigns.
        List<UUID> removedDetachmentIds = WarStrategyPersistenceRules
            .detachmentIdsForMindCampaigns(warDetachments, removed, mindId);
        for (UUID campaignId : removedCampaignIds) {
            if (WarStrategyPlanStoreRules.removeCampaign(warStrategyPlans, campaignId) > 0)
                changed = true;
            if (WarPlayerOrderStoreRules.removeCampaign(warPlayerOrders, campaignId) > 0)
                changed = true;
            if (WarStrategyPersistenceRules.removeDetachmentsForCampaign(warDetachments,
                campaignId) > 0)
                changed = true;
            if (WarOverviewOutcomeHistoryRules.removeCampaign(warOverviewOutcomes, campaignId)
                > 0)
                changed = true;
            if (WarSurrenderOfferRules.removeCampaign(warSurrenderOffers, campaignId) > 0)
                changed = true;
            if (WarTruceIntentRules.removeCampaign(warTruceIntents, campaignId) > 0)
                changed = true;
            WarStrategyService.clearForCampaign(campaignId);
        }
        WarDetachmentRuntime.removePendingArrivals(removedDetachmentIds);
        // Per-mind runtime strategy state is reset once, after the per-campaign clears.
        WarStrategyService.clearForMind(mindId);
        if (WarObservationRules.removeObserver(warObservations, mindId) > 0)
            changed = true;
        if (WarObservationRules.removeSubject(warObservations, mindId) > 0)
            changed = true;
        if (changed)
            setDirty();
    }

    /**
     * Ends every war at once. Core raids are cancelled and detachment arrivals, strategy and
     * deployment runtime are reset. The lifecycle helper clears campaigns, fronts, plans, orders
     * and detachments, and surrender offers, overview outcomes and truce intents are emptied here.
     * Observations, territory nodes, pending transfers, AI budgets and relations are not passed to
     * any of these calls.
     */
    public void clearAllWarCampaigns() {
        // Raid cancellation marks dirty on its own, separately from the changed flag used below.
        if (WarCoreRaidStoreRules.cancelAll(warCoreRaids) > 0)
            setDirty();
        boolean changed = WarAllCampaignLifecycleRules.clear(warCampaigns, warFronts,
            warStrategyPlans, warPlayerOrders, warDetachments);
        WarDetachmentRuntime.clearPendingArrivals();
        WarStrategyService.clearAll();
        WarDeploymentScheduler.clearAll();
        if (!warSurrenderOffers.isEmpty()) {
            warSurrenderOffers.clear();
            changed = true;
        }
        if (!warOverviewOutcomes.isEmpty()) {
            warOverviewOutcomes.clear();
            changed = true;
        }
        if (!warTruceIntents.isEmpty()) {
            warTruceIntents.clear();
            changed = true;
        }
        if (changed)
            setDirty();
    }

    /**
     * First insertion also marks dirty, because equals against a null previous is false.
     */
    public void upsertTerritoryNode(TerritoryNodeRecord node) {
        if (node == null)
            return;
        TerritoryNodeRecord previous = territoryNodes.put(node.nodeId(), node);
        if (!node.equals(previous)) {
            setDirty();
        }
    }

    /**
     * Any front whose first or second node is the removed node is dropped too, so no front refers
     * to a missing node.
     */
    public void removeTerritoryNode(UUID nodeId) {
        if (nodeId == null || territoryNodes.remove(nodeId) == null)
            return;
        warFronts.entrySet()
            .removeIf(entry -> entry.getValue().firstNodeId().equals(nodeId)
                || entry.getValue().secondNodeId().equals(nodeId));
        setDirty();
    }

    public List<TerritoryNodeRecord> getTerritoryNodes() {
        return WarTheaterPersistenceRules.sortNodesForSave(territoryNodes.values());
    }

    /**
     * Replaces the front with the same id. The raid targets of both minds are invalidated when the
     * front is new, its minds changed, or any committed strength or reserve differs. The data is
     * marked dirty on any difference at all.
     */
    public void putWarFront(WarFrontRecord front) {
        if (front == null)
            return;
        WarFrontRecord previous = warFronts.put(front.frontId(), front);
        if (previous == null
            || !front.firstMindId().equals(previous.firstMindId())
            || !front.secondMindId().equals(previous.secondMindId())
            || front.firstCommittedStrength() != previous.firstCommittedStrength()
            || front.firstReserve() != previous.firstReserve()
            || front.secondCommittedStrength() != previous.secondCommittedStrength()
            || front.secondReserve() != previous.secondReserve()) {
            // Both the old and the new front are invalidated, so that a front moved to a different
            // pair refreshes the minds that left it as well as the minds that joined it.
            invalidateRaidStrength(previous);
            invalidateRaidStrength(front);
        }
        if (!front.equals(previous))
            setDirty();
    }

    public void removeWarFront(UUID frontId) {
        // A null id is treated as nothing to remove.
        WarFrontRecord removed = frontId == null ? null : warFronts.remove(frontId);
        if (removed != null) {
            invalidateRaidStrength(removed);
            setDirty();
        }
    }

    /**
     * Drops the raid-target cache entries of both minds on the front so their raid strength is
     * worked out again; a null front is ignored.
     */
    private static void invalidateRaidStrength(WarFrontRecord front) {
        if (front == null)
            return;
        WarCoreRaidAutonomy.invalidateTarget(front.firstMindId());
        WarCoreRaidAutonomy.invalidateTarget(front.secondMindId());
    }

    public List<WarFrontRecord> getWarFronts() {
        return WarTheaterPersistenceRules.sortFrontsForSave(warFronts.values());
    }

    /** Removes all war theater state held by one mind. */
    public void removeWarTheaterStateFor(UUID mindId) {
        // Raids are cancelled before nodes and fronts are removed. The nodes and fronts go through
        // the persistence helper, and then the mind's pending transfers and its budget window are
        // cleared.
        cancelWarCoreRaidsFor(mindId);
        boolean changed = WarTheaterPersistenceRules.removeStateFor(territoryNodes, warFronts, mindId);
        if (WarNodeTransferRules.sweepForMind(pendingNodeTransfers, mindId) > 0)
            changed = true;
        // The mind's AI budget window is dropped, not transferred.
        if (removeWarAiBudgetFor(mindId))
            changed = true;
        if (changed)
            setDirty();
    }

    public void migrateWarTheaterMindId(UUID sourceMindId, UUID targetMindId) {
        // Raids of both minds are cancelled only for two distinct, non-null ids; the helpers below
        // are still called in the other cases.
        if (sourceMindId != null && targetMindId != null && !sourceMindId.equals(targetMindId)) {
            cancelWarCoreRaidsFor(sourceMindId);
            cancelWarCoreRaidsFor(targetMindId);
        }
        // Nodes and fronts are re-pointed by the persistence helper, then pending transfers by the
        // transfer rules; either reporting a change marks the data dirty once.
        boolean changed = WarTheaterPersistenceRules.migrateMindId(territoryNodes, warFronts, sourceMindId, targetMindId);
        if (WarNodeTransferRules.migrateMindId(pendingNodeTransfers, sourceMindId, targetMindId) > 0)
            changed = true;
        if (changed)
            setDirty();
    }

    /**
     * Migrates the theater state to the target mind and merges the source's AI
     * budget window into the target's.
     */
    public void migrateWarTheaterMindId(UUID sourceMindId, UUID targetMindId, long now) {
        // Theater migration runs first, and then the budget merge, which marks dirty on its own
        // when it changes anything.
        migrateWarTheaterMindId(sourceMindId, targetMindId);
        mergeWarAiBudgets(sourceMindId, targetMindId, now);
    }

    /**
     * The helper receives the current window, which may be null, and returns a decision. The
     * window it carries is stored only when it is non-null and differs from the stored one, so a
     * decision that changes nothing does not dirty the data.
     */
    public WarAiBudgetRules.Decision tryAdmitWarAiBudget(UUID mindId, long nowTick,
        long estimatedTokens, int maxRequests, long maxTokens) {
        WarAiBudgetRules.Decision decision = WarAiBudgetRules.tryAdmit(
            warAiBudgets.get(mindId), mindId, nowTick, estimatedTokens, maxRequests, maxTokens);
        if (decision.window() != null && !decision.window().equals(warAiBudgets.get(mindId))) {
            warAiBudgets.put(mindId, decision.window());
            setDirty();
        }
        return decision;
    }

    /**
     * Replaces the window with the helper's reconciled version for the admission's mind; a null
     * result or an unchanged window leaves the data as it is.
     */
    public void reconcileWarAiBudget(WarAiBudgetRules.Admission admission,
        long actualTokens) {
        if (admission == null || admission.mindId() == null)
            return;
        WarAiBudgetRules.Window current = warAiBudgets.get(admission.mindId());
        WarAiBudgetRules.Window updated =
            WarAiBudgetRules.reconcile(current, admission, actualTokens);
        if (updated != null && !updated.equals(current)) {
            warAiBudgets.put(admission.mindId(), updated);
            setDirty();
        }
    }

    /**
     * A mind with no window gets an empty one from the helper, which is not stored. An existing
     * window is rolled over to nowTick and stored back only if the rollover changed it.
     */
    public WarAiBudgetRules.Window getWarAiBudget(UUID mindId, long nowTick) {
        WarAiBudgetRules.Window current = warAiBudgets.get(mindId);
        if (current == null)
            return WarAiBudgetRules.empty(mindId, nowTick);
        WarAiBudgetRules.Window rolled = WarAiBudgetRules.rollover(current, nowTick);
        if (!rolled.equals(current)) {
            warAiBudgets.put(mindId, rolled);
            setDirty();
        }
        return rolled;
    }

    private boolean removeWarAiBudgetFor(UUID mindId) {
        return mindId != null && warAiBudgets.remove(mindId) != null;
    }

    /**
     * Folds the source mind's window into the target's. The source entry is always removed first.
     * If neither mind had a window, nothing is stored and false is returned; otherwise the merged
     * window replaces the target's, even when only one side existed.
     */
    public boolean mergeWarAiBudgets(UUID sourceMindId, UUID targetMindId, long nowTick) {
        if (sourceMindId == null || targetMindId == null || sourceMindId.equals(targetMindId))
            return false;
        WarAiBudgetRules.Window source = warAiBudgets.remove(sourceMindId);
        WarAiBudgetRules.Window target = warAiBudgets.get(targetMindId);
        if (source == null && target == null)
            return false;
        WarAiBudgetRules.Window merged =
            WarAiBudgetRules.merge(source, target, targetMindId, nowTick);
        warAiBudgets.put(targetMindId, merged);
        setDirty();
        return true;
    }

    /**
     * Applies one war outcome: the truce, the node transfers (completed now or
     * left pending; SKIP and REJECT steps are ignored) and the campaign
     * cleanup. Returns whether anything changed.
     */
    public boolean applyWarOutcome(WarOutcomeService.Transaction transaction,
        Map<UUID, WarNodeTransferRules.AnchorFacts> anchorFacts, long gameTime) {
        // The action decides which steps run. SET_TRUCE applies the truce and clears the campaign.
        // TRANSFER_NODES_AND_TRUCE applies the truce, transfers nodes and clears the campaign.
        // END_CAMPAIGN transfers nodes and clears the campaign. Any other action changes nothing.
        if (transaction == null || transaction.action() == WarOutcomeService.Action.NONE)
            return false;
        boolean changed = false;
        if (transaction.action() == WarOutcomeService.Action.SET_TRUCE
            || transaction.action() == WarOutcomeService.Action.TRANSFER_NODES_AND_TRUCE) {
            MindRelationRecord relation =
                getOrCreateRelation(transaction.firstMindId(), transaction.secondMindId());
            // getOrCreateRelation returns null for an invalid pair, and then no truce is applied
            // and nothing counts as changed for this step.
            if (relation != null) {
                WarOutcomeRelationRules.applyTruce(relation, transaction.outcome(), gameTime,
                    transaction.truceUntilTick());
                changed = true;
            }
        }
        if (transaction.action() == WarOutcomeService.Action.TRANSFER_NODES_AND_TRUCE
            || transaction.action() == WarOutcomeService.Action.END_CAMPAIGN) {
            UUID winner = transaction.winnerMindId();
            UUID loser = transaction.loserMindId();
            // A null map is replaced by an empty one, so each node is evaluated without anchor
            // facts instead of failing.
            Map<UUID, WarNodeTransferRules.AnchorFacts> anchors =
                anchorFacts == null ? Map.of() : anchorFacts;
            for (UUID nodeId : transaction.transferredNodeIds()) {
                // The node can be null here when its id is unknown; stepAtOutcome receives it as
                // is and decides the step.
                TerritoryNodeRecord node = territoryNodes.get(nodeId);
                WarNodeTransferRules.Step step = WarNodeTransferRules.stepAtOutcome(
                    node, loser, winner, anchors.get(nodeId));
                if (step == WarNodeTransferRules.Step.SKIP
                    || step == WarNodeTransferRules.Step.REJECT) {
                    continue;
                }
                // COMPLETE_NOW hands the node to the winner at once. Every other accepted step
                // queues a pending transfer that settleNodeTransfer later finishes.
                if (step == WarNodeTransferRules.Step.COMPLETE_NOW) {
                    territoryNodes.put(nodeId,
                        WarNodeTransferRules.completedAtOutcome(node, winner, gameTime));
                } else {
                    upsertPendingNodeTransfer(
                        new WarNodeTransferRecord(nodeId, winner, loser, gameTime));
                }
                changed = true;
            }
        }
        if (transaction.action() == WarOutcomeService.Action.SET_TRUCE
            || transaction.action() == WarOutcomeService.Action.TRANSFER_NODES_AND_TRUCE
            || transaction.action() == WarOutcomeService.Action.END_CAMPAIGN) {
            // The campaign is cleared after the transfers, and clearWarCampaign does not touch
            // territory nodes or pending transfers, so the transfers survive the cleanup. This
            // step always counts as a change.
            clearWarCampaign(transaction.firstMindId(), transaction.secondMindId());
            changed = true;
        }
        if (changed)
            setDirty();
        return changed;
    }

    public List<WarNodeTransferRecord> getPendingNodeTransfers() {
        return WarTheaterPersistenceRules.sortPendingTransfersForSave(pendingNodeTransfers);
    }

    /**
     * Settles the pending transfer of one node for its winner using the given
     * anchor facts. A transfer whose node no longer exists is dropped and
     * reported as REJECT.
     */
    public WarNodeTransferRules.SettlementKind settleNodeTransfer(
        UUID nodeId, UUID attackerMindId, UUID currentAnchorNodeId,
        TerritoryNodeKind currentAnchorKind, UUID currentAnchorOwnerMindId,
        long gameTime) {
        // A pending transfer is settled only by its recorded winner. If the node no longer exists,
        // the transfer is dropped with REJECT. If the settlement helper returns NONE, the transfer
        // stays pending for a later try.
        if (nodeId == null)
            return WarNodeTransferRules.SettlementKind.NONE;
        WarNodeTransferRecord pending = null;
        // Only the first pending entry for the node is checked; upsertPendingNodeTransfer keeps
        // one per node.
        for (WarNodeTransferRecord candidate : pendingNodeTransfers) {
            if (candidate != null && nodeId.equals(candidate.nodeId())) {
                pending = candidate;
                break;
            }
        }
        if (pending == null)
            return WarNodeTransferRules.SettlementKind.NONE;
        if (attackerMindId == null || !pending.winnerMindId().equals(attackerMindId))
            return WarNodeTransferRules.SettlementKind.NONE;
        TerritoryNodeRecord current = territoryNodes.get(nodeId);
        if (current == null) {
            // Every pending entry for the vanished node is removed, not just the one found.
            pendingNodeTransfers.removeIf(candidate -> candidate != null
                && nodeId.equals(candidate.nodeId()));
            setDirty();
            return WarNodeTransferRules.SettlementKind.REJECT;
        }
        WarNodeTransferRules.Settlement settlement = WarNodeTransferRules.settleOnLoad(current,
            attackerMindId, currentAnchorNodeId, currentAnchorKind,
            currentAnchorOwnerMindId, gameTime);
        if (settlement.kind() == WarNodeTransferRules.SettlementKind.NONE)
            return WarNodeTransferRules.SettlementKind.NONE;
        // Any non-NONE settlement ends the pending state. Only COMPLETE writes the settled node
        // back; other kinds only drop the transfer.
        pendingNodeTransfers.removeIf(transfer -> transfer != null && nodeId.equals(transfer.nodeId()));
        if (settlement.kind() == WarNodeTransferRules.SettlementKind.COMPLETE)
            territoryNodes.put(nodeId, settlement.node());
        setDirty();
        return settlement.kind();
    }

    /**
     * The transfer must be non-null. An existing entry for the same node is replaced, so a node
     * has at most one pending transfer, and the shared cap is applied after each insert.
     */
    private void upsertPendingNodeTransfer(WarNodeTransferRecord transfer) {
        pendingNodeTransfers
            .removeIf(existing -> existing != null && existing.nodeId().equals(transfer.nodeId()));
        pendingNodeTransfers.add(transfer);
        WarTheaterPersistenceRules.enforcePendingTransferCap(pendingNodeTransfers);
    }

    /**
     * Returns the first plan stored for this campaign and mind, or null when either id is null or
     * no plan matches.
     */
    public WarStrategyPlan getWarStrategyPlan(UUID campaignId, UUID mindId) {
        if (campaignId == null || mindId == null)
            return null;
        for (WarStrategyPlan plan : warStrategyPlans) {
            if (campaignId.equals(plan.campaignId()) && mindId.equals(plan.mindId()))
                return plan;
        }
        return null;
    }

    /**
     * The store helper inserts or replaces the plan, then the global cap trims the list; the data
     * is marked dirty even when the plan was already identical.
     */
    public void putWarStrategyPlan(WarStrategyPlan plan) {
        if (plan == null)
            return;
        WarStrategyPlanStoreRules.put(warStrategyPlans, plan);
        WarStrategyPlanStoreRules.enforceGlobalCap(warStrategyPlans, WarStrategyPlanStoreRules.MAX_STORED_PLANS);
        setDirty();
    }

    public void removeWarStrategyPlansFor(UUID mindId) {
        if (WarStrategyPlanStoreRules.removeMind(warStrategyPlans, mindId) > 0)
            setDirty();
    }

    /**
     * Expiry is checked lazily on read: an order past the default lifetime is removed and reported
     * as absent, which also marks the data dirty.
     */
    public WarPlayerOrderRules.Order getWarPlayerOrder(UUID campaignId, UUID mindId, long now) {
        if (campaignId == null || mindId == null)
            return null;
        WarPlayerOrderRules.Order order =
            WarPlayerOrderStoreRules.get(warPlayerOrders, campaignId, mindId);
        if (order == null)
            return null;
        if (WarPlayerOrderRules.isExpired(order, now, WarPlayerOrderRules.DEFAULT_ORDER_LIFETIME_TICKS)) {
            WarPlayerOrderStoreRules.remove(warPlayerOrders, campaignId, mindId);
            setDirty();
            return null;
        }
        return order;
    }

    /**
     * Stores the order through the store helper, trims the list to its global cap, then marks
     * dirty.
     */
    public void putWarPlayerOrder(WarPlayerOrderRules.Order order) {
        if (order == null)
            return;
        WarPlayerOrderStoreRules.put(warPlayerOrders, order);
        WarPlayerOrderStoreRules.enforceGlobalCap(warPlayerOrders, WarPlayerOrderStoreRules.MAX_STORED_ORDERS);
        setDirty();
    }

    public void removeWarPlayerOrder(UUID campaignId, UUID mindId) {
        if (WarPlayerOrderStoreRules.remove(warPlayerOrders, campaignId, mindId))
            setDirty();
    }

    public void removeWarPlayerOrdersFor(UUID mindId) {
        if (WarPlayerOrderStoreRules.removeMind(warPlayerOrders, mindId) > 0)
            setDirty();
    }

    /**
     * Returns a sorted copy ordered by task id; save relies on this for its raid order.
     */
    public List<WarCoreRaidRecord> getWarCoreRaids() {
        return warCoreRaids.stream().sorted(Comparator.comparing(WarCoreRaidRecord::taskId)).toList();
    }

    /**
     * A raid whose campaign id does not match any live campaign is refused before the store helper
     * applies its start rules and the world cap.
     */
    public boolean startWarCoreRaid(WarCoreRaidRecord raid, long now, int worldCap) {
        if (raid == null || getWarCampaignById(raid.campaignId()) == null)
            return false;
        if (!WarCoreRaidStoreRules.tryStart(warCoreRaids, raid, now, worldCap))
            return false;
        setDirty();
        return true;
    }

    /**
     * The store helper decides whether the expected record is found and swapped; the data is
     * marked dirty only when it reports success.
     */
    public boolean updateWarCoreRaid(WarCoreRaidRecord expected, WarCoreRaidRecord updated) {
        if (!WarCoreRaidStoreRules.replace(warCoreRaids, expected, updated))
            return false;
        setDirty();
        return true;
    }

    public void cancelWarCoreRaidTask(UUID taskId, WarCoreRaidEndReason reason) {
        if (WarCoreRaidStoreRules.cancelTask(warCoreRaids, taskId, reason) > 0)
            setDirty();
    }

    /**
     * Returns the number of raids the helper reports as cancelled for the source mind, marking
     * dirty when it is above zero.
     */
    public int cancelWarCoreRaidsStartedBy(UUID sourceMindId) {
        int changed = WarCoreRaidStoreRules.cancelSource(warCoreRaids, sourceMindId);
        if (changed > 0)
            setDirty();
        return changed;
    }

    /**
     * Cancels only the raids this mind started within the given campaign, unlike
     * cancelWarCoreRaidsFor, which targets the mind on any side.
     */
    public void cancelWarCoreRaidForSide(UUID campaignId, UUID sourceMindId) {
        if (WarCoreRaidStoreRules.cancelSourceCampaign(warCoreRaids, sourceMindId, campaignId) > 0)
            setDirty();
    }

    public void cancelWarCoreRaidsFor(UUID mindId) {
        if (WarCoreRaidStoreRules.cancelMind(warCoreRaids, mindId) > 0)
            setDirty();
    }

    public List<WarDetachmentRecord> getWarDetachments() {
        return WarStrategyPersistenceRules.sortDetachmentsForSave(warDetachments);
    }

    /**
     * Marked dirty when the list size changed, or when the outcome is present in the list after
     * recording.
     */
    public void recordWarOverviewOutcome(WarOverviewOutcome outcome) {
        int before = warOverviewOutcomes.size();
        WarOverviewOutcomeHistoryRules.record(warOverviewOutcomes, outcome);
        if (warOverviewOutcomes.size() != before
            || outcome != null && warOverviewOutcomes.contains(outcome))
            setDirty();
    }

    /**
     * Limited to the 12 most recent keys by the value passed to the history helper.
     */
    public List<String> getRecentWarOverviewOutcomeKeys(UUID campaignId, UUID mindId) {
        return WarOverviewOutcomeHistoryRules.recentKeys(warOverviewOutcomes, campaignId,
            mindId, 12);
    }

    /**
     * The helper decides whether to insert or replace; a refused offer leaves the list and the
     * dirty state untouched.
     */
    public boolean offerSurrender(WarSurrenderOffer offer, long now) {
        if (!WarSurrenderOfferRules.upsert(warSurrenderOffers, offer, now))
            return false;
        setDirty();
        return true;
    }

    /**
     * Returns the first stored offer that the helper accepts for this campaign, accepting mind and
     * time, or null when none is acceptable.
     */
    public WarSurrenderOffer getWarSurrenderOffer(UUID campaignId, UUID acceptingMindId,
        long now) {
        for (WarSurrenderOffer offer : warSurrenderOffers) {
            if (WarSurrenderOfferRules.acceptableBy(offer, campaignId, acceptingMindId, now))
                return offer;
        }
        return null;
    }

    public boolean registerWarTruceIntent(UUID campaignId, UUID proposerMindId, UUID firstMindId,
        UUID secondMindId, long now) {
        // The intent expires 2,400 ticks after now; for example, an intent proposed at tick 10,000
        // lasts until tick 12,400.
        WarTruceIntent intent = new WarTruceIntent(campaignId, proposerMindId, now, now + 2_400L);
        boolean changed = WarTruceIntentRules.register(warTruceIntents, intent, firstMindId,
            secondMindId, now);
        // The data is marked dirty whenever the proposer is one of the two minds, independent of
        // the register result returned below.
        if (proposerMindId != null && (proposerMindId.equals(firstMindId)
            || proposerMindId.equals(secondMindId)))
            setDirty();
        return changed;
    }

    public void putWarDetachment(WarDetachmentRecord detachment) {
        if (detachment == null)
            return;
        // An existing detachment with the same id is updated in place. An identical record is a
        // no-op, and a change to strength, source mind, front or campaign invalidates the raid
        // targets of both the old and new source minds.
        for (int i = 0; i < warDetachments.size(); i++) {
            // Elements are dereferenced directly, so the list must not contain null entries.
            if (warDetachments.get(i).detachmentId().equals(detachment.detachmentId())) {
                if (warDetachments.get(i).equals(detachment))
                    return;
                WarDetachmentRecord previous = warDetachments.get(i);
                if (previous.strength() != detachment.strength()
                    || !previous.sourceMindId().equals(detachment.sourceMindId())
                    || !previous.frontId().equals(detachment.frontId())
                    || !previous.campaignId().equals(detachment.campaignId())) {
                    WarCoreRaidAutonomy.invalidateTarget(previous.sourceMindId());
                    WarCoreRaidAutonomy.invalidateTarget(detachment.sourceMindId());
                }
                warDetachments.set(i, detachment);
                setDirty();
                return;
            }
        }
        // A copy of the list from before the insert is kept so that the detachments evicted by the
        // 256 cap can be found and their pending arrivals removed.
        List<WarDetachmentRecord> before = new ArrayList<>(warDetachments);
        warDetachments.add(detachment);
        // A new detachment always changes its source's strength, so that mind's raid target is
        // invalidated before the cap runs.
        WarCoreRaidAutonomy.invalidateTarget(detachment.sourceMindId());
        WarStrategyPersistenceRules.enforceDetachmentCap(warDetachments, 256);
        WarDetachmentRuntime.removePendingArrivals(
            WarStrategyPersistenceRules.evictedDetachmentIds(before, warDetachments));
        setDirty();
    }

    public boolean removeWarDetachment(UUID detachmentId) {
        if (detachmentId == null)
            return false;
        // Raid targets are invalidated before removal, while the records still exist to give their
        // source minds.
        for (WarDetachmentRecord detachment : warDetachments) {
            if (detachment != null && detachmentId.equals(detachment.detachmentId()))
                WarCoreRaidAutonomy.invalidateTarget(detachment.sourceMindId());
        }
        boolean removed = warDetachments.removeIf(detachment -> detachment != null
            && detachmentId.equals(detachment.detachmentId()));
        if (removed) {
            WarDetachmentRuntime.removePendingArrivals(List.of(detachmentId));
            setDirty();
        }
        return removed;
    }

    /**
     * Applies a casualty loss to one detachment. An unknown id, a non-positive
     * loss or a loss that leaves the record unchanged is a no-op.
     */
    public void accountDetachmentCasualty(UUID detachmentId, int loss) {
        // Only the first detachment with the id is changed. A null or equal result from
        // applyCasualty leaves both the list and the raid target cache untouched.
        if (detachmentId == null || loss <= 0)
            return;
        for (int i = 0; i < warDetachments.size(); i++) {
            WarDetachmentRecord detachment = warDetachments.get(i);
            if (detachment == null || !detachment.detachmentId().equals(detachmentId))
                continue;
            WarDetachmentRecord updated = WarDetachmentMovementRules.applyCasualty(detachment, loss);
            if (updated == null || updated.equals(detachment))
                return;
            WarCoreRaidAutonomy.invalidateTarget(detachment.sourceMindId());
            warDetachments.set(i, updated);
            setDirty();
            return;
        }
    }

    public List<WarObservationRecord> getWarObservations() {
        return WarObservationRules.sortForSave(warObservations);
    }

    /**
     * An observation with a known id replaces the old one in place without any cap. A new one is
     * appended and then the per-subject cap of 12 is applied.
     */
    public void recordWarObservation(WarObservationRecord observation) {
        if (observation == null)
            return;
        for (int i = 0; i < warObservations.size(); i++) {
            if (warObservations.get(i).observationId().equals(observation.observationId())) {
                if (warObservations.get(i).equals(observation))
                    return;
                warObservations.set(i, observation);
                setDirty();
                return;
            }
        }
        warObservations.add(observation);
        // The capped result is copied back into the final list rather than assigned, since the
        // field cannot be reassigned.
        List<WarObservationRecord> capped =
            WarObservationRules.enforceSubjectCap(warObservations, 12);
        warObservations.clear();
        warObservations.addAll(capped);
        setDirty();
    }

    /**
     * Revalidates a prepared war declaration against the stored state before
     * installing its relation and a fresh campaign. Any mismatch leaves both
     * records untouched.
     */
    public WarCampaignService.Result applyWarDeclarationTransaction(UUID declaringMindId,
        UUID targetMindId, WarCampaignService.Result prepared, WarTuning tuning, long now) {
        // Each refusal returns the current relation and campaign with multiplier 1.0 and changes
        // nothing. The checks run in order: a blank pair, an archived mind, an unsuccessful or
        // incomplete prepared result, a mismatch between the prepared relation and the stored
        // state, and finally a wrong penalty.
        String pairKey = relationKey(declaringMindId, targetMindId);
        MindRelationRecord currentRelation = pairKey.isBlank() ? null : relations.get(pairKey);
        WarCampaignRecord currentCampaign =
            pairKey.isBlank() ? null : warCampaigns.get(pairKey);
        // For a blank key both current records are null, so the result reports INVALID_PAIR with
        // nothing attached.
        if (pairKey.isBlank()) {
            return new WarCampaignService.Result(WarCampaignService.Status.INVALID_PAIR,
                currentRelation, currentCampaign, 1.0D);
        }
        if (isArchived(declaringMindId) || isArchived(targetMindId)) {
            return new WarCampaignService.Result(WarCampaignService.Status.ARCHIVED, currentRelation,
                currentCampaign, 1.0D);
        }
        // A failed prepared result, or a missing relation or tuning, is passed back as it was
        // given; only a null prepared result is turned into FAILED.
        if (prepared == null || !prepared.successful() || prepared.relation() == null || tuning == null) {
            return prepared == null ? new WarCampaignService.Result(
                WarCampaignService.Status.FAILED, currentRelation, currentCampaign, 1.0D) : prepared;
        }
        MindRelationRecord preparedRelation = prepared.relation();
        // The prepared relation must belong to this exact pair and already be in CONFLICT.
        if (!pairKey.equals(relationKey(preparedRelation.firstMindId(), preparedRelation.secondMindId()))
            || preparedRelation.state() != MindRelationState.CONFLICT) {
            return new WarCampaignService.Result(WarCampaignService.Status.FAILED, currentRelation,
                currentCampaign, 1.0D);
        }
        // The relation history must contain a DECLARE_WAR event, and a TRUCE_BROKEN result also
        // needs a BREAK_TRUCE event; without them the declaration is refused.
        boolean hadDeclaration = preparedRelation.majorEvents().stream()
            .anyMatch(event -> MindRelationEvent.Type.DECLARE_WAR.name().equals(event.reason()));
        boolean truceBroken = preparedRelation.majorEvents().stream()
            .anyMatch(event -> MindRelationEvent.Type.BREAK_TRUCE.name().equals(event.reason()));
        if (!hadDeclaration || prepared.status() == WarCampaignService.Status.TRUCE_BROKEN && !truceBroken) {
            return new WarCampaignService.Result(WarCampaignService.Status.FAILED, currentRelation,
                currentCampaign, 1.0D);
        }
        // For example, with a break-truce multiplier of 1.5 in the tuning, a TRUCE_BROKEN result
        // must carry 1.5 and any other status must carry 1.0; a difference above 1e-9 fails.
        double expectedMultiplier = prepared.status() == WarCampaignService.Status.TRUCE_BROKEN
            ? tuning.breakTrucePenaltyMultiplier() : 1.0D;
        // Reject a declaration result whose penalty does not match the
        // revalidated relation state.
        if (Math.abs(prepared.declarationMultiplier() - expectedMultiplier) > 1e-9D) {
            return new WarCampaignService.Result(WarCampaignService.Status.FAILED, currentRelation,
                currentCampaign, 1.0D);
        }
        WarCampaignRecord campaign;
        try {
            // The campaign is always created fresh with the declaring mind first, and it replaces
            // any campaign the pair already had.
            campaign = WarCampaignRecord.create(declaringMindId, targetMindId, declaringMindId, now);
        } catch (IllegalArgumentException invalidPair) {
            return new WarCampaignService.Result(WarCampaignService.Status.INVALID_PAIR,
                currentRelation, currentCampaign, expectedMultiplier);
        }
        // The prepared relation object itself replaces the stored relation for the pair.
        relations.put(pairKey, preparedRelation);
        warCampaigns.put(pairKey, campaign);
        setDirty();
        return new WarCampaignService.Result(prepared.status(), preparedRelation, campaign,
            expectedMultiplier);
    }

    public boolean applyWarCampaignEvent(MindRelationEvent event, WarTuning warTuning) {
        // Without hive data, isWarOperational treats both minds as able to fight.
        return applyWarCampaignEvent(event, warTuning, null);
    }

    /**
     * Applies a relation event to the pair's campaign lifecycle and reports
     * whether the campaign changed.
     */
    public boolean applyWarCampaignEvent(MindRelationEvent event, WarTuning warTuning,
        HiveWorldData hive) {
        // A pair without a relation record is handled as NEUTRAL. Each side's operational check
        // uses the keep-war rules when a campaign already exists and the join-war rules otherwise.
        // applyWarCampaignUpdate then adds, replaces or removes the campaign.
        if (event == null || event.type() == null || warTuning == null)
            return false;
        UUID source = event.sourceMindId();
        UUID target = event.targetMindId();
        String pairKey = relationKey(source, target);
        if (pairKey.isBlank())
            return false;
        MindRelationRecord relation = relations.get(pairKey);
        MindRelationState state = relation == null ? MindRelationState.NEUTRAL : relation.state();
        WarCampaignRecord current = warCampaigns.get(pairKey);
        WarCampaignLifecycleRules.Update updated =
            WarCampaignLifecycleRules.applyEvent(current, source, target, state, isArchived(source),
                isArchived(target), isWarOperational(hive, source, current != null),
                isWarOperational(hive, target, current != null), event, warTuning);
        applyWarCampaignUpdate(pairKey, current, updated);
        if (updated.changed()) {
            setDirty();
        }
        return updated.changed();
    }

    /** Advances matching wars and releases those no longer grounded in valid relations. */
    public void tickWarCampaigns(WarTuning warTuning, long now, long deltaTicks) {
        // Uses no hive data, so every mind counts as operational during the tick.
        tickWarCampaignsAndCollectPhaseChanges(null, warTuning, now, deltaTicks);
    }

    public void tickWarCampaigns(HiveWorldData hive, WarTuning warTuning, long now, long deltaTicks) {
        tickWarCampaignsAndCollectPhaseChanges(hive, warTuning, now, deltaTicks);
    }

    /** Hive-aware tick that also reports campaigns whose phase changed. */
    public void tickWarCampaigns(HiveWorldData hive, WarTuning warTuning, long now, long deltaTicks,
        List<UUID> phaseChangedOut) {
        // The ids are appended to the caller's list, which is not cleared first.
        List<UUID> changed = tickWarCampaignsAndCollectPhaseChanges(hive, warTuning, now, deltaTicks);
        if (phaseChangedOut != null)
            phaseChangedOut.addAll(changed);
    }

    private List<UUID> tickWarCampaignsAndCollectPhaseChanges(HiveWorldData hive,
        WarTuning warTuning, long now, long deltaTicks) {
        // Without tuning nothing is ticked and no phase change is reported.
        if (warTuning == null)
            return List.of();
        boolean changed = false;
        Set<String> relationPairKeys = new HashSet<>();
        List<UUID> phaseChangedCampaignIds = new ArrayList<>();
        // Walks every relation and ticks its pair's campaign, which may be null, letting the
        // lifecycle rules start, advance or end it. Each visited pair key is noted so the second
        // loop can find campaigns with no relation.
        for (Map.Entry<String, MindRelationRecord> entry : relations.entrySet()) {
            String pairKey = entry.getKey();
            MindRelationRecord relation = entry.getValue();
            relationPairKeys.add(pairKey);
            WarCampaignRecord current = warCampaigns.get(pairKey);
            WarCampaignLifecycleRules.Update updated = WarCampaignLifecycleRules.tick(current,
                relation.firstMindId(), relation.secondMindId(), relation.state(),
                isArchived(relation.firstMindId()), isArchived(relation.secondMindId()),
                isWarOperational(hive, relation.firstMindId(), current != null),
                isWarOperational(hive, relation.secondMindId(), current != null), warTuning, now,
                deltaTicks);
            applyWarCampaignUpdate(pairKey, current, updated);
            if (updated.changed())
                changed = true;
            // Only campaigns that still exist after the update report a phase change; the id is
            // derived from the relation's pair.
            if (updated.phaseChanged() && updated.campaign() != null) {
                phaseChangedCampaignIds.add(WarStrategyFactRules.campaignIdFor(
                    relation.firstMindId(), relation.secondMindId()));
            }
        }
        // Campaigns without a relation record are ticked as neutral so the
        // lifecycle rules can release them.
        for (Map.Entry<String, WarCampaignRecord> entry : new ArrayList<>(warCampaigns.entrySet())) {
            if (relationPairKeys.contains(entry.getKey()))
                continue;
            WarCampaignRecord campaign = entry.getValue();
            WarCampaignLifecycleRules.Update updated = WarCampaignLifecycleRules.tick(campaign,
                campaign.firstMindId(), campaign.secondMindId(), MindRelationState.NEUTRAL,
                isArchived(campaign.firstMindId()), isArchived(campaign.secondMindId()),
                isWarOperational(hive, campaign.firstMindId(), true),
                isWarOperational(hive, campaign.secondMindId(), true), warTuning, now, deltaTicks);
            applyWarCampaignUpdate(entry.getKey(), campaign, updated);
            if (updated.changed())
                changed = true;
        }
        // Player orders are pruned after the campaigns are settled. The first pass gets a lookup
        // from an order to its live campaign, and the second gets each order's target possibility
        // at now.
        if (WarPlayerOrderStoreRules.dropForeignOrders(warPlayerOrders,
            order -> getWarCampaignById(order == null ? null : order.campaignId())) > 0)
            changed = true;
        if (WarPlayerOrderStoreRules.dropImpossible(warPlayerOrders,
            order -> targetPossibility(order, now)) > 0)
            changed = true;
        if (changed)
            setDirty();
        // Sorted by UUID and returned as an unmodifiable copy, so callers see a stable order.
        phaseChangedCampaignIds.sort(UUID::compareTo);
        return List.copyOf(phaseChangedCampaignIds);
    }

    private WarPlayerOrderRules.TargetPossibility targetPossibility(
        WarPlayerOrderRules.Order order, long now) {
        // Returns null when there is no order or no target id. An unknown node gives UNKNOWN with
        // both flags false. Otherwise the result carries the ownership, whether the node kind is
        // not CORE, and whether the order's mind can see the node.
        if (order == null || order.targetId() == null)
            return null;
        TerritoryNodeRecord target = territoryNodes.get(order.targetId());
        if (target == null)
            return new WarPlayerOrderRules.TargetPossibility(
                WarPlayerOrderRules.TargetOwnership.UNKNOWN, false, false);
        return new WarPlayerOrderRules.TargetPossibility(ownershipOf(order, target),
            target.kind() != TerritoryNodeKind.CORE,
            WarPlayerOrderRules.nodeVisibleToMind(target, order.mindId(), warObservations, now,
                WarStrategyService.OBSERVATION_FRESHNESS_TICKS, contactNodeIds(order)));
    }

    /**
     * Collects both end nodes of every front whose pair maps to the order's campaign id; these
     * nodes are passed to the visibility check together with the observations.
     */
    private Set<UUID> contactNodeIds(WarPlayerOrderRules.Order order) {
        if (order == null || order.campaignId() == null)
            return Set.of();
        Set<UUID> nodes = new HashSet<>();
        for (WarFrontRecord front : warFronts.values()) {
            if (front != null && WarStrategyFactRules.campaignIdFor(front.firstMindId(), front.secondMindId())
                .equals(order.campaignId())) {
                if (front.firstNodeId() != null)
                    nodes.add(front.firstNodeId());
                if (front.secondNodeId() != null)
                    nodes.add(front.secondNodeId());
            }
        }
        return Set.copyOf(nodes);
    }

    private WarPlayerOrderRules.TargetOwnership ownershipOf(
        WarPlayerOrderRules.Order order, TerritoryNodeRecord target) {
        // An unowned node is NEUTRAL and one owned by the order's mind is FRIENDLY. Otherwise the
        // owner is ENEMY only if it is the other side of the order's campaign, and OTHER for
        // anyone else.
        UUID owner = target.ownerMindId();
        if (owner == null)
            return WarPlayerOrderRules.TargetOwnership.NEUTRAL;
        if (owner.equals(order.mindId()))
            return WarPlayerOrderRules.TargetOwnership.FRIENDLY;
        return isCampaignOpponent(order, owner)
            ? WarPlayerOrderRules.TargetOwnership.ENEMY
            : WarPlayerOrderRules.TargetOwnership.OTHER;
    }

    private boolean isCampaignOpponent(WarPlayerOrderRules.Order order, UUID owner) {
        if (owner == null || order.campaignId() == null)
            return false;
        // Only the first campaign whose derived id equals the order's campaign id is checked; the
        // opponent is the side that is not the order's mind.
        for (WarCampaignRecord campaign : warCampaigns.values()) {
            if (campaign == null || !WarStrategyFactRules.campaignIdFor(campaign.firstMindId(),
                campaign.secondMindId()).equals(order.campaignId()))
                continue;
            UUID opponent = order.mindId().equals(campaign.firstMindId())
                ? campaign.secondMindId() : campaign.firstMindId();
            return owner.equals(opponent);
        }
        return false;
    }

    private boolean isWarOperational(HiveWorldData hive, UUID mindId, boolean keepingWar) {
        // A null hive means no lifecycle data is available, and the mind is treated as
        // operational.
        if (hive == null)
            return true;
        // Meta state 4 marks the human form.
        boolean humanApex = hive.getMetaState(mindId) == MetamorphosisManager.STATE_HUMAN;
        // A mind already at war is judged by canKeepWarCampaign, which also receives whether
        // native recovery is active. A mind not yet at war is judged by canParticipateInWar
        // without that flag.
        if (keepingWar) {
            return MindLifecycleRules.canKeepWarCampaign(isArchived(mindId),
                hive.isPermanentlyDead(mindId), humanApex, hive.isMindGirlDormant(mindId),
                hive.hasTrackedProto(mindId), hive.isNativeRecoveryActive(mindId));
        }
        return MindLifecycleRules.canParticipateInWar(isArchived(mindId),
            hive.isPermanentlyDead(mindId), humanApex, hive.isMindGirlDormant(mindId),
            hive.hasTrackedProto(mindId));
    }

    private void applyWarCampaignUpdate(String pairKey, WarCampaignRecord current,
        WarCampaignLifecycleRules.Update updated) {
        // A null campaign in the update removes the pair's entry. A different instance is stored.
        // The comparison is by identity, so an update that returns the same object writes nothing
        // to the map.
        if (pairKey == null || pairKey.isBlank() || updated == null)
            return;
        if (updated.campaign() == null) {
            if (current != null)
                warCampaigns.remove(pairKey);
        } else if (updated.campaign() != current) {
            warCampaigns.put(pairKey, updated.campaign());
        }
    }

    /** Archived minds receive no dynamic relation events. */
    public boolean acceptsDynamicRelationEvent(UUID mindId) {
        return mindId != null && !archivedMinds.contains(mindId);
    }

    public boolean applyRelationEvent(MindRelationEvent event, MindConflictTuning tuning) {
        // Refused when tuning is missing or disabled, when either id is null, when both ids are
        // the same mind, or when either mind is archived.
        if (event == null || event.type() == null || tuning == null || !tuning.enabled())
            return false;
        UUID source = event.sourceMindId();
        UUID target = event.targetMindId();
        if (source == null || target == null || source.equals(target))
            return false;
        if (!acceptsDynamicRelationEvent(source) || !acceptsDynamicRelationEvent(target))
            return false;

        // The relation is created if missing; creating it marks the data dirty even when the event
        // then changes nothing.
        MindRelationRecord relation = getOrCreateRelation(source, target);
        if (relation == null)
            return false;
        // A snapshot is taken before the engine runs, so the change can be detected by comparing
        // it with a snapshot taken afterwards.
        MindRelationPersistenceRules.Snapshot before =
            MindRelationPersistenceRules.snapshot(relation);
        MindRelationEngine.apply(relation, event, tuning);
        // A mutual ceasefire that actually moved the pair from CONFLICT to TRUCE also ends their
        // campaign.
        if (event.type() == MindRelationEvent.Type.MUTUAL_CEASEFIRE
            && before.state() == MindRelationState.CONFLICT
            && relation.state() == MindRelationState.TRUCE) {
            clearWarCampaign(source, target);
        }
        boolean changed = !before.equals(MindRelationPersistenceRules.snapshot(relation));
        if (changed)
            setDirty();
        return changed;
    }

    /**
     * Does nothing when tuning is missing or disabled or there are no relations. Pairs with an
     * archived mind are skipped, and a snapshot taken before and after each engine tick decides
     * whether anything changed.
     */
    public void tickRelations(MindConflictTuning tuning, long now, long deltaTicks) {
        if (tuning == null || !tuning.enabled() || relations.isEmpty())
            return;
        boolean changed = false;
        for (MindRelationRecord relation : relations.values()) {
            if (!acceptsDynamicRelationEvent(relation.firstMindId())
                || !acceptsDynamicRelationEvent(relation.secondMindId()))
                continue;
            MindRelationPersistenceRules.Snapshot before =
                MindRelationPersistenceRules.snapshot(relation);
            MindRelationEngine.tick(relation, tuning, now, deltaTicks);
            if (!before.equals(MindRelationPersistenceRules.snapshot(relation)))
                changed = true;
        }
        if (changed)
            setDirty();
    }

    /** Moves the source's relations to the target, dropping the pair between the two. */
    public void mergeMindRelations(UUID sourceMindId, UUID targetMindId, long now) {
        if (sourceMindId == null || targetMindId == null || sourceMindId.equals(targetMindId))
            return;
        // The source's pairs are collected into a list first, so the loop below can remove and
        // insert map entries safely.
        List<Map.Entry<String, MindRelationRecord>> sourcePairs = relations.entrySet().stream()
            .filter(entry -> entry.getValue().firstMindId().equals(sourceMindId)
                || entry.getValue().secondMindId().equals(sourceMindId))
            .toList();
        if (sourcePairs.isEmpty())
            return;
        boolean changed = false;
        // For example, with source S, target T and relations S-A, S-T and T-A: S-A is removed and
        // merged into T-A together with the existing T-A record, and S-T is removed without a
        // replacement.
        for (Map.Entry<String, MindRelationRecord> entry : sourcePairs) {
            MindRelationRecord old = entry.getValue();
            UUID other = old.firstMindId().equals(sourceMindId)
                ? old.secondMindId() : old.firstMindId();
            if (relations.remove(entry.getKey()) != null)
                changed = true;
            if (other.equals(targetMindId))
                continue;
            // The merge helper receives the existing target relation, which may be null, and its
            // result replaces whatever is stored for the target pair.
            String targetKey = relationKey(targetMindId, other);
            if (targetKey.isBlank())
                continue;
            MindRelationRecord existing = relations.get(targetKey);
            MindRelationRecord merged = MindRelationLifecycleRules.mergeForIdentity(
                sourceMindId, targetMindId, other, old, existing, now);
            relations.put(targetKey, merged);
            changed = true;
        }
        if (changed)
            setDirty();
    }

    /**
     * Clears every war of both minds, then reopens campaigns for the target's
     * remaining conflicts with non-archived opponents.
     */
    public void mergeMindWarCampaigns(UUID sourceMindId, UUID targetMindId, long now) {
        if (sourceMindId == null || targetMindId == null || sourceMindId.equals(targetMindId))
            return;
        Set<UUID> combined = new HashSet<>();
        // Collects the opponents of both minds from a copy of the campaigns before any are
        // cleared; for example, if S fights A and T fights B, the set is {A, B}.
        for (WarCampaignRecord campaign : new ArrayList<>(warCampaigns.values())) {
            if (campaign.firstMindId().equals(sourceMindId))
                combined.add(campaign.secondMindId());
            else if (campaign.secondMindId().equals(sourceMindId))
                combined.add(campaign.firstMindId());
            if (campaign.firstMindId().equals(targetMindId))
                combined.add(campaign.secondMindId());
            else if (campaign.secondMindId().equals(targetMindId))
                combined.add(campaign.firstMindId());
        }
        combined.remove(sourceMindId);
        combined.remove(targetMindId);
        clearWarCampaignsFor(sourceMindId);
        clearWarCampaignsFor(targetMindId);
        // No war is reopened for an archived target. Otherwise a campaign is reopened only with a
        // non-archived opponent whose relation with the target is in CONFLICT, and it is created
        // without a declaring mind.
        if (isArchived(targetMindId))
            return;
        for (UUID secondMindId : combined) {
            if (secondMindId == null || isArchived(secondMindId))
                continue;
            MindRelationRecord relation = getRelation(targetMindId, secondMindId);
            if (relation != null && relation.state() == MindRelationState.CONFLICT) {
                getOrCreateWarCampaign(targetMindId, secondMindId, null, now);
            }
        }
    }

    /**
     * The pair's campaign is cleared even when no relation record existed; the data is marked
     * dirty for the relation only when one was removed.
     */
    public void clearRelation(UUID firstMindId, UUID secondMindId) {
        String key = relationKey(firstMindId, secondMindId);
        boolean relationRemoved = !key.isBlank() && relations.remove(key) != null;
        clearWarCampaign(firstMindId, secondMindId);
        if (relationRemoved)
            setDirty();
    }

    public void clearRelationsFor(UUID mindId) {
        if (mindId == null)
            return;
        // Removes every relation in which the mind is first or second, then ends all of its
        // campaigns.
        boolean removedRelation = relations.entrySet()
            .removeIf(entry -> entry.getValue().firstMindId().equals(mindId)
                || entry.getValue().secondMindId().equals(mindId));
        clearWarCampaignsFor(mindId);
        if (removedRelation)
            setDirty();
    }

    public void clearAllRelations() {
        if (!relations.isEmpty()) {
            relations.clear();
            setDirty();
        }
        clearAllWarCampaigns();
    }

    /**
     * Sets CONFLICT and both ticks directly on the record without going through
     * MindRelationEngine; the relation is created first when missing.
     */
    public void beginConflict(UUID firstMindId, UUID secondMindId, long now) {
        MindRelationRecord relation = getOrCreateRelation(firstMindId, secondMindId);
        if (relation == null)
            return;
        relation.setState(MindRelationState.CONFLICT);
        relation.setLastHostileTick(now);
        relation.setLastStateChangeTick(now);
        setDirty();
    }

    /**
     * Checking has a side effect: a CONFLICT relation whose last hostility has timed out is
     * cleared together with its campaign, and false is returned.
     */
    public boolean isInConflict(UUID firstMindId, UUID secondMindId, long now, long timeoutTicks) {
        MindRelationRecord relation = getRelation(firstMindId, secondMindId);
        if (relation == null || relation.state() != MindRelationState.CONFLICT)
            return false;
        if (MindConflictRules.shouldExpire(relation.lastHostileTick(), now, timeoutTicks)) {
            clearRelation(firstMindId, secondMindId);
            return false;
        }
        return true;
    }

    public void clearConflict(UUID firstMindId, UUID secondMindId) {
        clearRelation(firstMindId, secondMindId);
    }

    public void clearConflictsFor(UUID mindId) {
        clearRelationsFor(mindId);
    }

    /**
     * Only the relation records are removed; their campaigns stay in place until tickWarCampaigns
     * ticks them as NEUTRAL because they no longer have a relation.
     */
    public void pruneExpiredConflicts(long now, long timeoutTicks) {
        if (relations.entrySet()
            .removeIf(entry -> entry.getValue().state() == MindRelationState.CONFLICT
                && MindConflictRules.shouldExpire(entry.getValue().lastHostileTick(), now, timeoutTicks)))
            setDirty();
    }

    /**
     * The mind is added to the archive before its campaigns and theater state are cleared; each
     * cleanup marks the data dirty for its own changes.
     */
    public void archiveMind(UUID mindId) {
        if (mindId == null)
            return;
        worldHasSeenMind = true;
        boolean changed = archivedMinds.add(mindId);
        clearWarCampaignsFor(mindId);
        removeWarTheaterStateFor(mindId);
        if (changed)
            setDirty();
    }

    public boolean isArchived(UUID mindId) {
        return mindId != null && archivedMinds.contains(mindId);
    }

    public Set<UUID> getArchivedMindIds() {
        // Returns an unmodifiable copy, so later archiving does not change what callers hold.
        return Set.copyOf(archivedMinds);
    }

    public void removeArchive(UUID mindId) {
        if (mindId != null && archivedMinds.remove(mindId))
            setDirty();
    }

    public void markPlayerDisconnected(UUID playerId) {
        if (playerId != null && disconnectedPlayers.add(playerId))
            setDirty();
    }

    public void clearPlayerDisconnected(UUID playerId) {
        if (playerId != null && disconnectedPlayers.remove(playerId))
            setDirty();
    }

    public boolean isPlayerDisconnected(UUID playerId) {
        return playerId != null && disconnectedPlayers.contains(playerId);
    }

    /**
     * At most one ticket exists per origin mind. A second request returns the existing ticket's id
     * and leaves its spawn time as it was. A null mind or position yields null and schedules
     * nothing.
     */
    public UUID scheduleWorldRebirth(UUID originMindId, long spawnAt,
        String originDimension, BlockPos origin) {
        if (originMindId == null || origin == null)
            return null;
        for (WorldRebirthTicket ticket : rebirthTickets.values()) {
            if (originMindId.equals(ticket.originMindId()))
                return ticket.ticketId();
        }
        UUID ticketId = UUID.randomUUID();
        String dimension = originDimension == null || originDimension.isBlank()
            ? "minecraft:overworld" : originDimension;
        rebirthTickets.put(ticketId,
            new WorldRebirthTicket(ticketId, originMindId, spawnAt, dimension, origin.immutable()));
        setDirty();
        return ticketId;
    }

    /**
     * Returns the spawn time of the first ticket for the mind, or null when there is none.
     */
    public Long getWorldRebirthAt(UUID originMindId) {
        if (originMindId == null)
            return null;
        return rebirthTickets.values().stream()
            .filter(ticket -> originMindId.equals(ticket.originMindId())).map(WorldRebirthTicket::spawnAt)
            .findFirst().orElse(null);
    }

    /**
     * Due means a non-negative spawn time at or before gameTime; for example, at gameTime 1000 a
     * ticket for 1000 is due and one for 1001 is not. Anonymized tickets are left out here but are
     * included in getDueWorldRebirthTickets.
     */
    public Set<UUID> getDueRebirthTickets(long gameTime) {
        Set<UUID> result = new HashSet<>();
        rebirthTickets.values().forEach(ticket -> {
            if (ticket.spawnAt() >= 0L && gameTime >= ticket.spawnAt() && ticket.originMindId() != null)
                result.add(ticket.originMindId());
        });
        return result;
    }

    public List<WorldRebirthTicket> getDueWorldRebirthTickets(long gameTime) {
        List<WorldRebirthTicket> result = new ArrayList<>();
        for (WorldRebirthTicket ticket : rebirthTickets.values()) {
            if (ticket.spawnAt() >= 0L && gameTime >= ticket.spawnAt())
                result.add(ticket);
        }
        return result;
    }

    /**
     * Removes one ticket by its id, marking dirty only when it existed.
     */
    public void completeWorldRebirth(UUID ticketId) {
        if (ticketId != null && rebirthTickets.remove(ticketId) != null)
            setDirty();
    }

    /**
     * Removes every ticket whose origin is this mind.
     */
    public void cancelWorldRebirth(UUID originMindId) {
        if (originMindId != null
            && rebirthTickets.entrySet().removeIf(entry -> originMindId.equals(entry.getValue().originMindId())))
            setDirty();
    }

    public void clearWorldRebirthTickets() {
        if (!rebirthTickets.isEmpty()) {
            rebirthTickets.clear();
            setDirty();
        }
    }

    /**
     * Keeps the tickets of the given origin mind but drops the mind from them.
     */
    public void anonymizeWorldRebirthOrigin(UUID originMindId) {
        if (originMindId == null)
            return;
        boolean changed = false;
        // Iterates over a copy of the entries while each matching ticket is replaced by one with a
        // null origin and the same id, time and place.
        for (Map.Entry<UUID, WorldRebirthTicket> entry : new ArrayList<>(rebirthTickets.entrySet())) {
            WorldRebirthTicket ticket = entry.getValue();
            if (!originMindId.equals(ticket.originMindId()))
                continue;
            rebirthTickets.put(entry.getKey(), new WorldRebirthTicket(ticket.ticketId(), null,
                ticket.spawnAt(), ticket.originDimension(), ticket.origin()));
            changed = true;
        }
        if (changed)
            setDirty();
    }

    public int worldRebirthTicketCount() {
        return rebirthTickets.size();
    }

    public boolean isWorldRebirthEnabled() {
        return worldRebirthEnabled;
    }

    public void setWorldRebirthEnabled(boolean enabled) {
        // Marks the data dirty even when the value is unchanged.
        worldRebirthEnabled = enabled;
        setDirty();
    }

    /**
     * An unknown stored name falls back to REPLACE_PERMADEAD on every read, while the stored
     * string itself stays as it was.
     */
    public MindLifecycleRules.WorldRebirthMode getWorldRebirthMode() {
        try {
            return MindLifecycleRules.WorldRebirthMode.valueOf(worldRebirthMode);
        } catch (IllegalArgumentException invalidSavedMode) {
            return MindLifecycleRules.WorldRebirthMode.REPLACE_PERMADEAD;
        }
    }

    public void setWorldRebirthMode(MindLifecycleRules.WorldRebirthMode mode) {
        if (mode == null)
            return;
        worldRebirthMode = mode.name();
        setDirty();
    }

    public double getWorldRebirthMinutes() {
        return worldRebirthMinutes;
    }

    public void setWorldRebirthMinutes(double minutes) {
        // Clamped to between 0.1 and 14400 minutes; for example, 0 becomes 0.1 and 20000 becomes
        // 14400.
        worldRebirthMinutes = Math.max(0.1D, Math.min(14400.0D, minutes));
        setDirty();
    }

    public void recordLineage(String dimension, BlockPos pos, UUID mindId, int generation,
        boolean active) {
        // Ignores a missing or blank dimension, a null position or a null mind. Otherwise it
        // overwrites any record at the same place and marks dirty.
        if (dimension == null || dimension.isBlank() || pos == null || mindId == null)
            return;
        LineageRecord record =
            new LineageRecord(dimension, pos.immutable(), mindId, generation, active);
        lineage.put(lineageKey(dimension, pos), record);
        setDirty();
    }

    public LineageRecord getLineage(String dimension, BlockPos pos) {
        if (dimension == null || pos == null)
            return null;
        return lineage.get(lineageKey(dimension, pos));
    }

    /**
     * Removes and returns the record only when it belongs to the expected mind; a record held by
     * another mind stays untouched and null is returned.
     */
    public LineageRecord consumeLineage(String dimension, BlockPos pos, UUID expectedMindId) {
        if (dimension == null || pos == null || expectedMindId == null)
            return null;
        LineageRecord record = lineage.get(lineageKey(dimension, pos));
        if (record == null || !expectedMindId.equals(record.mindId()))
            return null;
        lineage.remove(lineageKey(dimension, pos));
        setDirty();
        return record;
    }

    /**
     * Inactive records do not count.
     */
    public boolean hasActiveLineageForMind(UUID mindId) {
        if (mindId == null)
            return false;
        return lineage.values().stream()
            .anyMatch(record -> record.active() && mindId.equals(record.mindId()));
    }

    public int countActiveLineageForMindGeneration(UUID mindId, int generation) {
        if (mindId == null)
            return 0;
        return (int) lineage.values().stream()
            .filter(record -> record.active() && mindId.equals(record.mindId())
                && record.generation() == generation)
            .count();
    }

    /**
     * Matches records in the same dimension within a cube of the given radius, bounds included.
     * With radius 2, an offset of (2, -2, 1) is included and (3, 0, 0) is not. A negative radius
     * gives an empty list.
     */
    public List<LineageRecord> findLineageNear(String dimension, BlockPos pos, int radius) {
        List<LineageRecord> out = new ArrayList<>();
        if (dimension == null || pos == null || radius < 0)
            return out;
        for (LineageRecord record : lineage.values()) {
            if (!dimension.equals(record.dimension()))
                continue;
            BlockPos recordPos = record.pos();
            if (Math.abs(recordPos.getX() - pos.getX()) <= radius
                && Math.abs(recordPos.getY() - pos.getY()) <= radius
                && Math.abs(recordPos.getZ() - pos.getZ()) <= radius)
                out.add(record);
        }
        return out;
    }

    /**
     * Sorted by dimension, then x, y and z, then the mind id as a string, so equal positions in
     * one dimension have a stable order.
     */
    public List<LineageRecord> getActiveLineageRecords() {
        return lineage.values().stream().filter(LineageRecord::active)
            .sorted(Comparator.comparing(LineageRecord::dimension)
                .thenComparingInt(record -> record.pos().getX())
                .thenComparingInt(record -> record.pos().getY())
                .thenComparingInt(record -> record.pos().getZ())
                .thenComparing(record -> record.mindId().toString()))
            .toList();
    }

    /**
     * Keeps the records but replaces each active one of this mind with an inactive copy.
     */
    public void deactivateLineageForMind(UUID mindId) {
        if (mindId == null)
            return;
        boolean changed = false;
        for (Map.Entry<String, LineageRecord> entry : new ArrayList<>(lineage.entrySet())) {
            LineageRecord record = entry.getValue();
            if (!mindId.equals(record.mindId()) || !record.active())
                continue;
            lineage.put(entry.getKey(), new LineageRecord(record.dimension(), record.pos(),
                record.mindId(), record.generation(), false));
            changed = true;
        }
        if (changed)
            setDirty();
    }

    /**
     * Removes every record of the mind, active or not.
     */
    public void removeLineageForMind(UUID mindId) {
        if (mindId != null && lineage.entrySet().removeIf(e -> mindId.equals(e.getValue().mindId())))
            setDirty();
    }

    /**
     * Turns a relation snapshot into the compound that readRelationSnapshot reads. Optional ids
     * inside major events are omitted when null rather than written as placeholders.
     */
    private static CompoundTag writeRelationSnapshot(MindRelationPersistenceRules.Snapshot snapshot) {
        CompoundTag itemTag = new CompoundTag();
        itemTag.putString("Pair", snapshot.pairKey());
        itemTag.putUUID("FirstMind", snapshot.firstMindId());
        itemTag.putUUID("SecondMind", snapshot.secondMindId());
        itemTag.putDouble("AttitudeFirstToSecond", snapshot.attitudeFirstToSecond());
        itemTag.putDouble("AttitudeSecondToFirst", snapshot.attitudeSecondToFirst());
        itemTag.putDouble("JealousyFirstToSecond", snapshot.jealousyFirstToSecond());
        itemTag.putDouble("JealousySecondToFirst", snapshot.jealousySecondToFirst());
        itemTag.putDouble("Tension", snapshot.tension());
        itemTag.putDouble("TerritorialPressure", snapshot.territorialPressure());
        itemTag.putString("State", snapshot.state().name());
        itemTag.putLong("LastHostile", snapshot.lastHostileTick());
        itemTag.putLong("LastStateChange", snapshot.lastStateChangeTick());
        itemTag.putLong("WarQualifiedUntil", snapshot.warQualifiedUntil());
        itemTag.putLong("BelowHostileSince", snapshot.belowHostileSince());
        itemTag.putLong("NeutralCandidateSince", snapshot.neutralCandidateSince());
        itemTag.putLong("TruceUntil", snapshot.truceUntil());
        ListTag majorEventsTag = new ListTag();
        for (MajorRelationEvent majorEvent : snapshot.majorEvents()) {
            CompoundTag eventTag = new CompoundTag();
            eventTag.putString("Reason", majorEvent.reason());
            if (majorEvent.sourceMindId() != null)
                eventTag.putUUID("SourceMind", majorEvent.sourceMindId());
            if (majorEvent.targetMindId() != null)
                eventTag.putUUID("TargetMind", majorEvent.targetMindId());
            if (majorEvent.playerId() != null)
                eventTag.putUUID("Player", majorEvent.playerId());
            eventTag.putLong("GameTime", majorEvent.gameTime());
            majorEventsTag.add(eventTag);
        }
        itemTag.put("MajorEvents", majorEventsTag);
        return itemTag;
    }

    /**
     * Takes the mind ids from "FirstMind" and "SecondMind" and falls back to parsing "Pair" when
     * either is missing. A pair that cannot be read, or that names the same mind twice, yields
     * null.
     */
    private static MindRelationPersistenceRules.Snapshot readRelationSnapshot(CompoundTag itemTag) {
        UUID first = itemTag.hasUUID("FirstMind") ? itemTag.getUUID("FirstMind") : null;
        UUID second = itemTag.hasUUID("SecondMind") ? itemTag.getUUID("SecondMind") : null;
        if (first == null || second == null) {
            UUID[] pair = parsePair(itemTag.getString("Pair"));
            if (pair == null)
                return null;
            first = pair[0];
            second = pair[1];
        }
        if (first.equals(second))
            return null;
        MindRelationState state = MindRelationState.NEUTRAL;
        // A missing or unknown state name falls back to NEUTRAL.
        String stateName = itemTag.getString("State");
        if (!stateName.isBlank()) {
            try {
                state = MindRelationState.valueOf(stateName);
            } catch (IllegalArgumentException ignored) {
                state = MindRelationState.NEUTRAL;
            }
        }
        List<MajorRelationEvent> history = new ArrayList<>();
        if (itemTag.contains("MajorEvents", Tag.TAG_LIST)) {
            ListTag majorEventsTag = itemTag.getList("MajorEvents", Tag.TAG_COMPOUND);
            for (int i = 0; i < majorEventsTag.size(); i++) {
                CompoundTag eventTag = majorEventsTag.getCompound(i);
                history.add(new MajorRelationEvent(eventTag.getString("Reason"),
                    eventTag.hasUUID("SourceMind") ? eventTag.getUUID("SourceMind") : null,
                    eventTag.hasUUID("TargetMind") ? eventTag.getUUID("TargetMind") : null,
                    eventTag.hasUUID("Player") ? eventTag.getUUID("Player") : null,
                    eventTag.getLong("GameTime")));
            }
        }
        // BelowHostileSince and NeutralCandidateSince default to -1 when absent, while the other
        // numeric fields read as 0 when missing.
        return new MindRelationPersistenceRules.Snapshot(first, second,
            itemTag.getDouble("AttitudeFirstToSecond"), itemTag.getDouble("AttitudeSecondToFirst"),
            itemTag.getDouble("JealousyFirstToSecond"), itemTag.getDouble("JealousySecondToFirst"),
            itemTag.getDouble("Tension"), itemTag.getDouble("TerritorialPressure"), state,
            itemTag.getLong("LastHostile"), itemTag.getLong("LastStateChange"),
            itemTag.getLong("WarQualifiedUntil"),
            itemTag.contains("BelowHostileSince") ? itemTag.getLong("BelowHostileSince") : -1L,
            itemTag.contains("NeutralCandidateSince") ? itemTag.getLong("NeutralCandidateSince") : -1L,
            itemTag.getLong("TruceUntil"), history);
    }

    /**
     * Writes a campaign snapshot under the keys readWarCampaignSnapshot expects. The declaring
     * mind is omitted when null, and each side's counters are written with a "First" or "Second"
     * prefix.
     */
    private static CompoundTag writeWarCampaignSnapshot(
        WarCampaignPersistenceRules.Snapshot snapshot) {
        CompoundTag itemTag = new CompoundTag();
        itemTag.putString("Pair", snapshot.pairKey());
        itemTag.putUUID("FirstMind", snapshot.firstMindId());
        itemTag.putUUID("SecondMind", snapshot.secondMindId());
        if (snapshot.declaringMindId() != null)
            itemTag.putUUID("DeclaringMind", snapshot.declaringMindId());
        itemTag.putLong("StartTick", snapshot.startTick());
        itemTag.putString("Phase", snapshot.phase().name());
        itemTag.putLong("PhaseStartTick", snapshot.phaseStartTick());
        itemTag.putLong("LastMeaningfulCombatTick", snapshot.lastMeaningfulCombatTick());
        itemTag.putDouble("Pressure", snapshot.pressure());
        itemTag.putLong("LastPhaseChangeTick", snapshot.lastPhaseChangeTick());
        itemTag.putLong("FirstUnitAttackPressureTick", snapshot.firstUnitAttackPressureTick());
        itemTag.putLong("SecondUnitAttackPressureTick", snapshot.secondUnitAttackPressureTick());
        writeSideCounters(itemTag, "First", snapshot.firstSideCounters());
        writeSideCounters(itemTag, "Second", snapshot.secondSideCounters());
        itemTag.putInt("FirstExhaustion", snapshot.firstExhaustion());
        itemTag.putInt("SecondExhaustion", snapshot.secondExhaustion());
        itemTag.putLong("FirstTerritorialHoldSince", snapshot.firstTerritorialHoldSince());
        itemTag.putLong("SecondTerritorialHoldSince", snapshot.secondTerritorialHoldSince());
        itemTag.putLong("LastBackgroundResolutionTick", snapshot.lastBackgroundResolutionTick());
        return itemTag;
    }

    /**
     * Resolves the pair like readRelationSnapshot does. A declaring mind that is neither side of
     * the pair is dropped to null, and a missing or unknown phase falls back to MOBILIZATION.
     */
    private static WarCampaignPersistenceRules.Snapshot readWarCampaignSnapshot(
        CompoundTag itemTag) {
        UUID first = itemTag.hasUUID("FirstMind") ? itemTag.getUUID("FirstMind") : null;
        UUID second = itemTag.hasUUID("SecondMind") ? itemTag.getUUID("SecondMind") : null;
        if (first == null || second == null) {
            UUID[] pair = parsePair(itemTag.getString("Pair"));
            if (pair == null) {
                return null;
            }
            first = pair[0];
            second = pair[1];
        }
        if (first.equals(second)) {
            return null;
        }
        UUID declaring = itemTag.hasUUID("DeclaringMind") ? itemTag.getUUID("DeclaringMind") : null;
        if (declaring != null && !declaring.equals(first) && !declaring.equals(second)) {
            declaring = null;
        }
        WarPhase phase = WarPhase.MOBILIZATION;
        String phaseName = itemTag.getString("Phase");
        if (!phaseName.isBlank()) {
            try {
                phase = WarPhase.valueOf(phaseName);
            } catch (IllegalArgumentException ignored) {
                phase = WarPhase.MOBILIZATION;
            }
        }
        // Fields introduced later in the format read as 0 when absent, through explicit contains
        // checks; fields read without a check also read as 0 when missing.
        return new WarCampaignPersistenceRules.Snapshot(first, second, declaring,
            itemTag.getLong("StartTick"), phase, itemTag.getLong("PhaseStartTick"),
            itemTag.getLong("LastMeaningfulCombatTick"), itemTag.getDouble("Pressure"),
            itemTag.getLong("LastPhaseChangeTick"),
            itemTag.contains("FirstUnitAttackPressureTick")
                ? itemTag.getLong("FirstUnitAttackPressureTick") : 0L,
            itemTag.contains("SecondUnitAttackPressureTick")
                ? itemTag.getLong("SecondUnitAttackPressureTick") : 0L,
            readSideCounters(itemTag, "First"), readSideCounters(itemTag, "Second"),
            itemTag.contains("FirstExhaustion") ? itemTag.getInt("FirstExhaustion") : 0,
            itemTag.contains("SecondExhaustion") ? itemTag.getInt("SecondExhaustion") : 0,
            itemTag.contains("FirstTerritorialHoldSince")
                ? itemTag.getLong("FirstTerritorialHoldSince") : 0L,
            itemTag.contains("SecondTerritorialHoldSince")
                ? itemTag.getLong("SecondTerritorialHoldSince") : 0L,
            itemTag.contains("LastBackgroundResolutionTick")
                ? itemTag.getLong("LastBackgroundResolutionTick") : 0L);
    }

    /**
     * A null counter set is written as EMPTY, so all four keys are always present for each prefix.
     */
    private static void writeSideCounters(CompoundTag itemTag, String prefix,
        WarCampaignRecord.SideCounters counters) {
        WarCampaignRecord.SideCounters safe =
            counters == null ? WarCampaignRecord.SideCounters.EMPTY : counters;
        itemTag.putInt(prefix + "UnitAttacks", safe.unitAttacks());
        itemTag.putInt(prefix + "UnitKills", safe.unitKills());
        itemTag.putInt(prefix + "CoreAttacks", safe.coreAttacks());
        itemTag.putInt(prefix + "CoreDestructions", safe.coreDestructions());
    }

    /**
     * Keys are the prefix joined to the counter name, such as "FirstUnitKills"; missing keys read
     * as 0.
     */
    private static WarCampaignRecord.SideCounters readSideCounters(CompoundTag itemTag,
        String prefix) {
        return new WarCampaignRecord.SideCounters(itemTag.getInt(prefix + "UnitAttacks"),
            itemTag.getInt(prefix + "UnitKills"), itemTag.getInt(prefix + "CoreAttacks"),
            itemTag.getInt(prefix + "CoreDestructions"));
    }

    /**
     * Returns an empty string for a null id or a mind paired with itself. Callers treat a blank
     * key as an invalid pair.
     */
    private static String relationKey(UUID first, UUID second) {
        if (first == null || second == null || first.equals(second))
            return "";
        return MindConflictRules.pairKey(first, second);
    }

    /**
     * Expects exactly two UUIDs separated by a vertical bar. The -1 limit keeps empty trailing
     * parts, so a value ending in the separator still splits into two parts and then fails UUID
     * parsing. Three parts, a malformed UUID or two equal ids give null.
     */
    private static UUID[] parsePair(String pairKey) {
        if (pairKey == null || pairKey.isBlank())
            return null;
        String[] parts = pairKey.split("\\|", -1);
        if (parts.length != 2)
            return null;
        try {
            UUID first = UUID.fromString(parts[0]);
            UUID second = UUID.fromString(parts[1]);
            if (first.equals(second))
                return null;
            return new UUID[] { first, second };
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Builds the lineage map key from the dimension and block coordinates; for example, dimension
     * "minecraft:overworld" at 10, 64, -3 gives "minecraft:overworld|10,64,-3".
     */
    private static String lineageKey(String dimension, BlockPos pos) {
        return dimension + "|" + pos.getX() + "," + pos.getY() + "," + pos.getZ();
    }

    /**
     * One lineage entry at a place; active is cleared by deactivateLineageForMind while the record
     * itself is kept.
     */
    public record LineageRecord(String dimension, BlockPos pos, UUID mindId, int generation,
        boolean active) {
    }

    /**
     * A scheduled rebirth. originMindId is null for anonymized tickets, and a negative spawnAt is
     * never reported as due.
     */
    public record WorldRebirthTicket(UUID ticketId, UUID originMindId, long spawnAt,
        String originDimension, BlockPos origin) {
    }
}
