/*
 * Persists one MindArmyCensus as saved data under "spore_ai_army_census". observe and remove first
 * pass each sighting to MindArmyBaselineRuntime, then apply it to the census. Only when the census
 * reports a change do they mark the data dirty and invalidate raid targets. Installing a baseline
 * or dropping coverage clears WarCoreRaidAutonomy entirely.
 */
package com.sx.sporeaimod;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

public final class MindArmyCensusData extends SavedData {
    private MindArmyCensus census = new MindArmyCensus();
    public static MindArmyCensusData get(ServerLevel level) {
        // Storage is always taken from the overworld, so every dimension shares one census.
        return level.getServer().overworld().getDataStorage().computeIfAbsent(
                new Factory<>(MindArmyCensusData::new, MindArmyCensusData::load), "spore_ai_army_census");
    }

    public static MindArmyCensusData load(CompoundTag tag, HolderLookup.Provider provider) {
        MindArmyCensusData data = new MindArmyCensusData();
        data.census = MindArmyCensus.read(tag);
        return data;
    }
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        return census.write();
    }
    public void observe(UUID unit, UUID owner, UUID detachment) {
        MindArmyBaselineRuntime.live(unit, owner, detachment);
        // The previous owner is read before the update, because afterwards ownerOf returns the new
        // one. A unit moving from mind A to B invalidates the targets of both A and B.
        UUID previous = census.ownerOf(unit);
        if (census.observe(unit, owner, detachment)) {
            setDirty();
            WarCoreRaidAutonomy.invalidateTarget(previous);
            WarCoreRaidAutonomy.invalidateTarget(owner);
        }
    }
    public void remove(UUID unit, boolean destroyed) {
        if (destroyed) {
            // The baseline runtime hears only of destroyed units, matching census.remove, which
            // ignores other removals.
            MindArmyBaselineRuntime.live(unit, null, null);
        }
        UUID previous = census.ownerOf(unit);
        if (census.remove(unit, destroyed)) {
            setDirty();
            WarCoreRaidAutonomy.invalidateTarget(previous);
        }
    }
    void installBaseline(MindArmyCensus baseline) {
        census = baseline;
        // The whole table was replaced, so it is marked dirty unconditionally.
        setDirty();
        WarCoreRaidAutonomy.clear();
    }
    void invalidateCoverage() {
        // Unit entries stay, and only complete() turns false.
        census.certifyBaseline(false);
        WarCoreRaidAutonomy.clear();
    }
    public MindArmyStrength.Snapshot strength(UUID mind, MultiMindWorldData world) {
        if (world == null) {
            // Without world data the result is an empty snapshot of 0 and false.
            return new MindArmyStrength.Snapshot(0, false);
        }
        return MindArmyStrength.measure(mind, census, world.getAllWarCampaigns(), world.getWarFronts(), world.getWarDetachments());
    }
    public int knownCount(UUID mind) {
        return census.knownCount(mind);
    }
    public List<MindArmyCensus.Unit> units() {
        return census.units();
    }
    public boolean complete() {
        return census.complete();
    }
}
