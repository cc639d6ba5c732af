/*
 * Turns a war declaration between two minds into a new relation state and a fresh campaign. It
 * makes no changes when the request is rejected. The checks run in order: distinct ids, then
 * conflict tuning enabled and war tuning present, then neither mind archived, then an existing
 * relation that belongs to the same pair. The relation is prepared from a snapshot of the existing
 * one. If it is in TRUCE, the truce is broken first, then war is declared with a penalty
 * multiplier. Each failing path returns the caller's own relation and campaign, so the caller
 * should only keep the results when successful() is true.
 */
package com.sx.sporeaimod;

import java.util.UUID;

public final class WarCampaignService {
    public enum Status {
        DECLARED,
        TRUCE_BROKEN,
        DISABLED,
        ARCHIVED,
        INVALID_PAIR,
        FAILED
    }

    public record Result(
        Status status,
        MindRelationRecord relation,
        WarCampaignRecord campaign,
        double declarationMultiplier
    ) {
        /**
         * Only the two statuses that carry a new relation and campaign count as success; every
         * other status hands back the inputs.
         */
        public boolean successful() {
            return status == Status.DECLARED || status == Status.TRUCE_BROKEN;
        }
    }

    private WarCampaignService() {
    }

    /** Declares war on a copy of the relation, breaking an existing truce first, and opens a new campaign. */
    public static Result declare(
        MindRelationRecord existingRelation,
        WarCampaignRecord existingCampaign,
        UUID sourceMindId,
        UUID targetMindId,
        UUID playerId,
        long now,
        boolean sourceArchived,
        boolean targetArchived,
        MindConflictTuning conflictTuning,
        WarTuning warTuning
    ) {
        if (sourceMindId == null || targetMindId == null || sourceMindId.equals(targetMindId)) {
            return new Result(Status.INVALID_PAIR, existingRelation, existingCampaign, 1.0D);
        }
        if (conflictTuning == null || !conflictTuning.enabled() || warTuning == null) {
            return new Result(Status.DISABLED, existingRelation, existingCampaign, 1.0D);
        }
        if (sourceArchived || targetArchived) {
            return new Result(Status.ARCHIVED, existingRelation, existingCampaign, 1.0D);
        }
        // A relation for another pair is rejected, but either order of the two ids is accepted, as
        // matchesPair shows.
        if (existingRelation != null && !matchesPair(existingRelation, sourceMindId, targetMindId)) {
            return new Result(Status.INVALID_PAIR, existingRelation, existingCampaign, 1.0D);
        }
        // The events are applied to this prepared record, and failing paths return
        // existingRelation rather than this record.
        MindRelationRecord prepared = existingRelation == null
            ? MindRelationRecord.create(sourceMindId, targetMindId)
            : MindRelationPersistenceRules.restore(MindRelationPersistenceRules.snapshot(existingRelation));
        boolean brokenTruce = prepared.state() == MindRelationState.TRUCE;
        // The truce-break penalty applies only when a truce is broken; otherwise the declaration
        // uses 1.0. The chosen value is also reported in the result.
        double multiplier = brokenTruce ? warTuning.breakTrucePenaltyMultiplier() : 1.0D;
        // BREAK_TRUCE must be applied before DECLARE_WAR so that the declaration acts on the
        // relation after the truce has ended.
        if (brokenTruce) {
            MindRelationEngine.apply(
                prepared,
                new MindRelationEvent(
                    MindRelationEvent.Type.BREAK_TRUCE,
                    sourceMindId,
                    targetMindId,
                    playerId,
                    now
                ),
                conflictTuning
            );
        }
        MindRelationEngine.apply(
            prepared,
            new MindRelationEvent(
                MindRelationEvent.Type.DECLARE_WAR,
                sourceMindId,
                targetMindId,
                playerId,
                now
            ),
            conflictTuning,
            multiplier
        );
        // The engine may leave the relation in another state, so success is judged by the
        // resulting state rather than by the call returning.
        if (prepared.state() != MindRelationState.CONFLICT) {
            return new Result(Status.FAILED, existingRelation, existingCampaign, multiplier);
        }
        WarCampaignRecord campaign;
        try {
            // The source always becomes the declaring mind; create decides which of the two ends
            // up first.
            campaign = WarCampaignRecord.create(sourceMindId, targetMindId, sourceMindId, now);
        } catch (IllegalArgumentException e) {
            return new Result(Status.INVALID_PAIR, existingRelation, existingCampaign, multiplier);
        }
        return new Result(
            brokenTruce ? Status.TRUCE_BROKEN : Status.DECLARED,
            prepared,
            campaign,
            multiplier
        );
    }

    /**
     * Matches the pair regardless of order, so a relation stored as (a, b) matches both a request
     * from a to b and one from b to a.
     */
    private static boolean matchesPair(MindRelationRecord relation, UUID source, UUID target) {
        return (relation.firstMindId().equals(source) && relation.secondMindId().equals(target))
            || (relation.firstMindId().equals(target) && relation.secondMindId().equals(source));
    }
}
