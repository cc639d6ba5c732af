/*
 * Chooses a raid squad from candidate units, given a terrain, a cost budget and a size cap. select
 * rejects terrain it cannot raid and filters the candidates down to usable ones. When the terrain
 * must be breached, it reserves a breacher first, then repeatedly adds the affordable unit with
 * the highest value, discounted for duplicates by adjustedValue. The result is unmodifiable and is
 * empty when no valid squad can be formed.
 */
package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.List;

public final class WarCoreRaidTerrainRules {
    private WarCoreRaidTerrainRules() {}

    public record Terrain(
            boolean submerged,
            boolean needsBreach,
            double obstructionHardness,
            boolean breakingAllowed,
            boolean reachableLanding
    ) {
    }

    public record Capability(
            String unitId,
            boolean verified,
            boolean underwaterCombat,
            double breakableHardness,
            boolean summoner,
            boolean calamity,
            int cost,
            double assaultValue
    ) {
        /**
         * Sets assaultValue to 0.0, so such a unit wins a greedy round only if no affordable
         * candidate scores higher.
         */
        public Capability(String unitId,
                          boolean verified,
                          boolean underwaterCombat,
                          double breakableHardness,
                          boolean summoner,
                          boolean calamity,
                          int cost) {
            this(unitId, verified, underwaterCombat, breakableHardness, summoner, calamity, cost, 0.0D);
        }
    }

    public static List<Capability> select(Terrain terrain, List<Capability> candidates, int budget, int maxUnits) {
        if (terrain == null
                || candidates == null
                || budget <= 0
                || maxUnits <= 0
                || !terrain.reachableLanding()
                || !Double.isFinite(terrain.obstructionHardness())
                || terrain.obstructionHardness() < 0.0D
                || terrain.needsBreach() && !terrain.breakingAllowed()) {
            return List.of();
        }
        // Every eligible unit costs more than zero, so each pick lowers remaining and the greedy
        // loop below always ends.
        List<Capability> eligible = candidates.stream()
                .filter(c -> c != null
                        && c.unitId() != null
                        && !c.unitId().isBlank()
                        && c.verified()
                        && !c.summoner()
                        && !c.calamity()
                        && c.cost() > 0
                        && Double.isFinite(c.assaultValue())
                        && c.assaultValue() >= 0.0D
                        && Double.isFinite(c.breakableHardness())
                        && c.breakableHardness() >= 0.0D
                        && (!terrain.submerged() || c.underwaterCombat()))
                .toList();
        ArrayList<Capability> result = new ArrayList<>();
        int remaining = budget;
        if (terrain.needsBreach()) {
            // The breacher is the first qualifying unit in candidate order, not the cheapest or
            // strongest. A breakableHardness of zero never qualifies, even when obstruction
            // hardness is zero.
            Capability breacher = eligible.stream()
                    .filter(c -> c.breakableHardness() > 0.0D
                            && c.breakableHardness() >= terrain.obstructionHardness()
                            && c.cost() <= budget)
                    .findFirst()
                    .orElse(null);
            // A raid that needs a breach returns no squad at all rather than a partial one.
            if (breacher == null) return List.of();
            result.add(breacher);
            remaining -= breacher.cost();
        }
        // The breacher already counts toward this limit.
        int limit = Math.min(WarCoreRaidRecord.MAX_MEMBERS, maxUnits);
        while (result.size() < limit) {
            Capability selected = null;
            for (Capability candidate : eligible) {
                if (candidate.cost() > remaining) continue;
                double candidateValue = adjustedValue(candidate, result);
                // Values are recomputed against the current squad each round, and the strict
                // comparison keeps the earliest candidate on ties. Example: a unit worth 10 scores
                // 10, then 10/1.35≈7.41 once one copy is in, so a different unit worth 8 is taken
                // next.
                if (selected == null || candidateValue > adjustedValue(selected, result)) {
                    selected = candidate;
                }
            }
            if (selected == null) break;
            result.add(selected);
            remaining -= selected.cost();
        }
        return List.copyOf(result);
    }

    private static double adjustedValue(Capability candidate, List<Capability> squad) {
        long copies = squad.stream()
                .filter(existing -> existing.unitId().equals(candidate.unitId()))
                .count();
        // Each copy already in the squad adds 0.35 to the divisor, so two copies turn 10 into
        // 10/1.7≈5.88.
        return candidate.assaultValue() / (1.0D + copies * 0.35D);
    }
}
