/*
 * Keeps each mind pair's war campaign in step with the pair's relation state. Both the event path
 * and the tick path first check eligibility: distinct ids, a CONFLICT state, neither side
 * archived, and both sides operational. When the pair fails that check, the campaign is dropped.
 * When a campaign is missing, one is created before WarPhaseEngine works on it. Each path returns
 * an Update whose changed flag tells the caller whether the stored campaign must be replaced or
 * saved.
 */
package com.sx.sporeaimod;

import java.util.UUID;

/** Keeps a pair's war campaign only while the relation is a live conflict and drives it through WarPhaseEngine. */
public final class WarCampaignLifecycleRules {
    private WarCampaignLifecycleRules() {
    }

    /** campaign == null means the pair has no campaign (any more). */
    public record Update(WarCampaignRecord campaign, boolean changed, boolean phaseChanged) {
    }

    /**
     * A null event, event type or tuning returns the current campaign untouched without checking
     * eligibility. phaseChanged is always false here, even when the engine accepts the event.
     */
    public static Update applyEvent(
            WarCampaignRecord current,
            UUID source,
            UUID target,
            MindRelationState state,
            boolean sourceArchived,
            boolean targetArchived,
            boolean sourceOperational,
            boolean targetOperational,
            MindRelationEvent event,
            WarTuning tuning
    ) {
        if (event == null || event.type() == null || tuning == null) {
            return new Update(current, false, false);
        }
        if (!eligible(source, target, state, sourceArchived, targetArchived, sourceOperational, targetOperational)) {
            return release(current);
        }
        WarCampaignRecord campaign = current;
        boolean created = false;
        if (campaign == null) {
            // Only DECLARE_WAR and BREAK_TRUCE record the source as the declaring side; a campaign
            // created by any other event type has no declarer.
            UUID declaring = event.type() == MindRelationEvent.Type.DECLARE_WAR
                    || event.type() == MindRelationEvent.Type.BREAK_TRUCE ? source : null;
            campaign = create(source, target, declaring, event.gameTime());
            // An invalid pair gives no campaign, and the result reports no change even if the
            // caller held a stale one.
            if (campaign == null) {
                return new Update(null, false, false);
            }
            created = true;
        }
        WarPhaseEngine.EventResult result = WarPhaseEngine.applyEvent(campaign, event, tuning);
        // A freshly created campaign counts as changed even when the engine rejects the event, so
        // it still gets stored.
        return new Update(campaign, created || result.accepted(), false);
    }

    /**
     * Pressure is compared with Double.compare, so a drift as small as 0.5 to 0.5000001 still
     * marks the campaign changed and saved. A phase change sets both flags.
     */
    public static Update tick(
            WarCampaignRecord current,
            UUID first,
            UUID second,
            MindRelationState state,
            boolean firstArchived,
            boolean secondArchived,
            boolean firstOperational,
            boolean secondOperational,
            WarTuning tuning,
            long now,
            long deltaTicks
    ) {
        if (tuning == null) {
            return new Update(current, false, false);
        }
        if (!eligible(first, second, state, firstArchived, secondArchived, firstOperational, secondOperational)) {
            return release(current);
        }
        WarCampaignRecord campaign = current;
        boolean created = false;
        if (campaign == null) {
            // A conflict reached without a declaration (tension, migration) still gets its campaign.
            campaign = create(first, second, null, now);
            if (campaign == null) {
                return new Update(null, false, false);
            }
            created = true;
        }
        WarPhaseEngine.TickResult result = WarPhaseEngine.tick(campaign, tuning, now, deltaTicks);
        boolean pressureChanged = Double.compare(result.pressureBefore(), result.pressureAfter()) != 0;
        return new Update(campaign, created || pressureChanged || result.phaseChanged(), result.phaseChanged());
    }

    /**
     * The argument order does not matter for the identity checks, but each archived and
     * operational flag must belong to the same side as its id.
     */
    private static boolean eligible(UUID first, UUID second, MindRelationState state, boolean firstArchived,
                                    boolean secondArchived, boolean firstOperational, boolean secondOperational) {
        return first != null && second != null && !first.equals(second)
                && state == MindRelationState.CONFLICT
                && !firstArchived && !secondArchived
                && firstOperational && secondOperational;
    }

    /**
     * Dropping a campaign only counts as a change when there was one; releasing an absent campaign
     * returns Update(null, false, false).
     */
    private static Update release(WarCampaignRecord current) {
        return new Update(null, current != null, false);
    }

    /**
     * Turns the IllegalArgumentException from WarCampaignRecord.create into null, so callers treat
     * a bad pair as having no campaign.
     */
    private static WarCampaignRecord create(UUID first, UUID second, UUID declaring, long now) {
        try {
            return WarCampaignRecord.create(first, second, declaring, now);
        } catch (IllegalArgumentException invalidPair) {
            return null;
        }
    }
}
