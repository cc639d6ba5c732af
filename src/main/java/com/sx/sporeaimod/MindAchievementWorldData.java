/*
 * Keeps per-world achievement bookkeeping for the mod as Minecraft SavedData: award ids queued per
 * player, infection generation markers per entity, war campaign progress per pair of minds, the
 * last tick a player sided with a pair, and recent proactive chat ticks per player and mind. get
 * returns the stored instance or creates one. load rebuilds it from NBT and drops malformed or
 * out-of-range entries, and save writes each map back as a list. Mutators call setDirty so the
 * storage rewrites the data. The record methods return true only on the call that crosses a
 * threshold, so a caller can grant an achievement once.
 */
package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

public final class MindAchievementWorldData extends SavedData {
    /**
     * Name under which the level's data storage saves and finds this data; with a different name,
     * data already saved under this one would not be loaded.
     */
    public static final String DATA_NAME = "spore_ai_achievements";
    /**
     * Cap on infectionGenerations; trimInfectionGenerations evicts the oldest-inserted entries
     * past this size.
     */
    static final int MAX_INFECTION_GENERATION_MARKERS = 512;
    /**
     * Used both as the length cap of each mind's recent deployment tick list and as the
     * mass-deployment threshold, so a full list of eight ticks inside the window is the trigger.
     */
    static final int MAX_RECENT_DEPLOYMENT_TICKS = 8;
    /**
     * Length of the proactive chat window; at the standard 20 ticks per second this is 30 minutes.
     */
    static final long PROACTIVE_CHAT_WINDOW_TICKS = 36_000L;
    /**
     * Threshold and list cap are both three, so a list holding three in-window ticks means the
     * streak is reached.
     */
    static final int PROACTIVE_CHAT_THRESHOLD = 3;
    static final int MAX_PROACTIVE_CHAT_TICKS = 3;

    /**
     * Whitelist of award ids; load and queueAward discard any other id, so a new achievement must
     * be listed here before it can be queued or persisted.
     */
    private static final Set<String> IMPLEMENTED_IDS = Set.of(
        "native_recovery_started",
        "tumor_recovery_started",
        "native_recovery_completed",
        "native_recovery_fallback",
        "recovery_vigil",
        "infection_family",
        "parentage_resolved",
        "endless_descendants",
        "evolution_same_mind",
        "owned_starvation",
        "ride_calamity",
        "calamity_mounted_skill",
        "ride_verfalldrache",
        "verfall_three_head_consensus",
        "verfall_friendly_fire_blocked",
        "war_deployment_started",
        "war_big_spender",
        "mass_deployment",
        "requested_calamity_support",
        "war_reversal",
        "plastic_sisters",
        "sandwiched",
        "balanced_attention",
        "proactive_chat_streak"
    );

    /**
     * Player UUID to award ids not yet handed out; takePendingAwards removes a player's whole set
     * at once.
     */
    private final Map<UUID, Set<String>> pendingAwards = new HashMap<>();
    /**
     * Entity UUID to the mind and generation it was marked with; insertion order is used as age
     * order for eviction.
     */
    private final LinkedHashMap<UUID, InfectionGeneration> infectionGenerations = new LinkedHashMap<>();
    /**
     * Keyed by warPairKey of the two minds; each value belongs to one campaign start tick.
     */
    private final Map<String, WarProgress> warProgressByPair = new HashMap<>();
    /**
     * Last tick each player sided in a given pair, with the mind ids in canonical order inside the
     * key.
     */
    private final Map<PlayerPairKey, Long> lastPlayerSidedByPlayerPair = new HashMap<>();
    /**
     * Up to three chat ticks per player and mind, oldest first, since new ticks are appended and
     * overflow is removed from the head.
     */
    private final Map<PlayerMindKey, List<Long>> proactiveChatTicksByPlayerMind = new HashMap<>();

    private record InfectionGeneration(UUID mindId, int generation) {
    }

    /**
     * playerPairKey always builds this with the minds in canonical order, so (A, B) and (B, A)
     * give equal keys.
     */
    private record PlayerPairKey(UUID playerId, UUID firstMindId, UUID secondMindId) {
    }

    private record PlayerMindKey(UUID playerId, UUID mindId) {
    }

    /**
     * Result of recordWarDeployment; each flag is true only on the call that crosses its
     * threshold.
     */
    public record WarDeploymentProgress(boolean firstDeployment,
                                        boolean spendMilestoneReached,
                                        boolean massDeploymentReached) {
        static WarDeploymentProgress none() {
            return new WarDeploymentProgress(false, false, false);
        }
    }

