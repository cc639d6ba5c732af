package com.sx.sporeaimod;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class WarStrategyRuntimeRules {

    // All tracking maps are keyed by campaign and mind, so different targets
    // for one mind share the same slot.
    private static final Map<WarStrategyRequestKey, Long> LAST_ASK = new LinkedHashMap<>();
    private static final Map<TriggeredRequestKey, Long> LAST_TRIGGER_ASK = new LinkedHashMap<>();
    private static final Map<WarStrategyRequestKey, WarStrategyDecisionFingerprint> LAST_BILLED_FINGERPRINT =
            new LinkedHashMap<>();
    private static final int MAX_TRACKED_SLOTS = 512;

    private record TriggeredRequestKey(WarStrategyRequestKey requestKey, WarStrategyTrigger trigger) {}

    private WarStrategyRuntimeRules() {}

    public enum Source { PROVIDER, RETAINED, FALLBACK }

    /**
     * Everything needed to resolve whether {@code proposed} may become the
     * mind's operational plan, grouped so {@link #decide} takes one argument.
     *
     * <p>{@code snapshot} may be {@code null} when no view of the world could be
     * attached; the resolver then cannot validate and degrades explicitly rather
     * than guessing.
     */
    public record Attempt(
            WarStrategyRequest request,
            WarSituationSnapshot snapshot,
            WarStrategyPlan proposed,
            MindPersonalityProfile personality,
            long minimumIntervalTicks
    ) {}

    /** Which branch produced the plan, so callers can surface retained/fallback state. */
    public record Decision(Source source, WarStrategyPlan plan, long nextAskTick) {}

    public static boolean isDue(WarStrategyPlan current, UUID campaignId, UUID mindId, long nowTick, long intervalTicks) {
    	return isDue(current, campaignId, mindId, nowTick, intervalTicks, null);
    }
    
    /**
     * A critical combat fact may challenge the mind's memory before its ordinary operational interval expires.
     */
    public static boolean isDue(WarStrategyPlan current, UUID campaignId, UUID mindId, long nowTick, long intervalTicks, WarStrategyTrigger trigger) {
        if (campaignId == null || mindId == null) return false;
        return nowTick >= nextEligibleTick(current, campaignId, mindId, nowTick, intervalTicks, trigger);
    }
    
    /**
     * Returns the earliest tick at which a mind may make another provider-backed
     * decision.
     */
    public static long nextEligibleTick(WarStrategyPlan current, UUID campaignId, UUID mindId, long nowTick, long intervalTicks, WarStrategyTrigger trigger) {
        long now = Math.max(0L, nowTick);
        if (campaignId == null || mindId == null) return Long.MAX_VALUE;

        // A direct player order is never serialized behind autonomous pacing.
        if (trigger == WarStrategyTrigger.PLAYER_ORDER) return now;

        long interval = Math.max(1L, intervalTicks);
        if (trigger != null && WarStrategySchedulerRules.triggerBypassesInterval(trigger)) {
            Long last = LAST_TRIGGER_ASK.get(new TriggeredRequestKey(new WarStrategyRequestKey(campaignId, mindId), trigger));
            return last == null ? now : saturatedAdd(last, interval);
        }

        WarStrategyPlan usable = usablePlanFor(current, campaignId, mindId);
        if (usable == null) {
            Long last = lastAsk(campaignId, mindId);
            return last == null ? now : saturatedAdd(last, interval);
        }

        Long last = lastAsk(campaignId, mindId);
        long lastDecisionTick = last == null
                ? usable.decidedAtTick()
                : Math.max(usable.decidedAtTick(), last);
        return saturatedAdd(lastDecisionTick, interval);
    }

    public static boolean shouldAsk(List<WarStrategyRequest> queue, WarStrategyRequestKey key, long nowTick, long intervalTicks, WarStrategyPlan current) {
        if (key == null) return false;
        if (queue != null) {
            for (WarStrategyRequest queued : queue) {
                if (queued != null && key.equals(queued.key())) return false;
            }
        }
        return true;
    }

    public static boolean shouldAskFor(List<WarStrategyRequest> queue, WarStrategyRequest request, long nowTick, long intervalTicks, WarStrategyPlan current) {
        if (request == null || request.key() == null) return false;
        return shouldAsk(queue, request.key(), nowTick, intervalTicks, current)
                && isDue(current, request.campaignId(), request.mindId(), nowTick, intervalTicks, request.trigger());
    }

    /**
     * Resolves a validation cycle into the plan the campaign should store, the
     * {@link Source} that produced it, and when the next ask is allowed. The
     * proposal must clear {@link WarStrategyValidatorRules}; otherwise the
     * validator's plan is kept as retained when it equals the last accepted plan,
     * or returned as a fallback.
     */
    public static Decision decide(Attempt attempt) {
        return decide(attempt, null, null);
    }

    public static Decision decide(Attempt attempt, WarStrategyPlan lastAccepted) {
        return decide(attempt, null, lastAccepted);
    }

    /**
     * The clock and legal actions come from the attempt's snapshot; the given
     * candidate targets, when present, replace the request's target ids.
     */
    public static Decision decide(Attempt attempt, List<UUID> candidateTargets, WarStrategyPlan lastAccepted) {
        if (attempt == null) {
            return new Decision(Source.FALLBACK, conservativePlan(null, null), 0L);
        }
        long nowTick = attempt.snapshot() == null ? 0L : attempt.snapshot().nowTick();
        long interval = Math.max(1L, attempt.minimumIntervalTicks());
        long nextAskTick = nowTick + interval;

        WarSituationSnapshot snapshot = attempt.snapshot();
        if (snapshot == null) {
            // Without the facts a proposal can be neither accepted nor validated,
            // so only the plan already governing the mind may survive the gap.
            WarStrategyPlan retained = usablePlanFor(lastAccepted,
                    attempt.request() == null ? null : attempt.request().campaignId(),
                    attempt.request() == null ? null : attempt.request().mindId());
            if (retained != null) return new Decision(Source.RETAINED, retained, nextAskTick);
            return new Decision(Source.FALLBACK, conservativePlan(attempt, null), nextAskTick);
        }

        // Explicit candidate targets win; the request's own target ids are the
        // fallback when none are supplied.
        List<UUID> effectiveTargets = candidateTargets != null
                ? candidateTargets
                : (attempt.request() == null ? List.of() : attempt.request().targetIds());
        WarStrategySnapshotContext context = new WarStrategySnapshotContext(
                snapshot.campaignId(),
                snapshot.mindId(),
                snapshot.legalActions(),
                effectiveTargets
        );
        // Re-ground the proposal and the last accepted plan in current facts.
        WarStrategyValidationResult validated = WarStrategyValidatorRules.validate(
                attempt.proposed(), context, lastAccepted);

        if (validated.accepted()) {
            return new Decision(Source.PROVIDER, withDoctrine(validated.plan(), profileFor(attempt, snapshot)), nextAskTick);
        }
        boolean retained = validated.plan() != null && validated.plan().equals(lastAccepted);
        if (retained) return new Decision(Source.RETAINED, validated.plan(), nextAskTick);
        return new Decision(Source.FALLBACK, withDoctrine(validated.plan(), profileFor(attempt, snapshot)), nextAskTick);
    }

    private static MindPersonalityProfile profileFor(Attempt attempt, WarSituationSnapshot snapshot) {
        if (attempt == null) return snapshot == null ? null : snapshot.personality();
        return attempt.personality();
    }

    /**
     * Doctrine is the mind's standing temperament. Only the plan's doctrine is
     * replaced; its action, targets and identity stay as validated.
     */
    private static WarStrategyPlan withDoctrine(WarStrategyPlan plan, MindPersonalityProfile personality) {
        if (plan == null) return null;
        WarStrategyDoctrine doctrine = WarSituationSnapshotRules.doctrineFor(personality);
        if (doctrine.equals(plan.doctrine())) return plan;
        return new WarStrategyPlan(plan.campaignId(), plan.mindId(), plan.action(), plan.targetIds(),
                doctrine, plan.decidedAtTick());
    }

    /**
     * A plan only counts for the campaign and mind it names; a plan belonging
     * to another mind is treated as absent.
     */
    private static WarStrategyPlan usablePlanFor(WarStrategyPlan current, UUID campaignId, UUID mindId) {
        if (current == null || campaignId == null || mindId == null) return null;
        if (!campaignId.equals(current.campaignId()) || !mindId.equals(current.mindId())) return null;
        return current;
    }

    /**
     * The last-resort plan. It is drawn from the identity the caller's facts
     * name and from the actions those facts list as legal, or from every action
     * when none are listed.
     */
    private static WarStrategyPlan conservativePlan(Attempt attempt, WarSituationSnapshot snapshot) {
        UUID campaignId = WarStrategyPlanRules.fallbackCampaignId();
        UUID mindId = WarStrategyPlanRules.fallbackMindId();
        List<WarStrategyAction> legal = java.util.List.of(WarStrategyAction.values());
        WarStrategyDoctrine doctrine = WarStrategyDoctrine.NEUTRAL;
        long decidedAtTick = 0L;

        if (attempt != null) {
            if (attempt.request() != null) {
                campaignId = attempt.request().campaignId();
                mindId = attempt.request().mindId();
                decidedAtTick = attempt.request().enqueuedAtTick();
            }
            WarSituationSnapshot facts = snapshot != null ? snapshot : attempt.snapshot();
            if (facts != null) {
                campaignId = facts.campaignId();
                mindId = facts.mindId();
                legal = facts.legalActions().isEmpty() ? legal : facts.legalActions();
                decidedAtTick = facts.nowTick();
            }
            doctrine = WarSituationSnapshotRules.doctrineFor(profileFor(attempt, facts));
        }

        return WarStrategyPlan.create(campaignId, mindId,
                WarStrategyPlanRules.conservativeFallback(legal), decidedAtTick, doctrine);
    }

    /**
     * Marks the cognition facts that were live when a provider bill was accepted.
     * Future validation cycles may reuse a retained plan only while this value is
     * unchanged.
     */
    public static void noteBilledFingerprint(WarStrategyDecisionFingerprint fingerprint) {
        if (fingerprint == null) return;
        WarStrategyRequestKey key = new WarStrategyRequestKey(fingerprint.campaignId(), fingerprint.mindId());
        LAST_BILLED_FINGERPRINT.put(key, fingerprint);
        while (LAST_BILLED_FINGERPRINT.size() > MAX_TRACKED_SLOTS) {
            LAST_BILLED_FINGERPRINT.remove(LAST_BILLED_FINGERPRINT.keySet().iterator().next());
        }
    }

    /**
     * Decides whether existing validated intent may be retained: the fingerprint
     * must match the last billed one and the plan must still validate against
     * the current legality.
     */
    public static boolean shouldReuse(
            WarStrategyDecisionFingerprint fingerprint,
            WarStrategyPlan retainedPlan,
            WarStrategySnapshotContext currentLegality
    ) {
        if (fingerprint == null || retainedPlan == null || currentLegality == null) return false;
        WarStrategyDecisionFingerprint billed = LAST_BILLED_FINGERPRINT.get(
                new WarStrategyRequestKey(fingerprint.campaignId(), fingerprint.mindId()));
        return fingerprint.equals(billed)
                && WarStrategyValidatorRules.validate(retainedPlan, currentLegality, null).accepted();
    }

    /** Returns the last billed fingerprint recorded for a mind, if any. */
    public static WarStrategyDecisionFingerprint lastBilledFingerprint(UUID campaignId, UUID mindId) {
        if (campaignId == null || mindId == null) return null;
        return LAST_BILLED_FINGERPRINT.get(new WarStrategyRequestKey(campaignId, mindId));
    }

    // Bounded like the other tracking maps so many short campaigns cannot grow
    // this without limit.
    public static void noteAsk(UUID campaignId, UUID mindId, long nowTick) {
        if (campaignId == null || mindId == null) return;
        LAST_ASK.put(new WarStrategyRequestKey(campaignId, mindId), nowTick);
        while (LAST_ASK.size() > MAX_TRACKED_SLOTS) {
            LAST_ASK.remove(LAST_ASK.keySet().iterator().next());
        }
    }

    /** Triggers other than player orders also record their own retry timestamp. */
    public static void noteAsk(UUID campaignId, UUID mindId, WarStrategyTrigger trigger, long nowTick) {
    	noteAsk(campaignId, mindId, nowTick);
    	if (trigger == null || trigger == WarStrategyTrigger.PLAYER_ORDER) return;
		LAST_TRIGGER_ASK.put(new TriggeredRequestKey(new WarStrategyRequestKey(campaignId, mindId), trigger), nowTick);
    	while (LAST_TRIGGER_ASK.size() > MAX_TRACKED_SLOTS) {
    		LAST_TRIGGER_ASK.remove(LAST_TRIGGER_ASK.keySet().iterator().next());
    	}
    }

    public static Long lastAsk(UUID campaignId, UUID mindId) {
        if (campaignId == null || mindId == null) return null;
        return LAST_ASK.get(new WarStrategyRequestKey(campaignId, mindId));
    }

    /** Releases every mind slot a campaign ever asked for when it finishes. */
    public static void clearCampaign(UUID campaignId) {
        if (campaignId == null) return;
        LAST_ASK.keySet().removeIf(key -> campaignId.equals(key.campaignId()));
        LAST_TRIGGER_ASK.keySet().removeIf(key -> campaignId.equals(key.requestKey().campaignId()));
        LAST_BILLED_FINGERPRINT.keySet().removeIf(key -> campaignId.equals(key.campaignId()));
    }

    /** Releases a dead mind's slot so an unbounded population cannot grow the tracking set forever. */
    public static void clearMind(UUID mindId) {
        if (mindId == null) return;
        LAST_ASK.keySet().removeIf(key -> mindId.equals(key.mindId()));
        LAST_TRIGGER_ASK.keySet().removeIf(key -> mindId.equals(key.requestKey().mindId()));
        LAST_BILLED_FINGERPRINT.keySet().removeIf(key -> mindId.equals(key.mindId()));
    }

    public static void clearAll() {
        LAST_ASK.clear();
        LAST_TRIGGER_ASK.clear();
        LAST_BILLED_FINGERPRINT.clear();
    }

    /** Due times saturate instead of wrapping around. */
    private static long saturatedAdd(long left, long right) {
        return right > 0L && left > Long.MAX_VALUE - right ? Long.MAX_VALUE : left + right;
    }
}
