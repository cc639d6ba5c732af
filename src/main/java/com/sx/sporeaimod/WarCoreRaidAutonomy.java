/*
 * Tracks, for each ordered pair of warring Minds, whether the target has looked weak long enough
 * to justify an autonomous core raid. tick runs on the server thread at most once per 20 game
 * ticks, keeps one window per campaign side and feeds it a weakness sample. ready repeats the same
 * checks at decision time and also requires the weakness to be stable. All state is static memory,
 * wiped when the tuning changes, the clock runs backwards or the feature is off. When the AI
 * strategy option is off, tick itself requests raids for each ready pair.
 */
package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;

/** Server-clock local state for one potential raid per ordered Mind pair. Nothing here is saved. */
public final class WarCoreRaidAutonomy {
    /**
     * Keys are ordered, so (A, B) and (B, A) have separate windows.
     */
    private record Key(UUID source, UUID target) {}
    /**
     * The window stores the campaign object itself; the identity comparisons in tick and ready
     * drop weakness history once that object is replaced.
     */
    private record Window(WarCampaignRecord campaign, WarCoreRaidWeakness weakness) {}
    private static final Map<Key, Window> WINDOWS = new LinkedHashMap<>();
    /**
     * Game tick of the last sampling pass, or -1 after clear; invalidateTarget also uses it as the
     * invalidation time.
     */
    private static long last = -1L;
    private static WarCoreRaidRules.Tuning tuning;
    private WarCoreRaidAutonomy() {}

    public static void clear() { WINDOWS.clear(); last = -1L; tuning = null; }
    public static void invalidateSource(UUID mind, long now) {
        for (var e : WINDOWS.entrySet()) if (e.getKey().source().equals(mind))
            e.getValue().weakness().invalidate(now);
    }
    /**
     * Matches windows whose source is the given Mind and whose pair maps to the given campaign id.
     */
    static void invalidateSide(UUID campaign, UUID source, long now) {
        for (var e : WINDOWS.entrySet()) if (e.getKey().source().equals(source)
                && WarStrategyFactRules.campaignIdFor(e.getKey().source(), e.getKey().target()).equals(campaign))
            e.getValue().weakness().invalidate(now);
    }
    static void invalidateTarget(UUID mind) {
        if (mind == null) return;
        for (var e : WINDOWS.entrySet()) if (e.getKey().target().equals(mind))
            e.getValue().weakness().invalidate(last);
    }