    /**
     * Mutable progress of one campaign between two minds; every field named first or second refers
     * to the canonical first or second mind.
     */
    private static final class WarProgress {
        final UUID firstMindId;
        final UUID secondMindId;
        final long campaignStartTick;
        boolean deploymentStarted;
        int firstSpend;
        int secondSpend;
        final List<Long> firstRecentDeploymentTicks = new ArrayList<>();
        final List<Long> secondRecentDeploymentTicks = new ArrayList<>();
        /**
         * Null while no reversal is armed; when set it is always one of the two minds, and the
         * tick is reset to zero when disarmed.
         */
        UUID reversalArmedMindId;
        long reversalArmedTick;

        WarProgress(UUID firstMindId, UUID secondMindId, long campaignStartTick) {
            // Store the pair in canonical order so either argument order maps to the same progress.
            this.firstMindId = canonicalFirst(firstMindId, secondMindId);
            // Example: called with (B, A) where A sorts first, firstMindId becomes A, which
            // differs from the argument B, so secondMindId is B.
            this.secondMindId = this.firstMindId.equals(firstMindId) ? secondMindId : firstMindId;
            // Negative start ticks are clamped to zero, the same clamp ensureWarProgress and
            // currentWarProgress apply before comparing start ticks.
            this.campaignStartTick = Math.max(0L, campaignStartTick);
        }
    }

    /**
     * computeIfAbsent returns the instance cached under DATA_NAME, reading it through load when
     * saved data exists and otherwise creating an empty one with the constructor.
     */
    public static MindAchievementWorldData get(ServerLevel overworld) {
        return overworld.getDataStorage().computeIfAbsent(
            new SavedData.Factory<>(MindAchievementWorldData::new, MindAchievementWorldData::load),
            DATA_NAME
        );
    }

