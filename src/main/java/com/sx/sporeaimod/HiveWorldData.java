/*
 * Keeps one world's hive state as Minecraft SavedData. It holds life, death and respawn counters,
 * infection points, metamorphosis, cocoon and sacrifice flags at the top level, plus maps keyed by
 * mind UUID and by mind-and-player pairs. load rebuilds every field from NBT, save writes it back,
 * and each mutator calls setDirty so the world storage writes the change on its next save. Many
 * per-mind getters look in that mind's lifecycle compound first; only when the key is missing do
 * they fall back to a top-level field, and only for the primary mind, or else to a default. AI
 * routing selections are mirrored into MindAIRoutingRuntime.global() on load, set, merge, purge
 * and reset.
 */
package com.sx.sporeaimod;

import com.sx.sporeaimod.ai.MindAIRoutingRuntime;
import com.sx.sporeaimod.ai.MindAIRoutingSelection;
import com.sx.sporeaimod.inventory.MindGirlInventoryCapacity;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Callers should obtain the instance through get(ServerLevel) so every caller on a level shares
 * one object; creating one directly gives default state that the level's data storage never saves.
 */
public final class HiveWorldData extends SavedData {

    /**
     * Default life count: the starting value of remainingLives, the upper bound when clamping
     * loaded counters, and the fallback when the configured maximum cannot be read.
     */
    public static final int MAX_LIVES = 3;

    /**
     * Name under which the level's data storage files this data; changing it makes get() find no
     * saved file and start from a fresh instance.
     */
    public static final String DATA_NAME = "spore_ai_hive";

    /**
     * Top-level counters read as fallbacks for the primary mind; once a mind's lifecycle compound
     * has its own key, that key wins.
     */
    private int remainingLives = MAX_LIVES;
    private int deathCount = 0;
    /**
     * UUID of the tracked proto kept as a string, with an empty string meaning none;
     * isTrackedProto(Entity) compares string forms.
     */
    private String protoUuid = "";
    /**
     * Game tick at or after which the top-level respawn becomes ready; -1 means no respawn is
     * scheduled.
     */
    private long respawnAt = -1L;
    private boolean permanentlyDead = false;
    private boolean initialProtoSpawned = false;
    /**
     * -1 marks "not yet initialised"; getGlobalInfectionPoints replaces it with the configured
     * initial value on first read.
     */
    private int globalInfectionPoints = -1;
    private long hibernationUntil = 0L;
    /**
     * -1 means no rebirth is scheduled; load sets -1 explicitly when the key is missing.
     */
    private long rebirthTick = -1L;
    private java.util.UUID firstMaster = null;
    private java.util.UUID currentFavored = null;
    private int metamorphosisState = MetamorphosisManager.STATE_NONE;
    /**
     * -1 means no cocoon hatch is scheduled.
     */
    private long cocoonHatchTick = -1;
    private java.util.UUID cocoonEntityId = null;
    private boolean sacrificedTotem = false;
    private boolean sacrificedStar = false;
    private boolean sacrificedDragonEgg = false;
    private boolean hasRescued = false;
    private boolean mindGirlDormant = false;

    // 玩家亲和度存储
    private final Map<java.util.UUID, Double> playerAffections = new HashMap<>();
    /**
     * Per-player nutrient points; getPlayerPoints treats a missing player as 0.
     */
    private final Map<java.util.UUID, Integer> playerNutrients = new HashMap<>();
    /**
     * Memory tags held by reference: getPlayerMemory(UUID) hands out the stored tag itself, so
     * callers that edit it change saved state without marking the data dirty.
     */
    private final Map<java.util.UUID, CompoundTag> playerMemories = new HashMap<>();
    /**
     * Binds each player to at most one active mind; several players may share one mind.
     */
    private final Map<java.util.UUID, java.util.UUID> activeMindBindings = new HashMap<>();
    private final Map<java.util.UUID, String> mindNames = new HashMap<>();
    /**
     * Affection per mind-and-player pair; for the primary mind, getStoredAffection falls back to
     * playerAffections when no scoped entry exists.
     */
    private final Map<MindPlayerKey, Double> mindPlayerAffections = new HashMap<>();
    private final Map<MindPlayerKey, CompoundTag> mindPlayerMemories = new HashMap<>();
    /**
     * Favored player per mind; setFavoredPlayer removes the entry when given a null player.
     */
    private final Map<java.util.UUID, java.util.UUID> mindFavoredPlayers = new HashMap<>();
    private final Map<java.util.UUID, Integer> mindInfectionPoints = new HashMap<>();
    private final Map<java.util.UUID, Long> mindCalamityCooldowns = new HashMap<>();
    /**
     * Per-mind compound that holds most lifecycle keys (lives, proto id, recovery phase, flags,
     * cooldowns, body stage). lifecycle() creates entries on demand, so reads can add empty
     * compounds, and save then writes those minds out.
     */
    private final Map<java.util.UUID, CompoundTag> mindLifecycle = new HashMap<>();
    /**
     * Never holds an empty selection: both load and setMindAIRoutingSelection drop empty ones.
     */
    private final Map<java.util.UUID, MindAIRoutingSelection> mindAIRoutingSelections = new HashMap<>();
    /**
     * Revision counter per mind, used as an optimistic-concurrency check by
     * trySetMindAIRoutingSelection; a missing entry counts as 0.
     */
    private final Map<java.util.UUID, Long> mindAIRoutingRevisions = new HashMap<>();
    /**
     * Null until getOrCreatePrimaryMindId picks one, and reset to null when the primary mind is
     * purged.
     */
    private java.util.UUID primaryMindId = null;
    /**
     * 0 means needsMindIdentityMigration reports true; completeMindIdentityMigration and fullReset
     * set it to 1.
     */
    private int mindIdentityDataVersion = 0;

