/*
 * Totals the army strength of one mind from war records and a unit census, and reports whether
 * those inputs agree. Campaigns that include the mind define the known campaign ids. Fronts and
 * detachments are deduplicated by id and mark the result inconsistent when copies differ or refer
 * to an unknown campaign. Each front contributes the larger of its own pool and its attached
 * detachments, and census units outside counted detachments add one each.
 */
package com.sx.sporeaimod;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.TreeMap;
import java.util.UUID;

public final class MindArmyStrength {
    public record Snapshot(int strength, boolean complete) {}

    private MindArmyStrength() {}

    public static Snapshot measure(
            UUID mind, MindArmyCensus census, List<WarCampaignRecord> campaigns,
            List<WarFrontRecord> fronts, List<WarDetachmentRecord> detachments) {
        // Any null input yields strength 0 marked incomplete.
        if (mind == null || census == null || campaigns == null || fronts == null || detachments == null)
            return new Snapshot(0, false);
        HashSet<UUID> campaignIds = new HashSet<>();
        for (WarCampaignRecord c : campaigns) if (c != null && (mind.equals(c.firstMindId()) || mind.equals(c.secondMindId())))
            campaignIds.add(WarStrategyFactRules.campaignIdFor(c.firstMindId(), c.secondMindId()));
        TreeMap<UUID, WarFrontRecord> frontById = new TreeMap<>();
        boolean consistent = true;
        for (WarFrontRecord f : fronts) if (f != null && (mind.equals(f.firstMindId()) || mind.equals(f.secondMindId()))) {
            // The first record per id is kept; a later differing copy only clears consistent.
            WarFrontRecord prior = frontById.putIfAbsent(f.frontId(), f);
            if (prior != null && !prior.equals(f)) consistent = false;
            if (!campaignIds.contains(WarStrategyFactRules.campaignIdFor(f.firstMindId(), f.secondMindId()))) consistent = false;
        }
        TreeMap<UUID, WarDetachmentRecord> detachmentById = new TreeMap<>();
        for (WarDetachmentRecord d : detachments) if (d != null && mind.equals(d.sourceMindId())) {
            WarDetachmentRecord prior = detachmentById.putIfAbsent(d.detachmentId(), d);
            if (prior != null && !prior.equals(d)) consistent = false;
            if (!campaignIds.contains(d.campaignId())) consistent = false;
        }
        long total = 0L;
        HashMap<UUID, Long> attachedStrength = new HashMap<>();
        for (WarDetachmentRecord d : detachmentById.values()) {
            WarFrontRecord f = frontById.get(d.frontId());
            // A detachment with no known front, or whose campaign differs from its front's, adds
            // its strength directly; the rest are summed per front.
            if (f == null || !d.campaignId().equals(WarStrategyFactRules.campaignIdFor(f.firstMindId(), f.secondMindId())))
                total += d.strength();
            else attachedStrength.merge(f.frontId(), (long) d.strength(), Long::sum);
        }
        for (WarFrontRecord f : frontById.values()) {
            long pool = mind.equals(f.firstMindId())
                    ? (long) f.firstCommittedStrength() + f.firstReserve()
                    : (long) f.secondCommittedStrength() + f.secondReserve();
            // Taking the max avoids counting a force twice when it is recorded both in a front's
            // pool and as detachments; for example, pool 10 with attached 4 + 3 adds 10.
            total += Math.max(pool, attachedStrength.getOrDefault(f.frontId(), 0L));
        }
        // Each census unit of this mind adds 1 unless its detachment is already counted above.
        for (MindArmyCensus.Unit unit : census.units()) if (mind.equals(unit.mindId())
                && (unit.detachmentId() == null || !detachmentById.containsKey(unit.detachmentId()))) total++;
        // total is a long so int strengths cannot overflow while summing, then it is clamped to
        // Integer.MAX_VALUE; complete also requires the census to be complete.
        return new Snapshot((int) Math.min(Integer.MAX_VALUE, total), consistent && census.complete());
    }
}
