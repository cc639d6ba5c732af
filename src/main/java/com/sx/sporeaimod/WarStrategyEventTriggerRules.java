/*
 * Turns accepted game-state changes into strategy reassessment triggers, using the canonical
 * campaign id from WarStrategyFactRules.campaignIdFor. Each method is static and pure. It returns
 * an empty immutable list when the input is missing or unchanged, or when it does not concern a
 * belligerent. Relation events can yield a core-loss trigger and territory changes a trigger for
 * both sides. Exhaustion rises and detachment losses yield a casualty trigger only when a quarter
 * band is crossed.
 */
package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

/** Pure mapping from accepted state transitions to affected campaign-Mind requests. */
public final class WarStrategyEventTriggerRules {
    private WarStrategyEventTriggerRules() {
    }

    public record EventTrigger(UUID mindId, WarStrategyTrigger trigger) {
    }

    /** An affected belligerent within one canonical campaign. */
    public record CampaignEventTrigger(UUID campaignId, UUID mindId, WarStrategyTrigger trigger) {
    }

    /** A core destroyed by another Mind triggers a core-loss reassessment for the target Mind. */
    public static List<EventTrigger> forRelationEvent(MindRelationEvent.Type type, UUID sourceMindId, UUID targetMindId, boolean campaignChanged) {
        // Only a campaign-changing core destruction between two known, distinct Minds counts; a
        // Mind destroying its own core yields nothing.
        if (campaignChanged && type == MindRelationEvent.Type.CORE_DESTROYED && sourceMindId != null
                && targetMindId != null && !sourceMindId.equals(targetMindId)) {
            return List.of(new EventTrigger(targetMindId, WarStrategyTrigger.CORE_LOSS));
        }
        return List.of();
    }

    /** Territory changes trigger both belligerents of every campaign the owner takes part in. */
    public static List<CampaignEventTrigger> forTerritoryChange(Collection<WarCampaignRecord> campaigns, UUID ownerMindId, boolean changed) {
        if (!changed || campaigns == null || ownerMindId == null) return List.of();
        List<CampaignEventTrigger> triggers = new ArrayList<>();
        for (WarCampaignRecord campaign : campaigns) {
            if (campaign == null || (!ownerMindId.equals(campaign.firstMindId()) && !ownerMindId.equals(campaign.secondMindId()))) continue;
            UUID campaignId = WarStrategyFactRules.campaignIdFor(campaign.firstMindId(), campaign.secondMindId());
            triggers.add(new CampaignEventTrigger(campaignId, campaign.firstMindId(), WarStrategyTrigger.TERRITORY_CHANGE));
            triggers.add(new CampaignEventTrigger(campaignId, campaign.secondMindId(), WarStrategyTrigger.TERRITORY_CHANGE));
        }
        // Sorting by campaign id then Mind id makes the order independent of the collection's
        // iteration order; a campaign listed twice still yields duplicate entries.
        triggers.sort(Comparator.comparing(CampaignEventTrigger::campaignId).thenComparing(CampaignEventTrigger::mindId));
        return List.copyOf(triggers);
    }

    /** Exhaustion triggers when it rises across a quarter-of-surrender milestone below the threshold. */
    public static List<CampaignEventTrigger> forExhaustionChange(WarCampaignRecord campaign, UUID mindId,
                                                                  int before, int after, int surrenderThreshold) {
        // Unchanged or falling values, and values at or above the threshold, return nothing, so
        // only rises that stay below it can trigger.
        if (campaign == null || mindId == null || surrenderThreshold <= 1
                || (!mindId.equals(campaign.firstMindId()) && !mindId.equals(campaign.secondMindId()))
                || after <= before || after >= surrenderThreshold) return List.of();
        // Quarter of the threshold, at least 1; e.g. threshold 10 gives milestone 2.
        int milestone = Math.max(1, surrenderThreshold / 4);
        // Integer buckets must rise: with milestone 2, 3 to 4 goes from bucket 1 to 2 and
        // triggers, while 4 to 5 stays in bucket 2; a negative before counts as 0.
        if (Math.max(0, before) / milestone >= after / milestone) return List.of();
        return List.of(new CampaignEventTrigger(WarStrategyFactRules.campaignIdFor(campaign.firstMindId(),
                campaign.secondMindId()), mindId, WarStrategyTrigger.CASUALTY_THRESHOLD));
    }

    /** Casualty-driven reassessment requires a loaded identical detachment crossing a quarter-loss band. */
    public static List<CampaignEventTrigger> forLoadedDetachmentLoss(WarCampaignRecord campaign,
                                                                      WarDetachmentRecord before,
                                                                      WarDetachmentRecord after) {
        // Both records must be the same detachment, source Mind and campaign, with an unchanged
        // positive max strength and a real loss; max > 0 also keeps the band division from
        // dividing by zero.
        if (campaign == null || before == null || after == null
                || !before.detachmentId().equals(after.detachmentId())
                || !before.sourceMindId().equals(after.sourceMindId())
                || !before.campaignId().equals(after.campaignId())
                || before.maxStrength() != after.maxStrength()
                || before.maxStrength() <= 0
                || after.strength() >= before.strength()) return List.of();
        UUID campaignId = WarStrategyFactRules.campaignIdFor(campaign.firstMindId(), campaign.secondMindId());
        UUID mindId = before.sourceMindId();
        // The detachment must already carry this campaign's canonical id and belong to one of its
        // two belligerents.
        if (!campaignId.equals(before.campaignId()) || (!mindId.equals(campaign.firstMindId())
                && !mindId.equals(campaign.secondMindId()))) return List.of();
        int max = before.maxStrength();
        // Quarter-loss bands: with max 100, strength 80 to 70 gives bands 0 and 1 and triggers,
        // while 70 to 60 stays in band 1.
        int oldBand = (max - before.strength()) * 4 / max;
        int newBand = (max - after.strength()) * 4 / max;
        if (newBand <= oldBand) return List.of();
        return List.of(new CampaignEventTrigger(campaignId, mindId, WarStrategyTrigger.CASUALTY_THRESHOLD));
    }
}