    /**
     * Builds a fresh instance, copies each stored key, rebuilds the four lists, repairs the life
     * counters and then rebuilds the AI routing runtime from the loaded selections.
     */
    public static HiveWorldData load(CompoundTag nbt, HolderLookup.Provider provider) {
        HiveWorldData data = new HiveWorldData();
        if (nbt.contains("RemainingLives")) {
            // Clamped to 0..MAX_LIVES: a stored 5 loads as 3 and a stored -2 as 0.
            data.remainingLives = clamp(nbt.getInt("RemainingLives"), 0, MAX_LIVES);
        }
        if (nbt.contains("DeathCount")) {
            // Death count is clamped to the same 0..MAX_LIVES range, which the life repair below
            // relies on.
            data.deathCount = clamp(nbt.getInt("DeathCount"), 0, MAX_LIVES);
        }
        // These reads are unguarded, so a missing key yields the tag's default of an empty string,
        // 0L or false.
        data.protoUuid = nbt.getString("ProtoUUID");
        data.respawnAt = nbt.getLong("RespawnAt");
        data.permanentlyDead = nbt.getBoolean("PermanentlyDead");
        data.initialProtoSpawned = nbt.getBoolean("InitialProtoSpawned");
        if (nbt.contains("GlobalInfectionPoints")) {
            data.globalInfectionPoints = nbt.getInt("GlobalInfectionPoints");
        }
        if (nbt.contains("HibernationUntil")) {
            data.hibernationUntil = nbt.getLong("HibernationUntil");
        }
        // An explicit -1 keeps "no rebirth scheduled" when the key is missing, since getLong would
        // return 0.
        if (nbt.contains("RebirthTick")) { 
            data.rebirthTick = nbt.getLong("RebirthTick"); 
        } else {
            data.rebirthTick = -1L;
        }
        if (nbt.hasUUID("FirstMaster")) data.firstMaster = nbt.getUUID("FirstMaster");
        if (nbt.hasUUID("CurrentFavored")) data.currentFavored = nbt.getUUID("CurrentFavored");
        if (nbt.contains("MetaState")) data.metamorphosisState = nbt.getInt("MetaState");
        if (nbt.contains("CocoonHatchTick")) data.cocoonHatchTick = nbt.getLong("CocoonHatchTick");
        if (nbt.hasUUID("CocoonId")) data.cocoonEntityId = nbt.getUUID("CocoonId");
        data.sacrificedTotem = nbt.getBoolean("SacrificedTotem");
        data.sacrificedStar = nbt.getBoolean("SacrificedStar");
        data.sacrificedDragonEgg = nbt.getBoolean("SacrificedDragonEgg");
        data.hasRescued = nbt.getBoolean("HasRescued");
        data.mindGirlDormant = nbt.getBoolean("MindGirlDormant");
        if (nbt.hasUUID("PrimaryMindUUID")) {
            data.primaryMindId = nbt.getUUID("PrimaryMindUUID");
        }
        if (nbt.contains("MindIdentityDataVersion")) {
            data.mindIdentityDataVersion = nbt.getInt("MindIdentityDataVersion");
        }
        // Key spelling must match the one save writes, or player affection, nutrients and memory
        // are lost on reload.
        if (nbt.contains("PlayerAffractions", Tag.TAG_LIST)) {
            ListTag list = nbt.getList("PlayerAffractions", Tag.TAG_COMPOUND);
            for (int i = 0; i < list.size(); i++) {
                CompoundTag tag = list.getCompound(i);
                // Each entry may carry any subset of the three values; only those present are
                // restored, mirroring save, which writes only keys that exist.
                if (tag.hasUUID("PlayerUUID")) {
                    java.util.UUID playerId = tag.getUUID("PlayerUUID");
                    if (tag.contains("Affection")) data.playerAffections.put(playerId, tag.getDouble("Affection"));
                    if (tag.contains("PlayerNutrients")) data.playerNutrients.put(playerId, tag.getInt("PlayerNutrients"));
                    if (tag.contains("Memory", Tag.TAG_COMPOUND)) data.playerMemories.put(playerId, tag.getCompound("Memory"));
                }
            }
        }
        // Restores per-mind identity data; entries without a MindUUID are skipped.
        if (nbt.contains("MindIdentities", Tag.TAG_LIST)) {
            ListTag list = nbt.getList("MindIdentities", Tag.TAG_COMPOUND);
            for (int i = 0; i < list.size(); i++) {
                CompoundTag tag = list.getCompound(i);
                if (!tag.hasUUID("MindUUID")) continue;
                java.util.UUID mindId = tag.getUUID("MindUUID");
                // The name is stored even when the entry has none, as an empty string.
                data.mindNames.put(mindId, tag.getString("Name"));
                if (tag.hasUUID("FavoredPlayer")) data.mindFavoredPlayers.put(mindId, tag.getUUID("FavoredPlayer"));
                if (tag.contains("InfectionPoints")) data.mindInfectionPoints.put(mindId, tag.getInt("InfectionPoints"));
                if (tag.contains("CalamityCooldownUntil")) data.mindCalamityCooldowns.put(mindId, tag.getLong("CalamityCooldownUntil"));
                if (tag.contains("Lifecycle", Tag.TAG_COMPOUND)) data.mindLifecycle.put(mindId, tag.getCompound("Lifecycle"));
                // Missing profile ids read as empty strings; only selections that report non-empty
                // are kept, matching what setMindAIRoutingSelection stores.
                MindAIRoutingSelection aiRoutingSelection = new MindAIRoutingSelection(
                        tag.getString("ProviderProfileId"),
                        tag.getString("RequestProfileId"));
                if (!aiRoutingSelection.isEmpty()) data.mindAIRoutingSelections.put(mindId, aiRoutingSelection);
                if (tag.contains("AIRoutingRevision")) {
                    // A negative stored revision is raised to 0, so later trySet calls can expect
                    // 0 or more.
                    data.mindAIRoutingRevisions.put(mindId, Math.max(0L, tag.getLong("AIRoutingRevision")));
                }
            }
        }
        if (nbt.contains("ActiveMindBindings", Tag.TAG_LIST)) {
            ListTag list = nbt.getList("ActiveMindBindings", Tag.TAG_COMPOUND);
            for (int i = 0; i < list.size(); i++) {
                CompoundTag tag = list.getCompound(i);
                // A binding needs both ids; half-filled entries are dropped.
                if (tag.hasUUID("PlayerUUID") && tag.hasUUID("MindUUID")) {
                    data.activeMindBindings.put(tag.getUUID("PlayerUUID"), tag.getUUID("MindUUID"));
                }
            }
        }
        if (nbt.contains("MindPlayerRelations", Tag.TAG_LIST)) {
            ListTag list = nbt.getList("MindPlayerRelations", Tag.TAG_COMPOUND);
            for (int i = 0; i < list.size(); i++) {
                CompoundTag tag = list.getCompound(i);
                // Relation entries need both ids to rebuild the composite key.
                if (!tag.hasUUID("MindUUID") || !tag.hasUUID("PlayerUUID")) continue;
                MindPlayerKey key = new MindPlayerKey(tag.getUUID("MindUUID"), tag.getUUID("PlayerUUID"));
                if (tag.contains("Affection")) data.mindPlayerAffections.put(key, tag.getDouble("Affection"));
                if (tag.contains("Memory", Tag.TAG_COMPOUND)) data.mindPlayerMemories.put(key, tag.getCompound("Memory"));
            }
        }
        // Repairs a zero life count that deaths do not explain: RemainingLives 0 with DeathCount 1
        // becomes 3 - 1 = 2 lives. After the clamp, only DeathCount 3 leaves remainingLives at 0.
        if (data.remainingLives <= 0 && data.deathCount < MAX_LIVES) {
            data.remainingLives = MAX_LIVES - data.deathCount;
        }
        // With no lives left, the primary state is forced to permanent death and its respawn
        // schedule is cleared, whatever the stored flags said.
        if (data.remainingLives <= 0) {
            data.permanentlyDead = true;
            data.respawnAt = -1L;
        }
        // Runs last so the shared runtime holds exactly this world's selections, with anything
        // left from a previously loaded world cleared.
        data.syncAllMindAIRoutingRuntime();
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag nbt, HolderLookup.Provider provider) {
        nbt.putInt("RemainingLives", remainingLives);
        nbt.putInt("DeathCount", deathCount);
        nbt.putString("ProtoUUID", protoUuid);
        nbt.putLong("RespawnAt", respawnAt);
        nbt.putBoolean("PermanentlyDead", permanentlyDead);
        nbt.putBoolean("InitialProtoSpawned", initialProtoSpawned);
        // Goes through the getter so the -1 sentinel is replaced by the configured initial value
        // before it is written; this also updates the field.
        nbt.putInt("GlobalInfectionPoints", getGlobalInfectionPoints());
        nbt.putLong("HibernationUntil", hibernationUntil);
        nbt.putLong("RebirthTick", rebirthTick);
        if (primaryMindId != null) nbt.putUUID("PrimaryMindUUID", primaryMindId);
        nbt.putInt("MindIdentityDataVersion", mindIdentityDataVersion);
        if (firstMaster != null) nbt.putUUID("FirstMaster", firstMaster);
        if (currentFavored != null) nbt.putUUID("CurrentFavored", currentFavored);
        nbt.putInt("MetaState", metamorphosisState);
        nbt.putLong("CocoonHatchTick", cocoonHatchTick);
        if (cocoonEntityId != null) nbt.putUUID("CocoonId", cocoonEntityId);
        nbt.putBoolean("SacrificedTotem", sacrificedTotem);
        nbt.putBoolean("SacrificedStar", sacrificedStar);
        nbt.putBoolean("SacrificedDragonEgg", sacrificedDragonEgg);
        nbt.putBoolean("HasRescued", hasRescued);
        nbt.putBoolean("MindGirlDormant", mindGirlDormant);
        ListTag list = new ListTag();
        // Uses the union of keys from all three player maps so a player with, say, only nutrients
        // still gets an entry; each entry writes only the values it has.
        java.util.Set<java.util.UUID> playerStateIds = new java.util.HashSet<>(playerAffections.keySet());
        playerStateIds.addAll(playerNutrients.keySet());
        playerStateIds.addAll(playerMemories.keySet());
        for (java.util.UUID playerId : playerStateIds) {
            CompoundTag tag = new CompoundTag();
            tag.putUUID("PlayerUUID", playerId);
            if (playerAffections.containsKey(playerId)) tag.putDouble("Affection", playerAffections.get(playerId));
            if (playerNutrients.containsKey(playerId)) tag.putInt("PlayerNutrients", playerNutrients.get(playerId));
            if (playerMemories.containsKey(playerId)) tag.put("Memory", playerMemories.get(playerId));
            list.add(tag);
        }
        nbt.put("PlayerAffractions", list);
        ListTag identityList = new ListTag();
        // Collects every mind id that has data in any per-mind map, including the ids inside
        // composite relation keys, so each gets an identity entry to hang its infection points,
        // cooldown, lifecycle and routing data on at load.
        java.util.Set<java.util.UUID> knownMindIds = new java.util.HashSet<>(mindNames.keySet());
        knownMindIds.addAll(activeMindBindings.values());
        for (MindPlayerKey key : mindPlayerAffections.keySet()) knownMindIds.add(key.mindId());
        for (MindPlayerKey key : mindPlayerMemories.keySet()) knownMindIds.add(key.mindId());
        knownMindIds.addAll(mindInfectionPoints.keySet());
        knownMindIds.addAll(mindCalamityCooldowns.keySet());
        knownMindIds.addAll(mindLifecycle.keySet());
        knownMindIds.addAll(mindAIRoutingSelections.keySet());
        knownMindIds.addAll(mindAIRoutingRevisions.keySet());
        for (java.util.UUID mindId : knownMindIds) {
            CompoundTag tag = new CompoundTag();
            tag.putUUID("MindUUID", mindId);
            // getMindName can assign or migrate the name and mark the data dirty while saving.
            tag.putString("Name", getMindName(mindId));
            java.util.UUID favored = mindFavoredPlayers.get(mindId);
            if (favored != null) tag.putUUID("FavoredPlayer", favored);
            if (mindInfectionPoints.containsKey(mindId)) tag.putInt("InfectionPoints", mindInfectionPoints.get(mindId));
            if (mindCalamityCooldowns.containsKey(mindId)) tag.putLong("CalamityCooldownUntil", mindCalamityCooldowns.get(mindId));
            if (mindLifecycle.containsKey(mindId)) tag.put("Lifecycle", mindLifecycle.get(mindId));
            MindAIRoutingSelection aiRoutingSelection = mindAIRoutingSelections.get(mindId);
            if (aiRoutingSelection != null) {
                // Blank profile ids are left out; load reads a missing id back as an empty string.
                if (!aiRoutingSelection.providerProfileId().isBlank()) {
                    tag.putString("ProviderProfileId", aiRoutingSelection.providerProfileId());
                }
                if (!aiRoutingSelection.requestProfileId().isBlank()) {
                    tag.putString("RequestProfileId", aiRoutingSelection.requestProfileId());
                }
            }
            long aiRoutingRevision = getMindAIRoutingRevision(mindId);
            // A revision of 0 is omitted; load and getMindAIRoutingRevision both treat a missing
            // revision as 0.
            if (aiRoutingRevision > 0L) tag.putLong("AIRoutingRevision", aiRoutingRevision);
            identityList.add(tag);
        }
        nbt.put("MindIdentities", identityList);
        ListTag bindingList = new ListTag();
        for (java.util.Map.Entry<java.util.UUID, java.util.UUID> binding : activeMindBindings.entrySet()) {
            CompoundTag tag = new CompoundTag();
            tag.putUUID("PlayerUUID", binding.getKey());
            tag.putUUID("MindUUID", binding.getValue());
            bindingList.add(tag);
        }
        nbt.put("ActiveMindBindings", bindingList);
        ListTag relationList = new ListTag();
        // Union of affection and memory keys so a pair with only one of the two is still saved.
        java.util.Set<MindPlayerKey> relationKeys = new java.util.HashSet<>(mindPlayerAffections.keySet());
        relationKeys.addAll(mindPlayerMemories.keySet());
        for (MindPlayerKey key : relationKeys) {
            CompoundTag tag = new CompoundTag();
            tag.putUUID("MindUUID", key.mindId());
            tag.putUUID("PlayerUUID", key.playerId());
            if (mindPlayerAffections.containsKey(key)) tag.putDouble("Affection", mindPlayerAffections.get(key));
            if (mindPlayerMemories.containsKey(key)) tag.put("Memory", mindPlayerMemories.get(key));
            relationList.add(tag);
        }
        nbt.put("MindPlayerRelations", relationList);
        return nbt;
    }

    /**
     * Returns the world to a fresh-start state. Unlike a new instance, it sets global infection
     * points from config at once and sets the identity version to 1, so no migration is requested.
     * It also clears the shared AI routing runtime.
     */
    public void fullReset() {
        remainingLives = MAX_LIVES;
        deathCount = 0;
        protoUuid = "";
        respawnAt = -1L;
        permanentlyDead = false;
        initialProtoSpawned = false;
        metamorphosisState = MetamorphosisManager.STATE_NONE;
        cocoonHatchTick = -1;
        cocoonEntityId = null;
        firstMaster = null;
        currentFavored = null;
        hasRescued = false;
        sacrificedTotem = false;
        sacrificedStar = false;
        sacrificedDragonEgg = false;
        mindGirlDormant = false;
        globalInfectionPoints = HiveConfig.INITIAL_INFECTION_POINTS.get();
        playerAffections.clear();
        playerNutrients.clear();
        playerMemories.clear();
        activeMindBindings.clear();
        mindNames.clear();
        mindPlayerAffections.clear();
        mindPlayerMemories.clear();
        mindFavoredPlayers.clear();
        mindInfectionPoints.clear();
        mindCalamityCooldowns.clear();
        mindLifecycle.clear();
        mindAIRoutingSelections.clear();
        mindAIRoutingRevisions.clear();
        MindAIRoutingRuntime.global().clearAll();
        primaryMindId = null;
        mindIdentityDataVersion = 1;
        rebirthTick = -1L;
        setDirty();
    }