    /**
     * Each section is optional; a missing or wrongly typed section leaves its map empty.
     */
    public static MindAchievementWorldData load(CompoundTag tag, HolderLookup.Provider registries) {
        MindAchievementWorldData data = new MindAchievementWorldData();
        if (tag.contains("PendingAwards", Tag.TAG_LIST)) {
            ListTag players = tag.getList("PendingAwards", Tag.TAG_COMPOUND);
            for (int i = 0; i < players.size(); i++) {
                CompoundTag entry = players.getCompound(i);
                // Entries without a player UUID or id list are skipped; ids outside
                // IMPLEMENTED_IDS are dropped, and a player left with none is not stored.
                if (!entry.hasUUID("PlayerUUID") || !entry.contains("AdvancementIds", Tag.TAG_LIST)) continue;
                UUID playerId = entry.getUUID("PlayerUUID");
                ListTag ids = entry.getList("AdvancementIds", Tag.TAG_STRING);
                Set<String> accepted = new HashSet<>();
                for (int j = 0; j < ids.size(); j++) {
                    String id = ids.getString(j);
                    if (IMPLEMENTED_IDS.contains(id)) {
                        accepted.add(id);
                    }
                }
                if (!accepted.isEmpty()) {
                    data.pendingAwards.put(playerId, accepted);
                }
            }
        }
        if (tag.contains("InfectionGenerations", Tag.TAG_LIST)) {
            ListTag generations = tag.getList("InfectionGenerations", Tag.TAG_COMPOUND);
            for (int i = 0; i < generations.size(); i++) {
                CompoundTag entry = generations.getCompound(i);
                if (!entry.hasUUID("EntityUUID") || !entry.hasUUID("MindUUID")) continue;
                // getInt returns 0 for a missing key, so such entries fail the check below; a
                // stored 5 is clamped to 2 as in markInfectionGeneration.
                int generation = entry.getInt("Generation");
                if (generation < 1) continue;
                data.infectionGenerations.put(
                    entry.getUUID("EntityUUID"),
                    new InfectionGeneration(entry.getUUID("MindUUID"), Math.min(2, generation))
                );
                // Trimming inside the loop means a save holding more than 512 markers keeps the
                // last 512 in list order.
                data.trimInfectionGenerations();
            }
        }
        if (tag.contains("WarProgress", Tag.TAG_LIST)) {
            ListTag entries = tag.getList("WarProgress", Tag.TAG_COMPOUND);
            for (int i = 0; i < entries.size(); i++) {
                CompoundTag entry = entries.getCompound(i);
                if (!entry.hasUUID("FirstMindUUID") || !entry.hasUUID("SecondMindUUID")) continue;
                UUID first = entry.getUUID("FirstMindUUID");
                UUID second = entry.getUUID("SecondMindUUID");
                // A mind cannot be at war with itself, so such entries cannot form a pair and are
                // skipped.
                if (first.equals(second)) continue;
                WarProgress progress = new WarProgress(first, second, entry.getLong("CampaignStartTick"));
                progress.deploymentStarted = entry.getBoolean("DeploymentStarted");
                // Spend is clamped to 0..1000, the same range setSpend enforces.
                progress.firstSpend = Math.min(1000, Math.max(0, entry.getInt("FirstSpend")));
                progress.secondSpend = Math.min(1000, Math.max(0, entry.getInt("SecondSpend")));
                restoreRecentDeploymentTicks(entry.getLongArray("FirstRecentDeploymentTicks"), progress.firstRecentDeploymentTicks);
                restoreRecentDeploymentTicks(entry.getLongArray("SecondRecentDeploymentTicks"), progress.secondRecentDeploymentTicks);
                // An armed mind is restored only if it is one of the pair; otherwise the reversal
                // stays unarmed with tick zero.
                if (entry.hasUUID("ReversalArmedMindUUID")) {
                    UUID armed = entry.getUUID("ReversalArmedMindUUID");
                    if (armed.equals(progress.firstMindId) || armed.equals(progress.secondMindId)) {
                        progress.reversalArmedMindId = armed;
                        progress.reversalArmedTick = Math.max(0L, entry.getLong("ReversalArmedTick"));
                    }
                }
                data.warProgressByPair.put(warPairKey(progress.firstMindId, progress.secondMindId), progress);
            }
        }
        if (tag.contains("LastPlayerSided", Tag.TAG_LIST)) {
            ListTag entries = tag.getList("LastPlayerSided", Tag.TAG_COMPOUND);
            for (int i = 0; i < entries.size(); i++) {
                CompoundTag entry = entries.getCompound(i);
                if (!entry.hasUUID("PlayerUUID")
                    || !entry.hasUUID("FirstMindUUID")
                    || !entry.hasUUID("SecondMindUUID")) {
                    continue;
                }
                PlayerPairKey key = playerPairKey(
                    entry.getUUID("PlayerUUID"),
                    entry.getUUID("FirstMindUUID"),
                    entry.getUUID("SecondMindUUID")
                );
                // playerPairKey returns null when the two minds are equal.
                if (key == null) continue;
                long tick = Math.max(0L, entry.getLong("Tick"));
                // Merging with max means that if two entries map to one key, the later tick is
                // kept.
                data.lastPlayerSidedByPlayerPair.merge(key, tick, Math::max);
            }
        }
        if (tag.contains("ProactiveChatStreaks", Tag.TAG_LIST)) {
            ListTag entries = tag.getList("ProactiveChatStreaks", Tag.TAG_COMPOUND);
            for (int i = 0; i < entries.size(); i++) {
                CompoundTag entry = entries.getCompound(i);
                if (!entry.hasUUID("PlayerUUID") || !entry.hasUUID("MindUUID")) continue;
                PlayerMindKey key = new PlayerMindKey(entry.getUUID("PlayerUUID"), entry.getUUID("MindUUID"));
                List<Long> ticks = new ArrayList<>();
                // Only the last three stored ticks survive, e.g. [10, 20, 30, 40] becomes [20, 30,
                // 40]; they are not checked against the window here, as recordProactiveChat prunes
                // them on the next chat.
                for (long tick : entry.getLongArray("Ticks")) {
                    ticks.add(Math.max(0L, tick));
                    while (ticks.size() > MAX_PROACTIVE_CHAT_TICKS) {
                        ticks.remove(0);
                    }
                }
                if (!ticks.isEmpty()) {
                    data.proactiveChatTicksByPlayerMind.put(key, ticks);
                }
            }
        }
        return data;
    }

    /**
     * Every section is written even when empty, and most are sorted so the same state always
     * serializes to the same output.
     */
    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag players = new ListTag();
        List<UUID> playerIds = new ArrayList<>(pendingAwards.keySet());
        playerIds.sort(Comparator.comparing(UUID::toString));
        for (UUID playerId : playerIds) {
            Set<String> queued = pendingAwards.get(playerId);
            // Players with no queued ids are left out, matching load, which never stores an empty
            // set.
            if (queued == null || queued.isEmpty()) continue;
            CompoundTag entry = new CompoundTag();
            entry.putUUID("PlayerUUID", playerId);
            List<String> advancementIds = new ArrayList<>(queued);
            Collections.sort(advancementIds);
            ListTag ids = new ListTag();
            for (String advancementId : advancementIds) {
                ids.add(StringTag.valueOf(advancementId));
            }
            entry.put("AdvancementIds", ids);
            players.add(entry);
        }
        tag.put("PendingAwards", players);