    public static void tick(MinecraftServer server) {
        if (server == null || !server.isSameThread()) return;
        long now = server.overworld().getGameTime();
        var settings = WarCoreRaidConfig.snapshot();
        WarCoreRaidRules.Tuning current = settings.startTuning();
        // A changed tuning or a game time earlier than the last pass discards every window, so
        // weakness streaks never carry across settings or clock resets.
        if (!current.equals(tuning) || now < last) { clear(); tuning = current; }
        if (!current.enabled() || !HiveConfig.ENABLE_STRATEGIC_WAR_THEATER.get()) { clear(); return; }
        // Throttle: with last 100, a pass at 115 returns and one at 120 samples. clear sets last
        // to -1, so the first pass after a reset always runs.
        if (last >= 0L && now - last < 20L) return; last = now;
        MultiMindWorldData state = MultiMindWorldData.get(server.overworld());
        HiveWorldData hive = HiveWorldData.get(server.overworld());
        MindArmyCensusData census = MindArmyCensusData.get(server.overworld());
        HashSet<Key> seen = new HashSet<>();
        ArrayList<WarCampaignRecord> campaigns = new ArrayList<>(state.getAllWarCampaigns());
        // Sorting by campaign id fixes the order, so the 256-key cap below cuts off the same pairs
        // on every pass.
        campaigns.sort(Comparator.comparing(c -> WarStrategyFactRules.campaignIdFor(
                c.firstMindId(), c.secondMindId())));
        HashMap<UUID, MindArmyStrength.Snapshot> strengths = new HashMap<>();
        for (var campaign : campaigns) for (UUID source : List.of(campaign.firstMindId(), campaign.secondMindId())) {
            // This break leaves only the inner loop, but every later campaign hits it at once, so
            // at most 256 keys are kept.
            if (seen.size() >= 256) break;
            UUID target = source.equals(campaign.firstMindId()) ? campaign.secondMindId() : campaign.firstMindId();
            Key key = new Key(source, target); seen.add(key);
            Window old = WINDOWS.get(key);
            if (old == null || old.campaign() != campaign) WINDOWS.put(key, new Window(campaign, new WarCoreRaidWeakness()));
            // Each target's census strength is computed once per pass and shared by every source
            // facing it.
            MindArmyStrength.Snapshot force = strengths.computeIfAbsent(target, id -> census.strength(id, state));
            // A sample counts as weak only with no player order for this side, a complete census
            // within the strength limit, nutrients between 0 and the limit, both Minds live, an
            // active conflict and an unprotected pair.
            boolean weak = state.getWarPlayerOrder(WarStrategyFactRules.campaignIdFor(source, target), source, now) == null
                    && force.complete() && force.strength() <= current.weakStrength()
                    && hive.getMindInfectionPoints(target) >= 0
                    && hive.getMindInfectionPoints(target) <= current.weakNutrients()
                    && WarCoreRaidService.live(hive, state, source) && WarCoreRaidService.live(hive, state, target)
                    && WarCoreRaidService.conflict(state, source, target)
                    && !WarCoreRaidService.protectedPair(hive, state, source, target, now);
            WINDOWS.get(key).weakness().sample(now, weak);
        }
        // Windows for pairs no longer in any campaign are dropped.
        WINDOWS.keySet().retainAll(seen);
        // Iterates over a copy of the keys, so the map may change during a request without
        // disturbing the loop.
        if (!HiveConfig.ENABLE_WAR_AI_STRATEGY.get()) for (Key key : List.copyOf(WINDOWS.keySet()))
            if (ready(server, key.source(), key.target(), now))
                WarCoreRaidService.requestAutonomous(server, key.source(), key.target(), now);
    }

    /**
     * True only when no player order exists, the stored window belongs to the current campaign
     * object, the tuning matches the last pass and the weakness has held for weaknessStableTicks.
     * Strength and nutrients are then read fresh rather than from the cached pass values.
     */
    public static boolean ready(MinecraftServer server, UUID source, UUID target, long decisionTick) {
        if (server == null || !server.isSameThread() || source == null || target == null
                || !HiveConfig.ENABLE_STRATEGIC_WAR_THEATER.get()) return false;
        Window entry = WINDOWS.get(new Key(source, target));
        MultiMindWorldData state = MultiMindWorldData.get(server.overworld());
        WarCoreRaidRules.Tuning current = WarCoreRaidConfig.snapshot().startTuning();
        long now = server.overworld().getGameTime();
        if (state.getWarPlayerOrder(WarStrategyFactRules.campaignIdFor(source, target), source, now) != null) return false;
        if (entry == null || entry.campaign() != state.getWarCampaign(source, target) || !current.equals(tuning)
                || !entry.weakness().ready(now, current.weaknessStableTicks(), decisionTick)) return false;
        HiveWorldData hive = HiveWorldData.get(server.overworld());
        MindArmyStrength.Snapshot strength = MindArmyCensusData.get(server.overworld()).strength(target, state);
        return current.enabled() && strength.complete() && strength.strength() <= current.weakStrength()
                && hive.getMindInfectionPoints(target) >= 0
                && hive.getMindInfectionPoints(target) <= current.weakNutrients()
                && WarCoreRaidService.live(hive, state, source)
                && WarCoreRaidService.live(hive, state, target)
                && WarCoreRaidService.conflict(state, source, target)
                && !WarCoreRaidService.protectedPair(hive, state, source, target, now);
    }
}