    /**
     * computeIfAbsent builds the instance with the constructor when the level has no saved file
     * and with load otherwise, then keeps it in the level's storage. A newly constructed instance
     * starts at identity version 0, so needsMindIdentityMigration reports true.
     */
    public static HiveWorldData get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(
                new Factory<>(HiveWorldData::new, HiveWorldData::load),
                DATA_NAME
        );
    }

    /**
     * Returns the stored tag itself when present; when absent, the fresh tag is not stored, so
     * edits to it are lost unless passed to setPlayerMemory.
     */
    public CompoundTag getPlayerMemory(UUID playerUuid) {
        return playerMemories.getOrDefault(playerUuid, new CompoundTag());
    }

    /**
     * Stores the caller's tag by reference.
     */
    public void setPlayerMemory(UUID playerUuid, CompoundTag memory) {
        playerMemories.put(playerUuid, memory);
        setDirty();
    }

    /**
     * putIfAbsent keeps an existing name; a null or blank name becomes the mind's default name.
     * The data is marked dirty even when nothing changes.
     */
    public void registerMind(java.util.UUID mindId, String name) {
        if (mindId == null) return;
        mindNames.putIfAbsent(mindId, name == null || name.isBlank() ? MindIdentityManager.defaultName(mindId) : name);
        setDirty();
    }

    /**
     * Union of named minds, minds bound to players and minds with routing data; minds that appear
     * only in other per-mind maps are not included.
     */
    public java.util.Set<java.util.UUID> getKnownMindIds() {
        java.util.Set<java.util.UUID> result = new java.util.HashSet<>(mindNames.keySet());
        result.addAll(activeMindBindings.values());
        result.addAll(mindAIRoutingSelections.keySet());
        result.addAll(mindAIRoutingRevisions.keySet());
        return result;
    }

    public MindAIRoutingSelection getMindAIRoutingSelection(java.util.UUID mindId) {
        return mindId == null ? null : mindAIRoutingSelections.get(mindId);
    }

    public long getMindAIRoutingRevision(java.util.UUID mindId) {
        return mindId == null ? 0L : mindAIRoutingRevisions.getOrDefault(mindId, 0L);
    }

    /**
     * A null or empty selection removes the entry. The runtime is then synced with whatever is now
     * stored, null after a removal. This does not bump the revision; trySetMindAIRoutingSelection
     * does that.
     */
    public void setMindAIRoutingSelection(java.util.UUID mindId, MindAIRoutingSelection selection) {
        if (mindId == null) return;
        if (selection == null || selection.isEmpty()) {
            mindAIRoutingSelections.remove(mindId);
        } else {
            mindAIRoutingSelections.put(mindId, selection);
        }
        MindAIRoutingRuntime.global().sync(mindId, getMindAIRoutingSelection(mindId));
        setDirty();
    }

    /**
     * Compare-and-set: succeeds only when the stored revision still equals the one the caller
     * read, then stores the selection and increments the revision. Example: the caller read 4,
     * another writer moved it to 5, so a call with 4 returns false; a call with 5 stores the
     * selection and sets 6. Negative expectations always fail.
     */
    public boolean trySetMindAIRoutingSelection(
            java.util.UUID mindId,
            MindAIRoutingSelection selection,
            long expectedRevision) {
        if (mindId == null || expectedRevision < 0L
                || getMindAIRoutingRevision(mindId) != expectedRevision) {
            return false;
        }
        setMindAIRoutingSelection(mindId, selection);
        mindAIRoutingRevisions.put(mindId, expectedRevision + 1L);
        setDirty();
        return true;
    }

    /**
     * Clears the whole runtime first so ids of minds no longer present do not keep stale
     * selections.
     */
    private void syncAllMindAIRoutingRuntime() {
        MindAIRoutingRuntime runtime = MindAIRoutingRuntime.global();
        runtime.clearAll();
        for (java.util.Map.Entry<java.util.UUID, MindAIRoutingSelection> entry
                : mindAIRoutingSelections.entrySet()) {
            runtime.sync(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Returns the cached id, or picks one: any element of the known-id HashSet, whose order is not
     * defined, or a random UUID when no mind is known. It then registers the chosen mind. Because
     * isPrimaryMind and lifecycle(null) call this, plain reads can create and save a primary id.
     */
    public java.util.UUID getOrCreatePrimaryMindId() {
        if (primaryMindId != null) return primaryMindId;
        java.util.Set<java.util.UUID> known = getKnownMindIds();
        primaryMindId = known.isEmpty() ? UUID.randomUUID() : known.iterator().next();
        registerMind(primaryMindId, MindIdentityManager.defaultName(primaryMindId));
        setDirty();
        return primaryMindId;
    }

    public boolean isPrimaryMind(java.util.UUID mindId) {
        // Null is never primary; for any other id this may create the primary id as a side effect.
        return mindId != null && mindId.equals(getOrCreatePrimaryMindId());
    }

    /**
     * A null id gets a fixed fallback name. A missing name is stored as the default name.
     */
    public String getMindName(java.util.UUID mindId) {
        if (mindId == null) return "心智";
        String name = mindNames.computeIfAbsent(mindId, MindIdentityManager::defaultName);
        var lifecycle = mindLifecycle.get(mindId);
        // First-form naming runs once per mind: only while neither InitialBodyNameAssigned nor
        // PlayerNamed is set and the stored body stage uses the initial form. Setting the flag
        // stops later calls from renaming again.
        if (lifecycle != null && !lifecycle.getBoolean("InitialBodyNameAssigned")
                && !lifecycle.getBoolean("PlayerNamed")
                && MindBodyPresentation.usesInitialForm(
                        MindBodyStage.fromStoredName(lifecycle.getString("BodyStage")))) {
            name = MindBodyNames.initialName(name, MindIdentityManager.defaultName(mindId));
            mindNames.put(mindId, name);
            lifecycle.putBoolean("InitialBodyNameAssigned", true);
            setDirty();
        }
        // Name migration runs on each call that has a lifecycle compound, but stores and marks
        // dirty only when it returns a different name.
        if (lifecycle != null) {
            String migrated = MindBodyNames.migrateLegacyName(
                    name, lifecycle.getBoolean("InitialBodyNameAssigned"),
                    lifecycle.getBoolean("PlayerNamed"));
            if (!name.equals(migrated)) {
                name = migrated;
                mindNames.put(mindId, name);
                setDirty();
            }
        }
        return name;
    }

    /**
     * Blank names are ignored and others are trimmed. Setting PlayerNamed stops getMindName from
     * applying its automatic first-form name afterwards.
     */
    public void setMindName(java.util.UUID mindId, String name) {
        if (mindId == null || name == null || name.isBlank()) return;
        mindNames.put(mindId, name.trim());
        lifecycle(mindId).putBoolean("PlayerNamed", true);
        setDirty();
    }

    /**
     * Records dimension, block position and whether the entity is humanoid in the mind's
     * lifecycle. The dimension is the full resource location, such as "minecraft:overworld".
     */
    public void rememberMindLocation(java.util.UUID mindId, Entity entity) {
        if (mindId == null || entity == null) return;
        var tag = lifecycle(mindId);
        String dimension = entity.level().dimension().location().toString();
        int x = entity.blockPosition().getX(), y = entity.blockPosition().getY(), z = entity.blockPosition().getZ();
        boolean human = entity instanceof HumanoidMindEntity;
        // Returns early when nothing changed, so calling this every tick does not mark the data
        // dirty each time.
        if (dimension.equals(tag.getString("LastKnownDimension")) && x == tag.getInt("LastKnownX")
                && y == tag.getInt("LastKnownY") && z == tag.getInt("LastKnownZ")
                && human == tag.getBoolean("LastKnownHuman")) {
            return;
        }
        tag.putString("LastKnownDimension", dimension);
        tag.putInt("LastKnownX", x);
        tag.putInt("LastKnownY", y);
        tag.putInt("LastKnownZ", z);
        tag.putBoolean("LastKnownHuman", human);
        setDirty();
    }

    public record MindLocation(String dimension, int x, int y, int z, boolean human) {}

    /**
     * A blank stored dimension means no location was ever recorded, giving null. The lookup itself
     * creates the lifecycle compound if it is missing.
     */
    public MindLocation getLastKnownMindLocation(java.util.UUID mindId) {
        var tag = lifecycle(mindId);
        String dimension = tag.getString("LastKnownDimension");
        if (dimension.isBlank()) return null;
        return new MindLocation(dimension, tag.getInt("LastKnownX"), tag.getInt("LastKnownY"),
                tag.getInt("LastKnownZ"), tag.getBoolean("LastKnownHuman"));
    }

    public String getLastKnownMindPosition(java.util.UUID mindId) {
        MindLocation location = getLastKnownMindLocation(mindId);
        if (location == null) return null;
        // Drops the namespace before the first colon: "minecraft:the_nether" becomes "the_nether".
        // The result then reads like "[the_nether] X:10 Y:64 Z:-3" followed by the fixed suffix.
        int separator = location.dimension().indexOf(':');
        String shortDimension = separator >= 0 ? location.dimension().substring(separator + 1) : location.dimension();
        return String.format("[%s] X:%d Y:%d Z:%d（最后记录）",
                shortDimension, location.x(), location.y(), location.z());
    }

    public java.util.UUID getActiveMind(java.util.UUID playerId) {
        return activeMindBindings.get(playerId);
    }

    /**
     * Replaces any earlier binding for the player and registers the mind under its default name if
     * it has none.
     */
    public void setActiveMind(java.util.UUID playerId, java.util.UUID mindId) {
        if (playerId == null || mindId == null) return;
        activeMindBindings.put(playerId, mindId);
        registerMind(mindId, MindIdentityManager.defaultName(mindId));
        setDirty();
    }

    public void clearActiveMind(java.util.UUID playerId) {
        if (playerId == null) return;
        // Marks dirty only when a binding was actually removed.
        if (activeMindBindings.remove(playerId) != null) setDirty();
    }

    /**
     * Removes every binding that points at the mind and returns the affected players, so the
     * caller can notify or rebind them; a null mind returns an empty set.
     */
    public java.util.Set<java.util.UUID> clearActiveMindBindingsFor(java.util.UUID mindId) {
        java.util.Set<java.util.UUID> clearedPlayers = new java.util.HashSet<>();
        if (mindId == null) return clearedPlayers;
        activeMindBindings.entrySet().removeIf(entry -> {
            boolean remove = mindId.equals(entry.getValue());
            if (remove) clearedPlayers.add(entry.getKey());
            return remove;
        });
        if (!clearedPlayers.isEmpty()) setDirty();
        return clearedPlayers;
    }

    public boolean needsMindIdentityMigration() {
        return mindIdentityDataVersion < 1;
    }

    public void completeMindIdentityMigration() {
        if (mindIdentityDataVersion >= 1) return;
        mindIdentityDataVersion = 1;
        setDirty();
    }

    /**
     * Folds every record of source into target and leaves source with no data. Both body stages
     * are read first because the lifecycle merge below overwrites the target's BodyStage key.
     */
    public void mergeMindIdentity(java.util.UUID source, java.util.UUID target) {
        if (source == null || target == null || source.equals(target)) return;
        MindBodyStage sourceBodyStage = getBodyStage(source);
        MindBodyStage targetBodyStage = getBodyStage(target);
        Map<MindPlayerKey, Double> movedAffections = new HashMap<>();
        for (var entry : mindPlayerAffections.entrySet()) {
            if (entry.getKey().mindId().equals(source)) {
                movedAffections.put(new MindPlayerKey(target, entry.getKey().playerId()), entry.getValue());
            }
        }
        // Source entries are re-keyed to target and put after the removal, so for a player known
        // to both minds the source's affection replaces the target's.
        mindPlayerAffections.keySet().removeIf(key -> key.mindId().equals(source));
        mindPlayerAffections.putAll(movedAffections);

        Map<MindPlayerKey, CompoundTag> movedMemories = new HashMap<>();
        for (var entry : mindPlayerMemories.entrySet()) {
            if (entry.getKey().mindId().equals(source)) {
                // Memories are copied rather than moved by reference.
                movedMemories.put(new MindPlayerKey(target, entry.getKey().playerId()), entry.getValue().copy());
            }
        }
        mindPlayerMemories.keySet().removeIf(key -> key.mindId().equals(source));
        mindPlayerMemories.putAll(movedMemories);

        // For favored player, infection points and calamity cooldown, the source's value replaces
        // the target's whenever the source has one.
        java.util.UUID favored = mindFavoredPlayers.remove(source);
        if (favored != null) mindFavoredPlayers.put(target, favored);
        Integer infection = mindInfectionPoints.remove(source);
        if (infection != null) mindInfectionPoints.put(target, infection);
        Long cooldown = mindCalamityCooldowns.remove(source);
        if (cooldown != null) mindCalamityCooldowns.put(target, cooldown);
        var sourceLifecycle = mindLifecycle.remove(source);
        // CompoundTag.merge lets the source's lifecycle keys overwrite the target's keys of the
        // same name; the body stage is then recomputed from both original stages.
        if (sourceLifecycle != null) lifecycle(target).merge(sourceLifecycle.copy());
        setBodyStage(target, MindBodyStageRules.merge(sourceBodyStage, targetBodyStage));
        long sourceRoutingRevision = getMindAIRoutingRevision(source);
        long targetRoutingRevision = getMindAIRoutingRevision(target);
        MindAIRoutingSelection routingSelection = mindAIRoutingSelections.remove(source);
        // A routing selection moves only when the target has none, and the target's revision then
        // becomes the larger of the two plus one: source 3 and target 5 give 6. Otherwise the
        // target keeps its own selection and revision.
        boolean migratedRoutingSelection = routingSelection != null
                && !mindAIRoutingSelections.containsKey(target);
        if (migratedRoutingSelection) {
            mindAIRoutingSelections.put(target, routingSelection);
            mindAIRoutingRevisions.put(target,
                    Math.max(sourceRoutingRevision, targetRoutingRevision) + 1L);
        }
        // The source's revision and runtime entry are dropped and the target's runtime entry is
        // resynced, so neither id keeps a stale routing choice.
        mindAIRoutingRevisions.remove(source);
        MindAIRoutingRuntime.global().clear(source);
        MindAIRoutingRuntime.global().sync(target, mindAIRoutingSelections.get(target));

        String sourceName = mindNames.remove(source);
        // A name other than the source's default name moves to the target; otherwise the target
        // keeps its name or gets its default.
        if (sourceName != null && !sourceName.equals(MindIdentityManager.defaultName(source))) {
            mindNames.put(target, sourceName);
        } else {
            mindNames.putIfAbsent(target, MindIdentityManager.defaultName(target));
        }
        // Players bound to source are rebound to target, and the primary role moves with the
        // merge.
        activeMindBindings.replaceAll((playerId, mindId) -> source.equals(mindId) ? target : mindId);
        if (source.equals(primaryMindId)) primaryMindId = target;
        setDirty();
    }

    /**
     * Scoped value first; only the primary mind falls back to the top-level player map. Example: a
     * non-primary mind with no entry for a player returns defaultValue even if playerAffections
     * has one.
     */
    public double getStoredAffection(java.util.UUID mindId, java.util.UUID playerId, double defaultValue) {
        MindPlayerKey key = new MindPlayerKey(mindId, playerId);
        Double scoped = mindPlayerAffections.get(key);
        if (scoped != null) return scoped;
        return isPrimaryMind(mindId) ? playerAffections.getOrDefault(playerId, defaultValue) : defaultValue;
    }

    public void setStoredAffection(java.util.UUID mindId, java.util.UUID playerId, double affection) {
        mindPlayerAffections.put(new MindPlayerKey(mindId, playerId), affection);
        setDirty();
    }

    /**
     * True when the pair has scoped affection or memory, or the player is this mind's favored
     * player. The primary mind also counts top-level affection, memory or the current favored
     * player.
     */
    public boolean hasMindPlayerRelationship(java.util.UUID mindId, java.util.UUID playerId) {
        if (mindId == null || playerId == null) return false;
        MindPlayerKey key = new MindPlayerKey(mindId, playerId);
        if (mindPlayerAffections.containsKey(key) || mindPlayerMemories.containsKey(key)) {
            return true;
        }
        java.util.UUID favored = mindFavoredPlayers.get(mindId);
        if (playerId.equals(favored)) return true;
        if (!isPrimaryMind(mindId)) return false;
        return playerAffections.containsKey(playerId)
                || playerMemories.containsKey(playerId)
                || playerId.equals(currentFavored);
    }

    /**
     * The scoped tag is returned by reference, but the primary mind's fallback tag is a copy.
     * Edits to the copy reach storage only through setPlayerMemory(mindId, playerId, memory).
     */
    public CompoundTag getPlayerMemory(java.util.UUID mindId, java.util.UUID playerId) {
        CompoundTag scoped = mindPlayerMemories.get(new MindPlayerKey(mindId, playerId));
        if (scoped != null) return scoped;
        if (!isPrimaryMind(mindId)) return new CompoundTag();
        CompoundTag legacy = playerMemories.get(playerId);
        return legacy == null ? new CompoundTag() : legacy.copy();
    }

    public void setPlayerMemory(java.util.UUID mindId, java.util.UUID playerId, CompoundTag memory) {
        mindPlayerMemories.put(new MindPlayerKey(mindId, playerId), memory);
        setDirty();
    }

    /**
     * Strips this mind's own lines from every memory it holds, and for the primary mind from the
     * top-level memories too. Tags are edited in place, and the data is marked dirty only if
     * something changed.
     */
    public void discardHiveExpressionHistory(java.util.UUID mindId) {
        if (mindId == null) return;
        boolean changed = false;
        for (var entry : mindPlayerMemories.entrySet()) {
            if (entry.getKey().mindId().equals(mindId)) {
                changed |= discardHiveExpressionHistory(entry.getValue());
            }
        }
        if (isPrimaryMind(mindId)) {
            for (CompoundTag memory : playerMemories.values()) {
                changed |= discardHiveExpressionHistory(memory);
            }
        }
        if (changed) setDirty();
    }

    /**
     * Keeps only PLAYER turns in Conversation and deletes RecentMessages and LastMessage. Example:
     * turns PLAYER, other, PLAYER leave two turns. The list is rewritten only when its size
     * changed.
     */
    private static boolean discardHiveExpressionHistory(CompoundTag memory) {
        if (memory == null) return false;
        boolean changed = false;
        if (memory.contains("Conversation", Tag.TAG_LIST)) {
            ListTag existing = memory.getList("Conversation", Tag.TAG_COMPOUND);
            ListTag retained = new ListTag();
            for (int i = 0; i < existing.size(); i++) {
                CompoundTag turn = existing.getCompound(i);
                if ("PLAYER".equals(turn.getString("Speaker"))) {
                    retained.add(turn.copy());
                }
            }
            if (retained.size() != existing.size()) {
                memory.put("Conversation", retained);
                changed = true;
            }
        }
        if (memory.contains("RecentMessages")) {
            memory.remove("RecentMessages");
            changed = true;
        }
        if (memory.contains("LastMessage")) {
            memory.remove("LastMessage");
            changed = true;
        }
        return changed;
    }

    /**
     * Returns a new map, so callers can change it without touching stored affections.
     */
    public Map<java.util.UUID, Double> getAffectionsForMind(java.util.UUID mindId) {
        Map<java.util.UUID, Double> result = new HashMap<>();
        for (var entry : mindPlayerAffections.entrySet()) {
            if (entry.getKey().mindId().equals(mindId)) result.put(entry.getKey().playerId(), entry.getValue());
        }
        return result;
    }

    public java.util.UUID getFavoredPlayer(java.util.UUID mindId) { return mindFavoredPlayers.get(mindId); }

    public void setFavoredPlayer(java.util.UUID mindId, java.util.UUID playerId) {
        if (mindId == null) return;
        if (playerId == null) mindFavoredPlayers.remove(mindId);
        else mindFavoredPlayers.put(mindId, playerId);
        setDirty();
    }

    /**
     * Null resolves to the global points. A mind's own entry wins, the primary mind falls back to
     * the global points, and any other mind starts at the configured initial value.
     */
    public int getMindInfectionPoints(java.util.UUID mindId) {
        if (mindId == null) return getGlobalInfectionPoints();
        Integer scoped = mindInfectionPoints.get(mindId);
        if (scoped != null) return scoped;
        return isPrimaryMind(mindId) ? getGlobalInfectionPoints() : HiveConfig.INITIAL_INFECTION_POINTS.get();
    }

    public void setMindInfectionPoints(java.util.UUID mindId, int points) {
        if (mindId == null) return;
        // Raising a mind above the weak-nutrient threshold invalidates it as a raid target; the
        // null check skips this when that config value is absent.
        if (WarCoreRaidConfig.WEAK_NUTRIENTS != null
                && points > WarCoreRaidConfig.WEAK_NUTRIENTS.get()) {
            WarCoreRaidAutonomy.invalidateTarget(mindId);
        }
        mindInfectionPoints.put(mindId, points);
        // Keeps the top-level global points in step with the primary mind's entry.
        if (isPrimaryMind(mindId)) globalInfectionPoints = points;
        setDirty();
    }

    /**
     * Returns 0 without changes for null, unknown or permanently dead minds. Otherwise
     * MindConflictAbsorptionRules.claim decides the grant from the victim, lifecycle state, time,
     * reward, cap, window and current balance. The new balance is summed as a long, then narrowed
     * to int.
     */
    public int absorbConflictKill(UUID mindId, CompoundTag victim, long now,
                                  int reward, int cap, int seconds) {
        if (mindId == null || !getKnownMindIds().contains(mindId) || isPermanentlyDead(mindId)) return 0;
        int balance = getMindInfectionPoints(mindId);
        CompoundTag state = lifecycle(mindId);
        int granted = MindConflictAbsorptionRules.claim(
                victim, state, true, now, reward, cap, seconds, balance);
        if (granted > 0) setMindInfectionPoints(mindId, (int) ((long) balance + granted));
        // Marked dirty even when nothing was granted, since claim receives the lifecycle compound
        // and may have changed it.
        setDirty();
        return granted;
    }

    /**
     * Takes points only when the balance covers the amount: a balance of 10 with amount 4 leaves
     * 6, and amount 12 returns false with no change. Negative amounts fail, and zero succeeds
     * without touching anything.
     */
    public boolean tryDeductMindInfectionPoints(java.util.UUID mindId, int amount) {
        if (mindId == null || amount < 0) return false;
        if (amount == 0) return true;
        int points = getMindInfectionPoints(mindId);
        if (points < amount) return false;
        mindInfectionPoints.put(mindId, points - amount);
        if (isPrimaryMind(mindId)) globalInfectionPoints = points - amount;
        setDirty();
        return true;
    }

    public long getCalamityCooldownUntil(java.util.UUID mindId) {
        return mindId == null ? 0L : mindCalamityCooldowns.getOrDefault(mindId, 0L);
    }

    /**
     * Reads through mindLifecycle.get, so asking about a mind with no lifecycle does not create
     * one.
     */
    public java.util.UUID getManagedWombId(java.util.UUID mindId) {
        return mindId == null ? null : CalamityWombLease.read(mindLifecycle.get(mindId));
    }

    public boolean claimManagedWomb(java.util.UUID mindId, java.util.UUID wombId) {
        if (mindId == null || wombId == null) return false;
        var state = lifecycle(mindId);
        // The claim is refused, with no write, when CalamityWombLease.claim rejects it.
        if (!CalamityWombLease.claim(state, wombId)) return false;
        setDirty();
        return true;
    }

    public void releaseManagedWomb(java.util.UUID mindId, java.util.UUID wombId) {
        if (mindId == null) return;
        if (CalamityWombLease.release(mindLifecycle.get(mindId), wombId, true)) setDirty();
    }

    public void setCalamityCooldownUntil(java.util.UUID mindId, long tick) {
        if (mindId == null) return;
        mindCalamityCooldowns.put(mindId, tick);
        setDirty();
    }

    /**
     * Uses get rather than lifecycle(), so a missing mind reads as 0 without adding an entry.
     */
    public long getWarCalamityCooldownUntil(java.util.UUID mindId) {
        if (mindId == null) return 0L;
        var tag = mindLifecycle.get(mindId);
        return tag == null ? 0L : tag.getLong("WarCalamityCooldownUntil");
    }

    public void setWarCalamityCooldownUntil(java.util.UUID mindId, long tick) {
        if (mindId == null) return;
        var tag = lifecycle(mindId);
        // A tick of 0 or less removes the key, which reads back as 0, meaning no cooldown.
        if (tick <= 0L) tag.remove("WarCalamityCooldownUntil");
        else tag.putLong("WarCalamityCooldownUntil", tick);
        setDirty();
    }

    public long getProtoPursuitCooldownUntil(java.util.UUID mindId) {
        if (mindId == null) return 0L;
        var tag = lifecycle(mindId);
        return tag.contains("ProtoPursuitCooldownUntil")
                ? tag.getLong("ProtoPursuitCooldownUntil") : 0L;
    }

    public void setProtoPursuitCooldownUntil(java.util.UUID mindId, long tick) {
        if (mindId == null) return;
        var tag = lifecycle(mindId);
        if (tick <= 0L) tag.remove("ProtoPursuitCooldownUntil");
        else tag.putLong("ProtoPursuitCooldownUntil", tick);
        setDirty();
    }

    /**
     * The mind's own key wins; the primary mind falls back to the top-level hibernation tick and
     * other minds to 0. A null id resolves to the primary mind.
     */
    public long getHibernationUntil(java.util.UUID mindId) {
        var tag = lifecycle(mindId);
        if (tag.contains("HibernationUntil")) return tag.getLong("HibernationUntil");
        return isPrimaryMind(mindId) ? hibernationUntil : 0L;
    }

    public void setHibernationUntil(java.util.UUID mindId, long tick) {
        lifecycle(mindId).putLong("HibernationUntil", tick);
        setDirty();
    }

    /**
     * Null resolves to the primary mind, creating its id if needed. Missing compounds are created
     * and stored, so every caller gets a live, persistent tag to edit.
     */
    private CompoundTag lifecycle(java.util.UUID mindId) {
        java.util.UUID resolved = mindId == null ? getOrCreatePrimaryMindId() : mindId;
        return mindLifecycle.computeIfAbsent(resolved, ignored -> new CompoundTag());
    }

    /**
     * Floors the result at 1 and returns MAX_LIVES when reading the config value throws
     * IllegalStateException.
     */
    private static int configuredMaxLives() {
        try { return Math.max(1, MindLifeRules.maxLives(HiveConfig.MAX_REVIVE_COUNT.get())); }
        catch (IllegalStateException ignored) { return MAX_LIVES; }
    }

    /**
     * setBodyStage stores CORE_ONLY as a missing key, so an empty string is what fromStoredName
     * receives for that stage.
     */
    public MindBodyStage getBodyStage(java.util.UUID mindId) {
        var tag = lifecycle(mindId);
        return MindBodyStage.fromStoredName(tag.getString("BodyStage"));
    }

    /**
     * A missing value counts as one page, and the stored count is normalised by
     * MindGirlInventoryCapacity.storedPages.
     */
    public int getMindGirlInventoryPages(java.util.UUID mindId) {
        if (mindId == null) return 1;
        var tag = lifecycle(mindId);
        int stored = tag.contains("InventoryPages") ? tag.getInt("InventoryPages")
                : 1;
        return MindGirlInventoryCapacity.storedPages(stored);
    }

    /**
     * Compare-and-set on the page count: the caller passes the count it saw, and the upgrade adds
     * exactly one page. Example: expected 2 and current 2, with room under the configured maximum,
     * stores 3; expected 2 while current is already 3 returns false.
     */
    public boolean tryUpgradeMindGirlInventory(java.util.UUID mindId, int expectedPages,
                                               int configuredMaximumPages) {
        if (mindId == null) return false;
        var tag = lifecycle(mindId);
        int currentPages = getMindGirlInventoryPages(mindId);
        if (currentPages != expectedPages
                || !MindGirlInventoryCapacity.canUpgrade(currentPages, configuredMaximumPages)) {
            return false;
        }
        tag.putInt("InventoryPages", currentPages + 1);
        setDirty();
        return true;
    }

    /**
     * Sanitises stored values: negative conversation counts become 0, a missing last-conversation
     * tick becomes -1, and non-finite or negative travel becomes 0. A missing Humanization tag
     * reads as empty without being stored.
     */
    public MindHumanizationRules.Progress getHumanizationProgress(java.util.UUID mindId) {
        CompoundTag p = lifecycle(mindId).getCompound("Humanization");
        return new MindHumanizationRules.Progress(
                Math.max(0, p.getInt("Conversations")),
                p.contains("LastConversation") ? p.getLong("LastConversation") : -1L,
                Double.isFinite(p.getDouble("Travel")) ? Math.max(0D, p.getDouble("Travel")) : 0D,
                p.getBoolean("Communication"), p.getBoolean("Companionship"), p.getBoolean("Crisis"));
    }

    public void setHumanizationProgress(java.util.UUID mindId,
                                        MindHumanizationRules.Progress progress) {
        // An unchanged progress value is skipped so repeated updates do not mark the data dirty.
        if (mindId == null || progress == null
                || progress.equals(getHumanizationProgress(mindId))) return;
        CompoundTag p = new CompoundTag();
        p.putInt("Conversations", progress.conversations());
        p.putLong("LastConversation", progress.lastConversationTick());
        p.putDouble("Travel", progress.travel());
        p.putBoolean("Communication", progress.communication());
        p.putBoolean("Companionship", progress.companionship());
        p.putBoolean("Crisis", progress.crisis());
        lifecycle(mindId).put("Humanization", p);
        setDirty();
    }

    /**
     * Null becomes CORE_ONLY, which is stored by removing the key; other stages are stored by enum
     * name.
     */
    public void setBodyStage(java.util.UUID mindId, MindBodyStage stage) {
        var tag = lifecycle(mindId);
        MindBodyStage resolved = stage == null ? MindBodyStage.CORE_ONLY : stage;
        if (resolved == MindBodyStage.CORE_ONLY) tag.remove("BodyStage");
        else tag.putString("BodyStage", resolved.name());
        setDirty();
    }

    /**
     * Reconciles the stored stage with the metamorphosis state and whether a legal humanoid body
     * exists, and writes only when the result differs from the current stage.
     */
    public MindBodyStage migrateLegacyBodyStage(java.util.UUID mindId, boolean hasLegalHumanoidBody) {
        MindBodyStage current = getBodyStage(mindId);
        MindBodyStage migrated = MindBodyPresentation.reconcileStoredStage(
                lifecycle(mindId).getString("BodyStage"), getMetaState(mindId) == MetamorphosisManager.STATE_HUMAN, hasLegalHumanoidBody);
        if (migrated != current) setBodyStage(mindId, migrated);
        return migrated;
    }

    /**
     * A per-mind MetaState key wins; the primary mind falls back to the top-level state and other
     * minds to STATE_NONE.
     */
    public int getMetaState(java.util.UUID mindId) {
        var tag = lifecycle(mindId);
        if (tag.contains("MetaState")) return tag.getInt("MetaState");
        return isPrimaryMind(mindId) ? metamorphosisState : MetamorphosisManager.STATE_NONE;
    }

    public void setMetaState(java.util.UUID mindId, int value) {
        lifecycle(mindId).putInt("MetaState", value);
        setDirty();
    }

    public boolean isMindGirlDormant(java.util.UUID mindId) {
        var tag = lifecycle(mindId);
        if (tag.contains("Dormant")) return tag.getBoolean("Dormant");
        return isPrimaryMind(mindId) && mindGirlDormant;
    }

    public void setMindGirlDormant(java.util.UUID mindId, boolean value) {
        lifecycle(mindId).putBoolean("Dormant", value);
        setDirty();
    }

    /**
     * The lifecycle keys Totem, Star, DragonEgg and Rescued differ from the top-level NBT names;
     * each reads the mind's key when present, otherwise the top-level flag for the primary mind
     * only.
     */
    public boolean hasSacrificedTotem(java.util.UUID mindId) {
        var s = lifecycle(mindId);
        return s.contains("Totem") ? s.getBoolean("Totem") : isPrimaryMind(mindId) && sacrificedTotem;
    }

    public void setSacrificedTotem(java.util.UUID mindId, boolean value) {
        lifecycle(mindId).putBoolean("Totem", value);
        setDirty();
    }

    public boolean hasSacrificedStar(java.util.UUID mindId) {
        var s = lifecycle(mindId);
        return s.contains("Star") ? s.getBoolean("Star") : isPrimaryMind(mindId) && sacrificedStar;
    }

    public void setSacrificedStar(java.util.UUID mindId, boolean value) {
        lifecycle(mindId).putBoolean("Star", value);
        setDirty();
    }

    public boolean hasSacrificedDragonEgg(java.util.UUID mindId) {
        var s = lifecycle(mindId);
        return s.contains("DragonEgg") ? s.getBoolean("DragonEgg")
                : isPrimaryMind(mindId) && sacrificedDragonEgg;
    }

    public void setSacrificedDragonEgg(java.util.UUID mindId, boolean value) {
        lifecycle(mindId).putBoolean("DragonEgg", value);
        setDirty();
    }

    public boolean hasRescued(java.util.UUID mindId) {
        var s = lifecycle(mindId);
        return s.contains("Rescued") ? s.getBoolean("Rescued") : isPrimaryMind(mindId) && hasRescued;
    }

    public void setHasRescued(java.util.UUID mindId, boolean value) {
        lifecycle(mindId).putBoolean("Rescued", value);
        setDirty();
    }

    /**
     * A missing key gives the top-level hatch tick for the primary mind and -1, meaning none, for
     * others.
     */
    public long getCocoonHatchTick(java.util.UUID mindId) {
        var s = lifecycle(mindId);
        return s.contains("CocoonHatch") ? s.getLong("CocoonHatch")
                : isPrimaryMind(mindId) ? cocoonHatchTick : -1L;
    }

    public void setCocoonHatchTick(java.util.UUID mindId, long value) {
        lifecycle(mindId).putLong("CocoonHatch", value);
        setDirty();
    }

    public java.util.UUID getCocoonEntityId(java.util.UUID mindId) {
        var s = lifecycle(mindId);
        return s.hasUUID("CocoonId") ? s.getUUID("CocoonId")
                : isPrimaryMind(mindId) ? cocoonEntityId : null;
    }

    public void setCocoonEntityId(java.util.UUID mindId, java.util.UUID value) {
        // Null clears the per-mind id. With the key gone, the primary mind falls back to the
        // top-level cocoon id again.
        if (value == null) lifecycle(mindId).remove("CocoonId");
        else lifecycle(mindId).putUUID("CocoonId", value);
        setDirty();
    }

    /**
     * The per-mind flag is authoritative once written; without it only the primary mind can
     * inherit the top-level permanent death.
     */
    public boolean isPermanentlyDead(java.util.UUID mindId) {
        var s = lifecycle(mindId);
        return s.contains("PermanentDeath")
                ? s.getBoolean("PermanentDeath") : isPrimaryMind(mindId) && permanentlyDead;
    }

    public int getDeathCount(java.util.UUID mindId) {
        var s = lifecycle(mindId);
        return s.contains("DeathCount") ? s.getInt("DeathCount")
                : isPrimaryMind(mindId) ? deathCount : 0;
    }

    /**
     * Resolves in priority order: an explicit MaxLives key, else stored remaining plus deaths
     * (RemainingLives 1 and DeathCount 2 give maxLives(3)), else top-level counters for a primary
     * mind whose counters left the defaults, else the configured maximum. Each branch is floored
     * at 1.
     */
    public int getMaxLives(java.util.UUID mindId) {
        var state = lifecycle(mindId);
        if (state.contains("MaxLives")) return Math.max(1, MindLifeRules.maxLives(state.getInt("MaxLives")));
        if (state.contains("RemainingLives") || state.contains("DeathCount")) {
            return Math.max(1, MindLifeRules.maxLives(
                    state.getInt("RemainingLives") + state.getInt("DeathCount")));
        }
        if (isPrimaryMind(mindId) && (remainingLives != MAX_LIVES || deathCount > 0)) {
            return Math.max(1, MindLifeRules.maxLives(remainingLives + deathCount));
        }
        return configuredMaxLives();
    }

    public int getRemainingLives(java.util.UUID mindId) {
        var s = lifecycle(mindId);
        // A non-primary mind with no RemainingLives key reports its full maximum.
        return s.contains("RemainingLives") ? s.getInt("RemainingLives")
                : isPrimaryMind(mindId) ? remainingLives : getMaxLives(mindId);
    }

    /**
     * Uses get so no compound is created. A mind that has a lifecycle compound is judged only by
     * its ProtoId, even when the top-level proto string is set.
     */
    public boolean hasTrackedProto(java.util.UUID mindId) {
        if (mindId == null) return false;
        var s = mindLifecycle.get(mindId);
        if (s != null) return s.hasUUID("ProtoId");
        return isPrimaryMind(mindId) && !protoUuid.isBlank();
    }

    public boolean isTrackedProto(java.util.UUID mindId, Entity entity) {
        var s = lifecycle(mindId);
        // A stored ProtoId decides alone; otherwise only the primary mind falls back to the
        // top-level string comparison.
        if (s.hasUUID("ProtoId")) return entity != null && s.getUUID("ProtoId").equals(entity.getUUID());
        return isPrimaryMind(mindId) && isTrackedProto(entity);
    }

    /**
     * Computes the maximum before writing so getMaxLives sees the earlier state. Counters and the
     * death flag are filled only when absent, so a mind that died before keeps its history. The
     * new core is then registered with the territory service at the current game time.
     */
    public void registerInitialProto(java.util.UUID mindId, Entity entity) {
        if (mindId == null || entity == null) return;
        var s = lifecycle(mindId);
        int maxLives = getMaxLives(mindId);
        s.putUUID("ProtoId", entity.getUUID());
        s.putBoolean("InitialSpawned", true);
        s.putLong("RespawnAt", -1L);
        if (!s.contains("MaxLives")) s.putInt("MaxLives", maxLives);
        if (!s.contains("RemainingLives")) s.putInt("RemainingLives", maxLives);
        if (!s.contains("DeathCount")) s.putInt("DeathCount", 0);
        if (!s.contains("PermanentDeath")) s.putBoolean("PermanentDeath", false);
        WarTerritoryService.registerCore(entity, mindId, entity.level().getGameTime());
        setDirty();
    }

    /**
     * Grants recovery protection for the configured grace seconds at 20 ticks per second: 30
     * seconds from tick 1000 protects until 1600. A negative setting counts as zero.
     */
    public void registerRespawnedProto(java.util.UUID mindId, Entity entity) {
        if (mindId == null || entity == null) return;
        var s = lifecycle(mindId);
        s.putUUID("ProtoId", entity.getUUID());
        s.putLong("RespawnAt", -1L);
        setRecoveryProtectionUntil(mindId, entity.level().getGameTime()
                + Math.max(0, HiveConfig.WAR_RECOVERY_GRACE_SECONDS.get()) * 20L);
        WarTerritoryService.registerCore(entity, mindId, entity.level().getGameTime());
        setDirty();
    }

    public boolean hasSpawnedInitialProto(java.util.UUID mindId) {
        var s = lifecycle(mindId);
        return s.contains("InitialSpawned") ? s.getBoolean("InitialSpawned")
                : isPrimaryMind(mindId) && initialProtoSpawned;
    }

    public long getRespawnAt(java.util.UUID mindId) {
        var s = lifecycle(mindId);
        if (s.contains("RespawnAt")) return s.getLong("RespawnAt");
        return isPrimaryMind(mindId) ? respawnAt : -1L;
    }

    /**
     * Never ready during native recovery, after permanent death or while the respawn tick is -1;
     * otherwise ready once the game time reaches the stored tick.
     */
    public boolean isRespawnReady(java.util.UUID mindId, long gameTime) {
        var s = lifecycle(mindId);
        long at = s.contains("RespawnAt") ? s.getLong("RespawnAt")
                : isPrimaryMind(mindId) ? respawnAt : -1L;
        return !isNativeRecoveryActive(mindId) && !isPermanentlyDead(mindId)
                && at >= 0L && gameTime >= at;
    }

    /**
     * Checks every mind with a lifecycle compound, working on a snapshot of the keys. It then
     * checks the primary mind separately when it has no compound, so its top-level respawn
     * schedule still counts. Returns an unmodifiable set.
     */
    public java.util.Set<java.util.UUID> getRespawnReadyMindIds(long gameTime) {
        java.util.Set<java.util.UUID> ready = new java.util.HashSet<>();
        for (java.util.UUID mindId : new java.util.HashSet<>(mindLifecycle.keySet())) {
            if (isRespawnReady(mindId, gameTime)) ready.add(mindId);
        }
        if (primaryMindId != null && !mindLifecycle.containsKey(primaryMindId)
                && isRespawnReady(primaryMindId, gameTime)) {
            ready.add(primaryMindId);
        }
        return java.util.Set.copyOf(ready);
    }

    /**
     * Freezes the life counters into the lifecycle before recovery starts, so later per-mind reads
     * no longer depend on fallbacks. MaxLives is written first because a non-primary
     * getRemainingLives falls back to getMaxLives.
     */
    public void beginNativeRecovery(java.util.UUID mindId, java.util.UUID coreEntityId,
                                    long gameTime, BlockPos remnantPos) {
        if (mindId == null) return;
        CompoundTag s = lifecycle(mindId);
        if (!s.contains("MaxLives")) s.putInt("MaxLives", getMaxLives(mindId));
        if (!s.contains("RemainingLives")) s.putInt("RemainingLives", getRemainingLives(mindId));
        if (!s.contains("DeathCount")) s.putInt("DeathCount", getDeathCount(mindId));
        // Dropping the proto id and setting RespawnAt to -1 means recovery, not the timed respawn,
        // brings the mind back; isRespawnReady is also blocked by the active phase.
        s.remove("ProtoId");
        // Starts a new fence generation keyed by the core entity, so later emergency-recovery work
        // can tell whether it belongs to this recovery.
        MindEmergencyRecoveryFenceRules.write(s,
                MindEmergencyRecoveryFenceRules.begin(
                        MindEmergencyRecoveryFenceRules.read(s), coreEntityId));
        s.putString("RecoveryPhase", "REMNANT_RECOVERY");
        s.putLong("RecoveryStartedAt", gameTime);
        s.putBoolean("RecoveryFallbackConsumed", false);
        s.putLong("RespawnAt", -1L);
        if (coreEntityId == null) s.remove("RecoveryCoreId");
        else s.putUUID("RecoveryCoreId", coreEntityId);
        if (remnantPos != null) {
            s.putInt("RecoveryOriginX", remnantPos.getX());
            s.putInt("RecoveryOriginY", remnantPos.getY());
            s.putInt("RecoveryOriginZ", remnantPos.getZ());
        }
        // Keeps the top-level proto tracking and respawn tick consistent for the primary mind.
        if (isPrimaryMind(mindId)) { protoUuid = ""; respawnAt = -1L; }
        setDirty();
    }

    /**
     * Recovery is active in either phase, REMNANT_RECOVERY or TUMOR_RECOVERY; any other value,
     * including none, means inactive.
     */
    public boolean isNativeRecoveryActive(java.util.UUID mindId) {
        if (mindId == null) return false;
        String phase = lifecycle(mindId).getString("RecoveryPhase");
        return "REMNANT_RECOVERY".equals(phase)
                || "TUMOR_RECOVERY".equals(phase);
    }

    public long getRecoveryProtectionUntil(java.util.UUID mindId) {
        if (mindId == null) return 0L;
        return Math.max(0L, lifecycle(mindId).getLong("RecoveryProtectionUntil"));
    }

    /**
     * Extending protection past the stored tick invalidates the mind both as a raid target and as
     * a raid source. A shorter tick is still written, clamped at 0, without invalidation: stored
     * 1000, new 1600 invalidates; new 800 only overwrites.
     */
    public void setRecoveryProtectionUntil(java.util.UUID mindId, long tick) {
        if (mindId == null) return;
        if (tick > getRecoveryProtectionUntil(mindId)) {
            WarCoreRaidAutonomy.invalidateTarget(mindId);
            WarCoreRaidAutonomy.invalidateSource(mindId, tick);
        }
        lifecycle(mindId).putLong("RecoveryProtectionUntil", Math.max(0L, tick));
        setDirty();
    }

    /**
     * Null unless all three coordinates are stored; the dimension is kept separately.
     */
    public BlockPos getNativeRecoveryOrigin(java.util.UUID mindId) {
        if (mindId == null) return null;
        CompoundTag s = lifecycle(mindId);
        if (!s.contains("RecoveryOriginX") || !s.contains("RecoveryOriginY")
                || !s.contains("RecoveryOriginZ")) return null;
        return new BlockPos(s.getInt("RecoveryOriginX"), s.getInt("RecoveryOriginY"),
                s.getInt("RecoveryOriginZ"));
    }

    /**
     * Only accepted while recovery is active, so a stale call after completion cannot write a
     * dimension.
     */
    public void setNativeRecoveryDimension(java.util.UUID mindId, String dimension) {
        if (mindId == null || dimension == null || dimension.isBlank() || !isNativeRecoveryActive(mindId)) return;
        lifecycle(mindId).putString("RecoveryOriginDimension", dimension);
        setDirty();
    }
    public String getNativeRecoveryDimension(java.util.UUID mindId) {
        if (mindId == null) return null;
        String dimension = lifecycle(mindId).getString("RecoveryOriginDimension");
        return dimension.isBlank() ? null : dimension;
    }
    /**
     * A missing start tick reads as 0; -1 is returned only for a null id.
     */
    public long getRecoveryStartedAt(java.util.UUID mindId) {
        return mindId == null ? -1L : lifecycle(mindId).getLong("RecoveryStartedAt");
    }
    /**
     * The fence's current generation wins; older state without one falls back to the recovery core
     * id, else null.
     */
    public java.util.UUID getNativeRecoveryGeneration(java.util.UUID mindId) {
        CompoundTag state = lifecycle(mindId);
        java.util.UUID saved = MindEmergencyRecoveryFenceRules.read(state).current();
        return saved != null ? saved
                : (state.hasUUID("RecoveryCoreId") ? state.getUUID("RecoveryCoreId") : null);
    }

    /**
     * Combines the resolved generation with the stored retired and fenced parts of the fence
     * state.
     */
    public MindEmergencyRecoveryFenceRules.State getEmergencyRecoveryFence(java.util.UUID mindId) {
        var stored = MindEmergencyRecoveryFenceRules.read(lifecycle(mindId));
        return new MindEmergencyRecoveryFenceRules.State(
                getNativeRecoveryGeneration(mindId), stored.retired(), stored.fenced());
    }

    /**
     * Writes the given generation as both current and retired, and sets fenced.
     */
    public void retireEmergencyRecoveryGeneration(java.util.UUID mindId, java.util.UUID generation) {
        CompoundTag state = lifecycle(mindId);
        MindEmergencyRecoveryFenceRules.write(state,
                new MindEmergencyRecoveryFenceRules.State(generation, generation, true));
        setDirty();
    }
    public boolean isNativeTumorRecovery(java.util.UUID mindId) {
        return mindId != null
                && "TUMOR_RECOVERY".equals(lifecycle(mindId).getString("RecoveryPhase"));
    }

    /**
     * Moves an active recovery into the tumor phase and clears any respawn tick. It does nothing
     * when no recovery is running, and repeating it is harmless.
     */
    public void markTumorRecovery(java.util.UUID mindId) {
        if (mindId == null) return;
        CompoundTag s = lifecycle(mindId);
        String phase = s.getString("RecoveryPhase");
        if (!"REMNANT_RECOVERY".equals(phase)
                && !"TUMOR_RECOVERY".equals(phase)) {
            return;
        }
        s.putString("RecoveryPhase", "TUMOR_RECOVERY");
        s.putLong("RespawnAt", -1L);
        setDirty();
    }

    /**
     * Ends an active recovery with the given proto as the new core: stores its id, clears the
     * recovery keys, grants the same grace protection as a respawn, mirrors the id for the primary
     * mind and registers the core with the territory service.
     */
    public void completeNativeRecovery(java.util.UUID mindId, Entity proto) {
        if (mindId == null || proto == null || !isNativeRecoveryActive(mindId)) return;
        CompoundTag s = lifecycle(mindId);
        s.putUUID("ProtoId", proto.getUUID());
        s.putLong("RespawnAt", -1L);
        clearNativeRecoveryState(s);
        setRecoveryProtectionUntil(mindId, proto.level().getGameTime()
                + Math.max(0, HiveConfig.WAR_RECOVERY_GRACE_SECONDS.get()) * 20L);
        if (isPrimaryMind(mindId)) { protoUuid = proto.getUUID().toString(); respawnAt = -1L; }
        WarTerritoryService.registerCore(proto, mindId, proto.level().getGameTime());
        setDirty();
    }

    /**
     * Gives up on native recovery and counts it as an ordinary proto death. Unlike
     * clearNativeRecoveryState, this keeps the consumed flag.
     */
    public void fallbackNativeRecovery(java.util.UUID mindId, long gameTime) {
        if (mindId == null || !isNativeRecoveryActive(mindId)) return;
        CompoundTag s = lifecycle(mindId);
        if (s.getBoolean("RecoveryFallbackConsumed")) return;
        s.putBoolean("RecoveryFallbackConsumed", true);
        // The consumed flag is kept so the fallback runs only once.
        s.remove("RecoveryPhase");
        s.remove("RecoveryStartedAt");
        s.remove("RecoveryCoreId");
        s.remove("RecoveryOriginX");
        s.remove("RecoveryOriginY");
        s.remove("RecoveryOriginZ");
        s.remove("RecoveryOriginDimension");
        onProtoDeath(mindId, gameTime);
    }

    /**
     * Also removes RecoveryFallbackConsumed, so a later recovery can use its fallback again.
     */
    private static void clearNativeRecoveryState(CompoundTag tag) {
        tag.remove("RecoveryPhase");
        tag.remove("RecoveryStartedAt");
        tag.remove("RecoveryFallbackConsumed");
        tag.remove("RecoveryCoreId");
        tag.remove("RecoveryOriginX");
        tag.remove("RecoveryOriginY");
        tag.remove("RecoveryOriginZ");
        tag.remove("RecoveryOriginDimension");
    }

    /**
     * Per-mind death accounting. MaxLives is frozen before the counters change. Deaths always go
     * up by one. If a reconstruction charge can be spent, the remaining count follows
     * MindLifeRules and a respawn is set 300 ticks ahead (gameTime 12000 gives 12300); if not, the
     * mind is permanently dead. Top-level fields are not touched.
     */
    public void onProtoDeath(java.util.UUID mindId, long gameTime) {
        var s = lifecycle(mindId);
        if (!s.contains("MaxLives")) s.putInt("MaxLives", getMaxLives(mindId));
        int chargesBefore = getRemainingLives(mindId);
        int deaths = getDeathCount(mindId) + 1;
        s.putInt("DeathCount", deaths);
        s.remove("ProtoId");
        if (MindLifeRules.canSpendReconstructionCharge(chargesBefore)) {
            s.putInt("RemainingLives", MindLifeRules.remainingAfterDeath(chargesBefore));
            s.putLong("RespawnAt", gameTime + 300L);
            s.putBoolean("PermanentDeath", false);
        } else {
            s.putInt("RemainingLives", 0);
            s.putLong("RespawnAt", -1L);
            s.putBoolean("PermanentDeath", true);
        }
        setDirty();
    }

    /**
     * Writes permanent death into the lifecycle and, for the current primary mind, into the
     * top-level fields. It compares against primaryMindId directly, so no primary id is created
     * here.
     */
    public void markMindPermanentlyDead(java.util.UUID mindId) {
        if (mindId == null) return;
        CompoundTag s = lifecycle(mindId);
        s.putBoolean("PermanentDeath", true);
        s.putInt("RemainingLives", 0);
        s.putLong("RespawnAt", -1L);
        s.putLong("RebirthTick", -1L);
        s.remove("ProtoId");
        if (mindId.equals(primaryMindId)) {
            permanentlyDead = true;
            remainingLives = 0;
            respawnAt = -1L;
            rebirthTick = -1L;
            protoUuid = "";
        }
        setDirty();
    }

    /**
     * Deletes every record of the mind: relations, per-mind maps, lifecycle, routing and runtime
     * entry, name and bindings. For the primary mind it also resets the top-level state, except
     * that initialProtoSpawned is set to true. primaryMindId becomes null so the next lookup picks
     * a new primary. Player nutrients are not touched.
     */
    public void purgeMindPrivateData(java.util.UUID mindId) {
        if (mindId == null) return;
        mindPlayerAffections.keySet().removeIf(key -> mindId.equals(key.mindId()));
        mindPlayerMemories.keySet().removeIf(key -> mindId.equals(key.mindId()));
        mindFavoredPlayers.remove(mindId);
        mindInfectionPoints.remove(mindId);
        mindCalamityCooldowns.remove(mindId);
        mindLifecycle.remove(mindId);
        mindAIRoutingSelections.remove(mindId);
        mindAIRoutingRevisions.remove(mindId);
        MindAIRoutingRuntime.global().clear(mindId);
        mindNames.remove(mindId);
        activeMindBindings.entrySet().removeIf(entry -> mindId.equals(entry.getValue()));
        if (mindId.equals(primaryMindId)) {
            playerAffections.clear();
            playerMemories.clear();
            firstMaster = null;
            currentFavored = null;
            globalInfectionPoints = HiveConfig.INITIAL_INFECTION_POINTS.get();
            metamorphosisState = MetamorphosisManager.STATE_NONE;
            cocoonHatchTick = -1L;
            cocoonEntityId = null;
            sacrificedTotem = sacrificedStar = sacrificedDragonEgg = hasRescued = false;
            mindGirlDormant = false;
            remainingLives = configuredMaxLives();
            deathCount = 0;
            protoUuid = "";
            respawnAt = -1L;
            permanentlyDead = false;
            initialProtoSpawned = true;
            hibernationUntil = 0L;
            rebirthTick = -1L;
            primaryMindId = null;
        }
        setDirty();
    }

    // ========== 重生计划 ==========

    public long getRebirthTick(java.util.UUID mindId) {
        // Per-mind value first; the primary mind falls back to the top-level tick and others to
        // -1.
        var tag = lifecycle(mindId);
        if (tag.contains("RebirthTick")) return tag.getLong("RebirthTick");
        return isPrimaryMind(mindId) ? rebirthTick : -1L;
    }

    public void setRebirthTick(java.util.UUID mindId, long tick) {
        lifecycle(mindId).putLong("RebirthTick", tick);
        setDirty();
    }

    /**
     * Wipes the mind's relations, points, cooldown and lifecycle but keeps it registered under its
     * default name. Bindings, routing selection and revision survive. For the primary mind,
     * top-level state is reset with initialProtoSpawned set to false, and primaryMindId stays,
     * unlike purgeMindPrivateData.
     */
    public void resetMindForRebirth(java.util.UUID mindId) {
        if (mindId == null) return;
        mindPlayerAffections.keySet().removeIf(key -> key.mindId().equals(mindId));
        mindPlayerMemories.keySet().removeIf(key -> key.mindId().equals(mindId));
        mindFavoredPlayers.remove(mindId);
        mindInfectionPoints.remove(mindId);
        mindCalamityCooldowns.remove(mindId);
        mindLifecycle.remove(mindId);
        mindNames.put(mindId, MindIdentityManager.defaultName(mindId));
        if (isPrimaryMind(mindId)) {
            playerAffections.clear();
            playerMemories.clear();
            firstMaster = null;
            currentFavored = null;
            globalInfectionPoints = HiveConfig.INITIAL_INFECTION_POINTS.get();
            metamorphosisState = MetamorphosisManager.STATE_NONE;
            cocoonHatchTick = -1L;
            cocoonEntityId = null;
            sacrificedTotem = sacrificedStar = sacrificedDragonEgg = hasRescued = false;
            mindGirlDormant = false;
            remainingLives = configuredMaxLives();
            deathCount = 0;
            protoUuid = ""; respawnAt = -1L;
            permanentlyDead = false;
            initialProtoSpawned = false;
            hibernationUntil = 0L; rebirthTick = -1L;
        }
        setDirty();
    }

    /**
     * These accessors act only on the top-level fields; per-mind getters read them only for the
     * primary mind and only when its lifecycle lacks the matching key.
     */
    public long getRebirthTick() { return rebirthTick; }

    public void setRebirthTick(long tick) {
        rebirthTick = tick;
        setDirty();
    }

    // ========== 变态 ==========

    public int getMetaState() { return metamorphosisState; }

    public void setMetaState(int state) {
        metamorphosisState = state;
        setDirty();
    }

    // ========== 蛹与破茧实体 ==========

    public long getCocoonHatchTick() { return cocoonHatchTick; }

    public void setCocoonHatchTick(long tick) {
        cocoonHatchTick = tick;
        setDirty();
    }

    public UUID getCocoonEntityId() { return cocoonEntityId; }

    public void setCocoonEntityId(UUID id) {
        cocoonEntityId = id;
        setDirty();
    }

    // ========== 梦核献祭标记 ==========

    public boolean isMindGirlDormant() { return mindGirlDormant; }

    public void setMindGirlDormant(boolean val) { mindGirlDormant = val; setDirty(); }

    public boolean hasSacrificedTotem() { return sacrificedTotem; }

    public void setSacrificedTotem(boolean val) { sacrificedTotem = val; setDirty(); }

    public boolean hasSacrificedStar() { return sacrificedStar; }

    public void setSacrificedStar(boolean val) { sacrificedStar = val; setDirty(); }

    public boolean hasSacrificedDragonEgg() { return sacrificedDragonEgg; }

    public void setSacrificedDragonEgg(boolean val) { sacrificedDragonEgg = val; setDirty(); }

    public boolean hasRescued() { return hasRescued; }

    public void setHasRescued(boolean val) { hasRescued = val; setDirty(); }

    // ========== First Master ==========

    public UUID getFirstMaster() { return firstMaster; }

    public void setFirstMaster(UUID uuid) { firstMaster = uuid; setDirty(); }

    public UUID getCurrentFavored() { return currentFavored; }

    public void setCurrentFavored(UUID uuid) { currentFavored = uuid; setDirty(); }

    /**
     * 返回全部玩家亲和度
     */
    public Map<UUID, Double> getAllAffections() { return playerAffections; }

    /**
     * 获取全局感染点数
     */
    public int getGlobalInfectionPoints() {
        // Lazy initialisation updates the field without marking dirty; save writes the resolved
        // value anyway.
        if (globalInfectionPoints == -1) {
            globalInfectionPoints = HiveConfig.INITIAL_INFECTION_POINTS.get();
        }
        return globalInfectionPoints;
    }

    // ========== 沉眠 (Hibernation) ==========

    public long getHibernationUntil() { return hibernationUntil; }

    public void setHibernationUntil(long tick) { hibernationUntil = tick; setDirty(); }

    /**
     * 设置全局感染点数
     */
    public void setGlobalInfectionPoints(int points) {
        // Crossing the weak-nutrient threshold invalidates the primary mind as a raid target. Only
        // the global field is set, so a scoped entry for the primary mind still takes precedence
        // in getMindInfectionPoints.
        if (WarCoreRaidConfig.WEAK_NUTRIENTS != null
                && points > WarCoreRaidConfig.WEAK_NUTRIENTS.get()) {
            WarCoreRaidAutonomy.invalidateTarget(primaryMindId);
        }
        globalInfectionPoints = points;
        setDirty();
    }

    // ========== 玩家专属营养 ==========

    /**
     * 获取玩家专属营养（感染度）
     */
    public int getPlayerPoints(UUID playerUuid) {
        // Players with no entry have 0 points.
        return playerNutrients.getOrDefault(playerUuid, 0);
    }

    /**
     * 设置玩家专属营养
     */
    public void setPlayerPoints(UUID playerUuid, int points) {
        playerNutrients.put(playerUuid, points);
        setDirty();
    }

    /**
     * 增加玩家专属营养
     */
    public void addPlayerPoints(UUID playerUuid, int points) {
        // Read-modify-write through the setter: 5 plus 3 stores 8. Negative amounts subtract.
        setPlayerPoints(playerUuid, getPlayerPoints(playerUuid) + points);
    }

    // ========== 玩家亲和度 ==========

    /**
     * 获取玩家亲和度
     */
    public double getStoredAffection(UUID playerUuid, double defaultVal) {
        return playerAffections.getOrDefault(playerUuid, defaultVal);
    }

    /**
     * 设置玩家亲和度
     */
    public void setStoredAffection(UUID playerUuid, double affection) {
        playerAffections.put(playerUuid, affection);
        setDirty();
    }

    public int getRemainingLives() {
        return remainingLives;
    }

    public int getDeathCount() {
        return deathCount;
    }

    public boolean isPermanentlyDead() {
        return permanentlyDead;
    }

    /**
     * Requires both conditions, so lives above zero do not help once the permanent flag is set.
     */
    public boolean canRespawn() {
        return !permanentlyDead && remainingLives > 0;
    }

    /**
     * A respawn tick of -1 is never ready; otherwise ready once the game time reaches it.
     */
    public boolean isRespawnReady(long gameTime) {
        return canRespawn() && respawnAt >= 0L && gameTime >= respawnAt;
    }

    public boolean hasSpawnedInitialProto() {
        return initialProtoSpawned;
    }

    /**
     * Marks the initial proto as spawned so top-level logic does not spawn another.
     */
    public void registerInitialProto(Entity entity) {
        if (entity == null) return;
        protoUuid = entity.getUUID().toString();
        respawnAt = -1L;
        initialProtoSpawned = true;
        setDirty();
    }

    public void registerRespawnedProto(Entity entity) {
        if (entity == null) return;
        protoUuid = entity.getUUID().toString();
        respawnAt = -1L;
        setDirty();
    }

    /**
     * An empty tracked id never matches, even for an entity whose id string would compare equal.
     */
    public boolean isTrackedProto(Entity entity) {
        return entity != null && !protoUuid.isBlank() && protoUuid.equals(entity.getUUID().toString());
    }

    public void clearProto() {
        protoUuid = "";
        setDirty();
    }

    /**
     * Ignored once dead. Each death spends a life: 3 lives at tick 12000 become 2 with a respawn
     * at 12300, while 1 life becomes 0 with no respawn and permanent death.
     */
    public void onProtoDeath(long gameTime) {
        if (permanentlyDead || remainingLives <= 0) return;
        remainingLives = Math.max(0, remainingLives - 1);
        deathCount++;
        protoUuid = "";
        if (remainingLives > 0) {
            respawnAt = gameTime + 300L;
        } else {
            respawnAt = -1L;
            permanentlyDead = true;
        }
        setDirty();
    }

    public String getLifeStatus() {
        // The maximum is derived as remaining plus deaths, floored at 1: 1 remaining and 2 deaths
        // show "1/3".
        int maxLives = Math.max(1, remainingLives + deathCount);
        if (permanentlyDead) {
            return "当前心智剩余生命：0/" + maxLives + "\n已经永久死亡并进入档案。";
        }
        return "当前心智剩余生命：" + remainingLives + "/" + maxLives + "\n已死亡：" + deathCount + "次";
    }

    /**
     * Chooses a fixed prompt by top-level death count: at most 1, exactly 2, or 3 and more for the
     * final death.
     */
    public String deathPrompt() {
        if (deathCount <= 1) {
            return "这是你第一次失去Proto身体。\n你还有生命，不是终局。\n你可以嘴硬、嘲讽，也可以留下意味深长的话。\n";
        }
        if (deathCount == 2) {
            return "这是你第二次失去Proto身体。\n只剩最后一条命。\n你可以明显变得更认真、更不甘、更害怕。\n可以告诉玩家你还会回来。\n";
        }
        return "这是第三次、最后一次失去Proto身体。\n你已经没有自动复活机会。\n这是终局。\n最后的话应该有余韵。\n";
    }

    /**
     * Produces a prompt that starts with key=value lines giving the lifecycle, core and whether
     * world actions are allowed. Permanent death wins first; a mind that has died and has no
     * tracked proto is pending respawn; otherwise it is active, with wording that depends on
     * whether it has ever died. Lives are floored at 0 for display.
     */
    public String deathPrompt(java.util.UUID mindId) {
        int deaths = getDeathCount(mindId);
        int lives = Math.max(0, getRemainingLives(mindId));
        boolean permanentlyDeadNow = isPermanentlyDead(mindId);
        boolean trackedProto = hasTrackedProto(mindId);
        if (permanentlyDeadNow) {
            return "lifecycle=ARCHIVED_OR_PERMADEAD\n"
                    + "core=PERMANENTLY_DESTROYED\n"
                    + "worldActionsAllowed=false\n"
                    + "你的心智核心/Proto身体已经达到永久死亡条件。你不能声称当前仍有完整核心，也不能声称自己还能直接执行世界动作；如果系统仍允许你回应，只能以残留记忆或意识的口吻说话。";
        }
        if (deaths > 0 && !trackedProto) {
            return "lifecycle=PENDING_RESPAWN\n"
                    + "core=DESTROYED\n"
                    + "worldActionsAllowed=false\n"
                    + "死亡次数：" + deaths + "；剩余生命：" + lives + "\n"
                    + "你的当前心智核心/Proto身体已经被摧毁，但意识仍然存在，正在等待核心重构。在重构完成前，不得声称核心仍完好，也不得声称自己能够直接执行世界动作。你仍然可以和玩家说话，但必须承认这次失去核心的事实，并以符合自身性格的震动、恐惧、愤怒、依恋或嘴硬来回应，而不是像什么都没发生。";
        }
        return "lifecycle=ACTIVE\n"
                + "core=ACTIVE\n"
                + "worldActionsAllowed=true\n"
                + "死亡次数：" + deaths + "；剩余生命：" + lives + "\n"
                + (deaths == 0 ? "你的当前心智核心/Proto身体仍处于活跃状态；你尚未经历核心死亡。"
                        : "你的当前心智核心/Proto身体已经完成重构并处于活跃状态；之前的死亡只是历史记录，不代表当前核心仍被摧毁。");
    }

    /**
     * Per-mind version of the status text; unlike the top-level one, the maximum comes from
     * getMaxLives rather than remaining plus deaths.
     */
    public String getLifeStatus(java.util.UUID mindId) {
        int lives = getRemainingLives(mindId);
        int deaths = getDeathCount(mindId);
        int maxLives = getMaxLives(mindId);
        if (isPermanentlyDead(mindId)) {
            return "当前心智剩余生命：0/" + maxLives + "\n已经永久死亡并进入档案。";
        }
        return "当前心智剩余生命：" + lives + "/" + maxLives + "\n已死亡：" + deaths + "次";
    }

    /**
     * Record equality uses both ids, so it serves directly as a HashMap key for mind-and-player
     * pairs.
     */
    private record MindPlayerKey(java.util.UUID mindId, java.util.UUID playerId) {}

    /**
     * Pins a value into the range: clamp(5, 0, 3) gives 3 and clamp(-2, 0, 3) gives 0.
     */
    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