        ListTag generations = new ListTag();
        // Written in insertion order, which load re-inserts in the same order, so eviction age
        // survives a save and reload.
        for (var stored : infectionGenerations.entrySet()) {
            CompoundTag entry = new CompoundTag();
            entry.putUUID("EntityUUID", stored.getKey());
            entry.putUUID("MindUUID", stored.getValue().mindId());
            entry.putInt("Generation", stored.getValue().generation());
            generations.add(entry);
        }
        tag.put("InfectionGenerations", generations);

        ListTag warEntries = new ListTag();
        // Sorted by the pair key string so the list order does not depend on hash order.
        warProgressByPair.entrySet().stream().sorted(Map.Entry.comparingByKey()).forEach(stored -> {
            WarProgress progress = stored.getValue();
            CompoundTag entry = new CompoundTag();
            entry.putUUID("FirstMindUUID", progress.firstMindId);
            entry.putUUID("SecondMindUUID", progress.secondMindId);
            entry.putLong("CampaignStartTick", progress.campaignStartTick);
            entry.putBoolean("DeploymentStarted", progress.deploymentStarted);
            entry.putInt("FirstSpend", progress.firstSpend);
            entry.putInt("SecondSpend", progress.secondSpend);
            entry.putLongArray("FirstRecentDeploymentTicks", recentTicksArray(progress.firstRecentDeploymentTicks));
            entry.putLongArray("SecondRecentDeploymentTicks", recentTicksArray(progress.secondRecentDeploymentTicks));
            if (progress.reversalArmedMindId != null) {
                entry.putUUID("ReversalArmedMindUUID", progress.reversalArmedMindId);
                entry.putLong("ReversalArmedTick", progress.reversalArmedTick);
            }
            warEntries.add(entry);
        });
        tag.put("WarProgress", warEntries);

        ListTag sidedEntries = new ListTag();
        lastPlayerSidedByPlayerPair.entrySet().stream()
            .sorted(Comparator.comparing(entry -> entry.getKey().playerId().toString()
                + "|" + entry.getKey().firstMindId()
                + "|" + entry.getKey().secondMindId()))
            .forEach(stored -> {
                PlayerPairKey key = stored.getKey();
                CompoundTag entry = new CompoundTag();
                entry.putUUID("PlayerUUID", key.playerId());
                entry.putUUID("FirstMindUUID", key.firstMindId());
                entry.putUUID("SecondMindUUID", key.secondMindId());
                entry.putLong("Tick", Math.max(0L, stored.getValue()));
                sidedEntries.add(entry);
            });
        tag.put("LastPlayerSided", sidedEntries);

