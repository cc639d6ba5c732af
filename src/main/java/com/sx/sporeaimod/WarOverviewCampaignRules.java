/*
 * Filters war campaigns down to those a viewer may inspect for one mind, then picks one.
 * authorizedCampaignIds builds a sorted, capped id list, and selectCampaign checks a requested id
 * against that list or falls back to its first entry.
 */
package com.sx.sporeaimod;

import java.util.List;
import java.util.UUID;

/** Selects only combatant campaign context that the viewer may inspect. */
public final class WarOverviewCampaignRules {
    private WarOverviewCampaignRules() {
    }

    public static List<UUID> authorizedCampaignIds(List<WarCampaignRecord> campaigns,
                                                   UUID viewedMind,
                                                   WarPlayerOrderRules.Authority authority,
                                                   UUID viewer) {
        if (campaigns == null || viewedMind == null) {
            return List.of();
        }
        boolean own = WarOverviewRules.mayView(authority, viewedMind, viewer);
        // A campaign passes when the viewer may view the mind and the mind is one of its two
        // combatants, or when mayObserveOpponent allows it. Ids come from the combatant pair, are
        // deduplicated and sorted, and at most 64 are kept.
        return campaigns.stream()
                .filter(campaign -> campaign != null && (own && (viewedMind.equals(campaign.firstMindId())
                        || viewedMind.equals(campaign.secondMindId()))
                        || WarOverviewRules.mayObserveOpponent(authority, viewedMind, viewer, campaign)))
                .map(campaign -> WarStrategyFactRules.campaignIdFor(campaign.firstMindId(), campaign.secondMindId()))
                .distinct()
                .sorted()
                .limit(64L)
                .toList();
    }

    public static UUID selectCampaign(List<UUID> authorized, UUID requested) {
        if (authorized == null || authorized.isEmpty()) {
            return null;
        }
        if (requested != null) {
            // A requested id outside the list gives null rather than falling back to the first
            // entry.
            return authorized.contains(requested) ? requested : null;
        }
        return authorized.getFirst();
    }
}
