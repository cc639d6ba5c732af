/*
 * Packages one Mind's strategy request. create checks that the request and snapshot name the same
 * campaign and Mind, then derives the doctrine from the personality profile. The compact
 * constructor rejects null ids or snapshot, fills a missing trigger or doctrine with defaults, and
 * floors the interval at zero. isDue and proposedPlan then read the snapshot's current tick and
 * legal actions, and hand the scheduling and choice to the rule classes.
 */
package com.sx.sporeaimod;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

/** Self-contained single-Mind strategy request together with its snapshot and doctrine. */
public record WarStrategyEnvelope(UUID campaignId,
                                  UUID mindId,
                                  WarStrategyTrigger trigger,
                                  WarSituationSnapshot snapshot,
                                  WarStrategyDoctrine doctrine,
                                  long minimumIntervalTicks) {
    public WarStrategyEnvelope {
        java.util.Objects.requireNonNull(campaignId, "campaignId");
        java.util.Objects.requireNonNull(mindId, "mindId");
        java.util.Objects.requireNonNull(snapshot, "snapshot");
        // A null trigger falls back to the request default instead of failing, so isDue always has
        // a trigger to test.
        trigger = trigger == null ? WarStrategyRequest.DEFAULT_TRIGGER : trigger;
        doctrine = doctrine == null ? WarStrategyDoctrine.NEUTRAL : doctrine;
        minimumIntervalTicks = Math.max(0L, minimumIntervalTicks);
    }

    public static WarStrategyEnvelope create(WarStrategyRequest request, WarSituationSnapshot snapshot,
                                             MindPersonalityProfile profile, long minimumIntervalTicks) {
        java.util.Objects.requireNonNull(request, "request");
        java.util.Objects.requireNonNull(snapshot, "snapshot");
        // The plan is later built with the request's ids, so a snapshot of another campaign or
        // Mind is rejected here rather than mixed in.
        if (!request.campaignId().equals(snapshot.campaignId()) || !request.mindId().equals(snapshot.mindId())) {
            throw new IllegalArgumentException("request and snapshot must describe the same campaign and Mind");
        }
        return new WarStrategyEnvelope(request.campaignId(), request.mindId(), request.trigger(), snapshot,
                WarSituationSnapshotRules.doctrineFor(profile), minimumIntervalTicks);
    }

    public List<WarStrategyAction> legalActions() {
        return snapshot.legalActions();
    }

    public boolean isDue(WarStrategyPlan lastPlan) {
        // A trigger that bypasses the interval makes the envelope due whatever the last plan was;
        // otherwise the last plan, current tick and minimum interval decide.
        return WarStrategySchedulerRules.triggerBypassesInterval(trigger)
                || WarStrategySchedulerRules.autonomousReconsiderationDue(lastPlan, snapshot.nowTick(), minimumIntervalTicks);
    }

    /** Deterministic plan choosing the best legal action for this doctrine. */
    public WarStrategyPlan proposedPlan(double intelligence) {
        WarStrategyAction action = WarStrategyPlanRules.chooseBest(legalActions(), doctrine, intelligence);
        return WarStrategyPlan.create(campaignId, mindId, action, snapshot.nowTick(), doctrine);
    }
}