        ListTag proactiveEntries = new ListTag();
        proactiveChatTicksByPlayerMind.entrySet().stream()
            .sorted(Comparator.comparing(entry -> entry.getKey().playerId().toString()
                + "|" + entry.getKey().mindId()))
            .forEach(stored -> {
                PlayerMindKey key = stored.getKey();
                List<Long> ticks = stored.getValue();
                if (ticks == null || ticks.isEmpty()) return;

                CompoundTag entry = new CompoundTag();
                entry.putUUID("PlayerUUID", key.playerId());
                entry.putUUID("MindUUID", key.mindId());
                // Only the newest three ticks are written, mirroring the cap kept in memory.
                long[] serialized = ticks.stream()
                    .skip(Math.max(0, ticks.size() - MAX_PROACTIVE_CHAT_TICKS))
                    .mapToLong(Long::longValue)
                    .toArray();
                entry.putLongArray("Ticks", serialized);
                proactiveEntries.add(entry);
            });
        tag.put("ProactiveChatStreaks", proactiveEntries);
        return tag;
    }

    /**
     * Returns true only when the id was newly added; a duplicate, a null player or an id outside
     * IMPLEMENTED_IDS returns false and leaves the data clean.
     */
    public boolean queueAward(UUID playerId, String advancementId) {
        if (playerId == null || !IMPLEMENTED_IDS.contains(advancementId)) return false;
        boolean changed = pendingAwards.computeIfAbsent(playerId, ignored -> new HashSet<>()).add(advancementId);
        if (changed) this.setDirty();
        return changed;
    }

    /**
     * The player's whole set is removed before the caller gets it back, so any id the caller fails
     * to grant is lost unless queued again; the returned set is an immutable copy.
     */
    public Set<String> takePendingAwards(UUID playerId) {
        if (playerId == null) return Set.of();
        Set<String> removed = pendingAwards.remove(playerId);
        if (removed == null || removed.isEmpty()) {
            return Set.of();
        }
        this.setDirty();
        return Set.copyOf(removed);
    }

    /**
     * Example with a window of 36000: chats at 0, 10000 and 20000 give before 2, after 3, so the
     * third returns true; a fourth at 30000 has before 3 and returns false; at 60000 ticks under
     * 24000 are pruned, leaving one, so the streak must build again.
     */
    public boolean recordProactiveChat(UUID mindId, UUID playerId, long now) {
        if (mindId == null || playerId == null) return false;
        PlayerMindKey key = new PlayerMindKey(playerId, mindId);
        long safeNow = Math.max(0L, now);
        // Clamped at zero so that early in a world every tick since zero counts.
        long oldestAllowed = Math.max(0L, safeNow - PROACTIVE_CHAT_WINDOW_TICKS);
        List<Long> ticks = proactiveChatTicksByPlayerMind.computeIfAbsent(key, ignored -> new ArrayList<>());
        int before = pruneProactiveChatTicks(ticks, oldestAllowed, safeNow);
        ticks.add(safeNow);
        while (ticks.size() > MAX_PROACTIVE_CHAT_TICKS) {
            ticks.remove(0);
        }
        int after = ticks.size();
        // Marked dirty on every accepted call, since a tick is always appended.
        this.setDirty();
        // True only on the chat that first reaches the streak threshold within the window.
        return before < PROACTIVE_CHAT_THRESHOLD && after >= PROACTIVE_CHAT_THRESHOLD;
    }

    /**
     * Removing the list means the next streak needs three fresh chats within the window.
     */
    public void resetProactiveChat(UUID mindId, UUID playerId) {
        if (mindId == null || playerId == null) return;
        if (proactiveChatTicksByPlayerMind.remove(new PlayerMindKey(playerId, mindId)) != null) {
            this.setDirty();
        }
    }

    private static int pruneProactiveChatTicks(List<Long> ticks, long oldestAllowed, long now) {
        if (ticks == null || ticks.isEmpty()) return 0;
        // Ticks later than now are discarded as well as those before the window, and the head is
        // trimmed to the cap.
        ticks.removeIf(tick -> tick == null || tick < oldestAllowed || tick > now);
        while (ticks.size() > MAX_PROACTIVE_CHAT_TICKS) {
            ticks.remove(0);
        }
        return ticks.size();
    }

    /**
     * Ignores a null player or an invalid pair; before storing, it drops every player-pair entry
     * older than 12000 ticks before now, so the map holds only recent siding.
     */
    public void recordPlayerSided(UUID playerId, UUID firstMindId, UUID secondMindId, long now) {
        PlayerPairKey key = playerPairKey(playerId, firstMindId, secondMindId);
        if (key == null) return;
        long safeNow = Math.max(0L, now);
        prunePlayerSidedBefore(Math.max(0L, safeNow - 12000L));
        Long previous = lastPlayerSidedByPlayerPair.put(key, safeNow);
        // Only a changed tick needs saving here; the pruning above marks dirty on its own when it
        // removes entries.
        if (previous == null || previous.longValue() != safeNow) {
            this.setDirty();
        }
    }

    /**
     * Mind order does not matter because the key is canonical; since recording prunes entries
     * 12000 ticks older than the latest record, a query reaching further back than that can return
     * false for earlier siding.
     */
    public boolean hasPlayerSidedSince(UUID playerId, UUID firstMindId, UUID secondMindId, long oldestAllowedTick) {
        PlayerPairKey key = playerPairKey(playerId, firstMindId, secondMindId);
        if (key == null) return false;
        Long tick = lastPlayerSidedByPlayerPair.get(key);
        return tick != null && tick >= Math.max(0L, oldestAllowedTick);
    }

    /**
     * Negative thresholds act as zero; dirty is set only if something was removed.
     */
    public void prunePlayerSidedBefore(long oldestAllowedTick) {
        long threshold = Math.max(0L, oldestAllowedTick);
        boolean changed = lastPlayerSidedByPlayerPair.entrySet()
            .removeIf(entry -> entry.getValue() < threshold);
        if (changed) {
            this.setDirty();
        }
    }

    /**
     * Generations above 2 are stored as 2, so marking 3 after 2 for the same mind is no change and
     * returns false; a different mind replaces the entity's previous marker.
     */
    public boolean markInfectionGeneration(UUID entityId, UUID mindId, int generation) {
        if (entityId == null || mindId == null || generation < 1) return false;
        InfectionGeneration next = new InfectionGeneration(mindId, Math.min(2, generation));
        InfectionGeneration previous = infectionGenerations.get(entityId);
        if (next.equals(previous)) return false;
        // Re-insert so the entry moves to the end of the insertion order.
        infectionGenerations.remove(entityId);
        infectionGenerations.put(entityId, next);
        // A new entity past the 512 cap evicts the oldest-inserted marker.
        trimInfectionGenerations();
        this.setDirty();
        return true;
    }

    /**
     * Returns 0 when the entity has no marker or its marker belongs to a different mind.
     */
    public int getInfectionGeneration(UUID entityId, UUID mindId) {
        if (entityId == null || mindId == null) return 0;
        InfectionGeneration stored = infectionGenerations.get(entityId);
        return stored != null && mindId.equals(stored.mindId()) ? stored.generation() : 0;
    }

    /**
     * Removes only markers of this mind; the no-argument overload below removes all of them.
     */
    public void clearInfectionGenerationProgress(UUID mindId) {
        if (mindId == null || infectionGenerations.isEmpty()) return;
        boolean changed = infectionGenerations.entrySet().removeIf(entry -> mindId.equals(entry.getValue().mindId()));
        if (changed) this.setDirty();
    }

    public void clearInfectionGenerationProgress() {
        if (infectionGenerations.isEmpty()) return;
        infectionGenerations.clear();
        this.setDirty();
    }

    /**
     * The source must be one of the two minds and at least one unit is required, otherwise all
     * flags are false and nothing changes; progress for a different campaign start tick is
     * replaced first.
     */
    public WarDeploymentProgress recordWarDeployment(UUID firstMindId,
                                                     UUID secondMindId,
                                                     long campaignStartTick,
                                                     UUID sourceMindId,
                                                     int committedCost,
                                                     int unitCount,
                                                     long now) {
        if (!validWarPair(firstMindId, secondMindId)
            || sourceMindId == null
            || unitCount <= 0
            || (!sourceMindId.equals(firstMindId) && !sourceMindId.equals(secondMindId))) {
            return WarDeploymentProgress.none();
        }
        WarProgress progress = ensureWarProgress(firstMindId, secondMindId, campaignStartTick);
        List<Long> recent = recentDeploymentTicks(progress, sourceMindId);
        // Counting before appending lets the result report only the crossing of the eight-tick
        // threshold, not every call while it stays full.
        int beforeRecent = pruneRecentDeploymentTicks(recent, now);
        int beforeSpend = spend(progress, sourceMindId);
        // The sum is done in long so a large cost cannot overflow, and negative costs add nothing;
        // e.g. 950 plus 100 is capped to 1000.
        int afterSpend = (int) Math.min(1000L, (long) beforeSpend + Math.max(0, committedCost));
        setSpend(progress, sourceMindId, afterSpend);
        // deploymentStarted is per campaign, because a new start tick replaces the progress and
        // resets it, so firstDeployment is true once per campaign.
        boolean firstDeployment = !progress.deploymentStarted;
        progress.deploymentStarted = true;
        // One tick per unit, at most eight per call, so a single call with twelve units fills the
        // list and can trigger mass deployment on its own.
        appendDeploymentTicks(recent, unitCount, Math.max(0L, now));
        int afterRecent = pruneRecentDeploymentTicks(recent, now);
        this.setDirty();
        return new WarDeploymentProgress(
            firstDeployment,
            beforeSpend < MindWarAchievementManager.WAR_SPEND_MILESTONE
                && afterSpend >= MindWarAchievementManager.WAR_SPEND_MILESTONE,
            beforeRecent < MAX_RECENT_DEPLOYMENT_TICKS && afterRecent >= MAX_RECENT_DEPLOYMENT_TICKS
        );
    }

    /**
     * Same counting as recordWarDeployment without touching spend or the first-deployment flag;
     * returns true only on the call that fills the eight-tick window.
     */
    public boolean recordMassDeployment(UUID firstMindId,
                                        UUID secondMindId,
                                        long campaignStartTick,
                                        UUID sourceMindId,
                                        int unitCount,
                                        long now) {
        if (!validWarPair(firstMindId, secondMindId)
            || sourceMindId == null
            || unitCount <= 0
            || (!sourceMindId.equals(firstMindId) && !sourceMindId.equals(secondMindId))) {
            return false;
        }
        WarProgress progress = ensureWarProgress(firstMindId, secondMindId, campaignStartTick);
        List<Long> recent = recentDeploymentTicks(progress, sourceMindId);
        int before = pruneRecentDeploymentTicks(recent, now);
        appendDeploymentTicks(recent, unitCount, Math.max(0L, now));
        int after = pruneRecentDeploymentTicks(recent, now);
        this.setDirty();
        return before < MAX_RECENT_DEPLOYMENT_TICKS && after >= MAX_RECENT_DEPLOYMENT_TICKS;
    }

    /**
     * Read-only: returns null when no progress exists for this campaign start tick or nothing is
     * armed, without creating progress.
     */
    public MindWarAchievementRules.ReversalState getReversalState(UUID firstMindId,
                                                                  UUID secondMindId,
                                                                  long campaignStartTick) {
        WarProgress progress = currentWarProgress(firstMindId, secondMindId, campaignStartTick);
        if (progress == null || progress.reversalArmedMindId == null) return null;
        return new MindWarAchievementRules.ReversalState(
            progress.reversalArmedMindId,
            progress.reversalArmedTick
        );
    }

    /**
     * A null state, or an armed mind outside the pair, disarms; an invalid pair is ignored, and an
     * unchanged mind and tick cause no write.
     */
    public void setReversalState(UUID firstMindId,
                                 UUID secondMindId,
                                 long campaignStartTick,
                                 MindWarAchievementRules.ReversalState state) {
        if (!validWarPair(firstMindId, secondMindId)) return;
        // Like the record methods, this replaces progress whose start tick differs, discarding its
        // spend and deployment ticks.
        WarProgress progress = ensureWarProgress(firstMindId, secondMindId, campaignStartTick);
        UUID nextMind = state == null ? null : state.armedMindId();
        if (nextMind != null && !nextMind.equals(progress.firstMindId) && !nextMind.equals(progress.secondMindId)) {
            nextMind = null;
        }
        long nextTick = nextMind == null || state == null ? 0L : Math.max(0L, state.armedTick());
        boolean sameMind = progress.reversalArmedMindId == null
            ? nextMind == null
            : progress.reversalArmedMindId.equals(nextMind);
        if (sameMind && progress.reversalArmedTick == nextTick) return;
        progress.reversalArmedMindId = nextMind;
        progress.reversalArmedTick = nextTick;
        this.setDirty();
    }

    /**
     * Builds a map from pair key to start tick for the active campaigns, skipping null campaigns
     * and invalid pairs; a later campaign with the same key overwrites an earlier one.
     */
    public void retainWarProgress(List<WarCampaignRecord> activeCampaigns) {
        Map<String, Long> active = new HashMap<>();
        if (activeCampaigns != null) {
            for (WarCampaignRecord campaign : activeCampaigns) {
                if (campaign == null) continue;
                String key = warPairKey(campaign.firstMindId(), campaign.secondMindId());
                if (!key.isBlank()) {
                    active.put(key, campaign.startTick());
                }
            }
        }
        // Drop progress for pairs that are no longer at war or whose campaign restarted.
        boolean changed = warProgressByPair.entrySet().removeIf(entry -> {
            Long start = active.get(entry.getKey());
            // The boxed start is unboxed for a numeric comparison, so any start tick that differs
            // from the stored one drops the entry.
            return start == null || start != entry.getValue().campaignStartTick;
        });
        if (changed) this.setDirty();
    }

    /**
     * Invalid pairs give a blank key and are ignored; dirty is set only if progress existed.
     */
    public void clearWarProgress(UUID firstMindId, UUID secondMindId) {
        String key = warPairKey(firstMindId, secondMindId);
        if (!key.isBlank() && warProgressByPair.remove(key) != null) {
            this.setDirty();
        }
    }

    public void clearWarProgress() {
        if (warProgressByPair.isEmpty()) return;
        warProgressByPair.clear();
        this.setDirty();
    }

    /**
     * Returns null for a null player, null minds or equal minds, otherwise a key with the minds in
     * canonical order.
     */
    private static PlayerPairKey playerPairKey(UUID playerId, UUID firstMindId, UUID secondMindId) {
        if (playerId == null || !validWarPair(firstMindId, secondMindId)) return null;
        UUID first = canonicalFirst(firstMindId, secondMindId);
        UUID second = first.equals(firstMindId) ? secondMindId : firstMindId;
        return new PlayerPairKey(playerId, first, second);
    }

    /**
     * Returns the existing progress only when its start tick matches; otherwise a fresh one
     * replaces it, which resets spend, deployment ticks and reversal for a restarted campaign.
     * Callers check the pair first and call setDirty themselves.
     */
    private WarProgress ensureWarProgress(UUID firstMindId, UUID secondMindId, long campaignStartTick) {
        String key = warPairKey(firstMindId, secondMindId);
        WarProgress current = warProgressByPair.get(key);
        long safeStart = Math.max(0L, campaignStartTick);
        if (current != null && current.campaignStartTick == safeStart) {
            return current;
        }
        WarProgress created = new WarProgress(firstMindId, secondMindId, safeStart);
        warProgressByPair.put(key, created);
        return created;
    }

    /**
     * Unlike ensureWarProgress this never creates or replaces progress; a start tick mismatch
     * yields null.
     */
    private WarProgress currentWarProgress(UUID firstMindId, UUID secondMindId, long campaignStartTick) {
        String key = warPairKey(firstMindId, secondMindId);
        if (key.isBlank()) return null;
        WarProgress current = warProgressByPair.get(key);
        return current != null && current.campaignStartTick == Math.max(0L, campaignStartTick) ? current : null;
    }

    private static boolean validWarPair(UUID firstMindId, UUID secondMindId) {
        return firstMindId != null && secondMindId != null && !firstMindId.equals(secondMindId);
    }

    /**
     * A blank key marks an invalid pair, which the callers test for with isBlank.
     */
    private static String warPairKey(UUID firstMindId, UUID secondMindId) {
        return validWarPair(firstMindId, secondMindId)
            ? MindConflictRules.pairKey(firstMindId, secondMindId)
            : "";
    }

    /**
     * Orders by the string form of the UUIDs; equal strings return the first argument.
     */
    private static UUID canonicalFirst(UUID firstMindId, UUID secondMindId) {
        return firstMindId.toString().compareTo(secondMindId.toString()) <= 0
            ? firstMindId
            : secondMindId;
    }

    /**
     * Any id that is not the first mind reads the second spend, so callers must pass one of the
     * pair.
     */
    private static int spend(WarProgress progress, UUID mindId) {
        return progress.firstMindId.equals(mindId) ? progress.firstSpend : progress.secondSpend;
    }

    private static void setSpend(WarProgress progress, UUID mindId, int value) {
        int safe = Math.max(0, Math.min(1000, value));
        if (progress.firstMindId.equals(mindId)) {
            progress.firstSpend = safe;
        } else {
            progress.secondSpend = safe;
        }
    }

    private static List<Long> recentDeploymentTicks(WarProgress progress, UUID mindId) {
        return progress.firstMindId.equals(mindId)
            ? progress.firstRecentDeploymentTicks
            : progress.secondRecentDeploymentTicks;
    }

    /**
     * Drops ticks before now minus the window, clamping the cutoff to zero early in a world, and
     * ticks after now, then trims to eight; returns the remaining count.
     */
    private static int pruneRecentDeploymentTicks(List<Long> recent, long now) {
        long safeNow = Math.max(0L, now);
        long cutoff = safeNow > MindWarAchievementManager.MASS_DEPLOYMENT_WINDOW_TICKS
            ? safeNow - MindWarAchievementManager.MASS_DEPLOYMENT_WINDOW_TICKS
            : 0L;
        recent.removeIf(tick -> tick == null || tick < cutoff || tick > safeNow);
        trimRecentDeploymentTicks(recent);
        return recent.size();
    }

    /**
     * Count is clamped to 0..8, since more ticks than the cap would be trimmed anyway.
     */
    private static void appendDeploymentTicks(List<Long> recent, int count, long now) {
        int safeCount = Math.max(0, Math.min(MAX_RECENT_DEPLOYMENT_TICKS, count));
        for (int i = 0; i < safeCount; i++) {
            recent.add(now);
        }
        trimRecentDeploymentTicks(recent);
    }

    /**
     * Negative ticks are dropped and the rest sorted ascending, so trimming from the head keeps
     * the newest eight.
     */
    private static void restoreRecentDeploymentTicks(long[] stored, List<Long> target) {
        if (stored == null || target == null) return;
        for (long tick : stored) {
            if (tick >= 0L) {
                target.add(tick);
            }
        }
        target.sort(Long::compareTo);
        trimRecentDeploymentTicks(target);
    }

    private static long[] recentTicksArray(List<Long> recent) {
        long[] values = new long[recent.size()];
        for (int i = 0; i < recent.size(); i++) {
            values[i] = recent.get(i);
        }
        return values;
    }

    /**
     * Removes from the head, where the oldest ticks are, as appends always go to the end.
     */
    private static void trimRecentDeploymentTicks(List<Long> recent) {
        while (recent.size() > MAX_RECENT_DEPLOYMENT_TICKS) {
            recent.remove(0);
        }
    }

    // Evicts the oldest-inserted markers once the cap is exceeded.
    private void trimInfectionGenerations() {
        while (infectionGenerations.size() > MAX_INFECTION_GENERATION_MARKERS) {
            // The first key in iteration order is the oldest-inserted, and markInfectionGeneration
            // re-inserts changed entries at the end, so a recently re-marked entity is evicted
            // last.
            UUID oldest = infectionGenerations.keySet().iterator().next();
            infectionGenerations.remove(oldest);
        }
    }
}
