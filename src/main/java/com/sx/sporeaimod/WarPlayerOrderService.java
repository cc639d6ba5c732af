package com.sx.sporeaimod;

import java.util.List;
import java.util.UUID;

/**
 * Applies an accepted player order to the world's order store.
 */
public final class WarPlayerOrderService {
    private WarPlayerOrderService() {
    }

    public static WarPlayerOrderRules.Result accept(
            MultiMindWorldData state,
            WarPlayerAction action,
            UUID campaignId,
            UUID addressedMindId,
            UUID playerId,
            UUID requestedTarget,
            List<UUID> candidateTargets,
            WarPlayerOrderRules.Authority authority,
            long now
    ) {
        WarPlayerOrderRules.Result result = WarPlayerOrderRules.submit(
                action, campaignId, addressedMindId, playerId, requestedTarget,
                candidateTargets, authority, now);
        if (result.outcome() != WarPlayerOrderRules.Outcome.ACCEPTED || result.order() == null) {
            return result;
        }
        if (state == null) return new WarPlayerOrderRules.Result(
                WarPlayerOrderRules.Outcome.INVALID_SOURCE, null);

        // Refuse an order from a Mind that is not a side of the campaign.
        if (WarPlayerOrderRules.mindIsForeignToCampaign(
                campaignId, addressedMindId, state.getWarCampaignById(campaignId))) {
            return new WarPlayerOrderRules.Result(
                    WarPlayerOrderRules.Outcome.INVALID_SOURCE, null);
        }
        if (action == WarPlayerAction.RESUME_AUTONOMOUS) {
            // Resuming autonomy clears the stored order.
            state.removeWarPlayerOrder(campaignId, addressedMindId);
        } else {
            state.putWarPlayerOrder(result.order());
            // A retreat also cancels and invalidates this side's core raid.
            if (action == WarPlayerAction.RETREAT_REGROUP) {
                state.cancelWarCoreRaidForSide(campaignId, addressedMindId);
                WarCoreRaidAutonomy.invalidateSide(campaignId, addressedMindId, now);
            }
        }
        return result;
    }
}
