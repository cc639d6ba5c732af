/*
 * Stores which players may edit AI profiles, either for every mind through one global set or for a
 * single mind through a map from mind UUID to a set of player UUIDs, as world saved data. get
 * fetches the one instance from the level's data storage or creates it, and load rebuilds it from
 * NBT. save flattens both collections into lists of compound entries. Each mutator calls setDirty
 * only when something really changed, so the game writes the data on its next save. The getters
 * return immutable copies, so callers cannot change the stored sets.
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

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

public final class MindAIAccessWorldData extends SavedData {

    /**
     * Key under which the data storage keeps this data; if it changed, grants saved under the old
     * key would no longer be found.
     */
    public static final String DATA_NAME = "spore_ai_mind_ai_access";

    private final Set<UUID> globalEditors = new HashSet<>();
    /**
     * Keys are created on demand by grantMindEditor, load and mergeMind, and revokeMindEditor
     * removes a key once its set is empty, so revoking never leaves an empty entry behind.
     */
    private final Map<UUID, Set<UUID>> perMindEditors = new HashMap<>();

    /**
     * Callers pass the overworld, so every dimension shares the same grants. The factory uses the
     * no-argument constructor for a new world and load for saved data.
     */
    public static MindAIAccessWorldData get(ServerLevel overworld) {
        return overworld.getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(MindAIAccessWorldData::new, MindAIAccessWorldData::load),
                DATA_NAME
        );
    }

    public static MindAIAccessWorldData load(CompoundTag tag, HolderLookup.Provider provider) {
        MindAIAccessWorldData data = new MindAIAccessWorldData();
        // A tag without these lists loads with no grants rather than failing.
        if (tag.contains("GlobalEditors", Tag.TAG_LIST)) {
            ListTag globalTag = tag.getList("GlobalEditors", Tag.TAG_COMPOUND);
            for (int i = 0; i < globalTag.size(); i++) {
                CompoundTag entry = globalTag.getCompound(i);
                // Entries without a player UUID are skipped quietly.
                if (entry.hasUUID("PlayerUUID")) {
                    data.globalEditors.add(entry.getUUID("PlayerUUID"));
                }
            }
        }
        if (tag.contains("PerMindEditors", Tag.TAG_LIST)) {
            ListTag perMindTag = tag.getList("PerMindEditors", Tag.TAG_COMPOUND);
            for (int i = 0; i < perMindTag.size(); i++) {
                CompoundTag entry = perMindTag.getCompound(i);
                if (entry.hasUUID("MindUUID") && entry.hasUUID("PlayerUUID")) {
                    UUID mindId = entry.getUUID("MindUUID");
                    UUID playerId = entry.getUUID("PlayerUUID");
                    // Each entry is one (mind, player) pair; entries that repeat a mind are
                    // gathered into one set, and duplicate pairs collapse.
                    data.perMindEditors.computeIfAbsent(mindId, __ -> new HashSet<>()).add(playerId);
                }
            }
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        ListTag globalEditorsTag = new ListTag();
        // Sorting by the text form makes the written order the same on every save, whatever the
        // HashSet iteration order is.
        for (UUID playerId : sortedUuids(this.globalEditors)) {
            CompoundTag entry = new CompoundTag();
            entry.putUUID("PlayerUUID", playerId);
            globalEditorsTag.add(entry);
        }
        tag.put("GlobalEditors", globalEditorsTag);

        ListTag perMindTag = new ListTag();
        // One flat entry is written per pair: a mind with players A and B gives two entries that
        // both carry the mind's UUID, and load groups them again.
        for (UUID mindId : sortedUuids(this.perMindEditors.keySet())) {
            for (UUID playerId : sortedUuids(this.perMindEditors.get(mindId))) {
                CompoundTag entry = new CompoundTag();
                entry.putUUID("MindUUID", mindId);
                entry.putUUID("PlayerUUID", playerId);
                perMindTag.add(entry);
            }
        }
        tag.put("PerMindEditors", perMindTag);
        return tag;
    }

    public boolean isGlobalEditor(UUID playerId) {
        return playerId != null && this.globalEditors.contains(playerId);
    }

    public boolean isMindEditor(UUID mindId, UUID playerId) {
        if (mindId == null || playerId == null) return false;
        Set<UUID> editors = this.perMindEditors.get(mindId);
        return editors != null && editors.contains(playerId);
    }

    public Set<UUID> getGlobalEditors() {
        return Set.copyOf(this.globalEditors);
    }

    public Set<UUID> getMindEditors(UUID mindId) {
        // A null or unknown mind gives an empty immutable set, never null.
        Set<UUID> editors = mindId == null ? null : this.perMindEditors.get(mindId);
        return editors == null ? Set.of() : Set.copyOf(editors);
    }

    public boolean grantGlobalEditor(UUID playerId) {
        if (playerId == null) return false;
        boolean changed = this.globalEditors.add(playerId);
        if (changed) {
            this.setDirty();
        }
        return changed;
    }

    public boolean revokeGlobalEditor(UUID playerId) {
        if (playerId == null) return false;
        boolean changed = this.globalEditors.remove(playerId);
        if (changed) {
            this.setDirty();
        }
        return changed;
    }

    public boolean grantMindEditor(UUID mindId, UUID playerId) {
        if (mindId == null || playerId == null) return false;
        // Returns false, with nothing marked dirty, when the player already held the grant.
        boolean changed = this.perMindEditors.computeIfAbsent(mindId, __ -> new HashSet<>()).add(playerId);
        if (changed) {
            this.setDirty();
        }
        return changed;
    }

    public boolean revokeMindEditor(UUID mindId, UUID playerId) {
        if (mindId == null || playerId == null) return false;
        Set<UUID> editors = this.perMindEditors.get(mindId);
        if (editors == null) return false;
        boolean changed = editors.remove(playerId);
        if (changed) {
            // Removing the emptied set keeps the rule that every key in the map has at least one
            // editor.
            if (editors.isEmpty()) {
                this.perMindEditors.remove(mindId);
            }
            this.setDirty();
        }
        return changed;
    }

    /**
     * Moves all per-mind grants from source onto target and keeps target's existing editors. Null
     * ids, the same id twice, or a source without grants change nothing that needs saving.
     */
    public void mergeMind(UUID source, UUID target) {
        if (source == null || target == null || source.equals(target)) return;
        Set<UUID> sourceEditors = this.perMindEditors.remove(source);
        if (sourceEditors == null || sourceEditors.isEmpty()) return;
        Set<UUID> targetEditors = this.perMindEditors.computeIfAbsent(target, __ -> new HashSet<>());
        targetEditors.addAll(sourceEditors);
        this.setDirty();
    }

    /**
     * Removes only that mind's grants; global editors stay.
     */
    public void purgeMind(UUID mindId) {
        if (mindId == null) return;
        if (this.perMindEditors.remove(mindId) != null) {
            this.setDirty();
        }
    }

    public void clearAllGrants() {
        // Already empty, so return without marking the data dirty.
        if (this.globalEditors.isEmpty() && this.perMindEditors.isEmpty()) {
            return;
        }
        this.globalEditors.clear();
        this.perMindEditors.clear();
        this.setDirty();
    }

    private static List<UUID> sortedUuids(Set<UUID> values) {
        List<UUID> sorted = new ArrayList<>(values);
        // Orders UUIDs by their text form, which gives a fixed order for save.
        sorted.sort(Comparator.comparing(UUID::toString));
        return sorted;
    }
}
