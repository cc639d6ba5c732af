/*
 * Merges relation records when one mind's identity is folded into another. The source mind's
 * relation to a third mind and the target mind's relation to that same mind become one record
 * between the target and the third mind. Attitudes keep the lower value and jealousy keeps the
 * higher one. Tension, territorial pressure and the tick fields keep the larger value. The state
 * is picked by priority: conflict first, then an active truce, then the stronger of hostile or
 * uneasy. Major events from both records are combined, and the hysteresis timers are reset.
 */
package com.sx.sporeaimod;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Pure relation lifecycle rules.
 */
public final class MindRelationLifecycleRules {
    private MindRelationLifecycleRules() {
    }

    public static MindRelationRecord mergeForIdentity(
            UUID sourceMindId,
            UUID targetMindId,
            UUID exactKnownMindId,
            MindRelationRecord sourceToOther,
            MindRelationRecord targetToOther,
            long now) {
        // The source's view of the other mind is re-targeted onto the target's id, so the three
        // ids must all differ. Any null or repeated id is rejected before any record is built.
        if (sourceMindId == null
                || targetMindId == null
                || exactKnownMindId == null
                || sourceMindId.equals(targetMindId)
                || sourceMindId.equals(exactKnownMindId)
                || targetMindId.equals(exactKnownMindId)) {
            throw new IllegalArgumentException("identity merge requires three distinct MindIds");
        }
        // One side may be missing. A missing record reads as 0.0 values, 0L ticks and NEUTRAL
        // state in the helpers below.
        if (sourceToOther == null && targetToOther == null) {
            throw new IllegalArgumentException("at least one relation is required");
        }

        MindRelationRecord merged = MindRelationRecord.create(targetMindId, exactKnownMindId);
        // The target's attitude toward the other mind is the lower of the two inputs, so the
        // harsher view wins. For example, source -20 and target 10 gives -20. If only one record
        // exists, its value is used as is.
        merged.setAttitudeToward(targetMindId, exactKnownMindId, mergeAttitude(
                sourceToOther, sourceMindId, exactKnownMindId,
                targetToOther, targetMindId, exactKnownMindId));
        // Reverse direction: the other mind's view of the source is carried over as its view of
        // the target, again keeping the lower value.
        merged.setAttitudeToward(exactKnownMindId, targetMindId, mergeAttitude(
                sourceToOther, exactKnownMindId, sourceMindId,
                targetToOther, exactKnownMindId, targetMindId));

        // Jealousy keeps the higher value in each direction, the mirror of attitude.
        merged.setJealousyToward(targetMindId, exactKnownMindId, mergeJealousy(
                sourceToOther, sourceMindId, exactKnownMindId,
                targetToOther, targetMindId, exactKnownMindId));
        merged.setJealousyToward(exactKnownMindId, targetMindId, mergeJealousy(
                sourceToOther, exactKnownMindId, sourceMindId,
                targetToOther, exactKnownMindId, targetMindId));

        // A missing record adds 0.0 to these maxima, so one present record still wins whenever its
        // value is non-negative.
        merged.setTension(Math.max(value(sourceToOther, Value.TENSION), value(targetToOther, Value.TENSION)));
        merged.setTerritorialPressure(Math.max(
                value(sourceToOther, Value.TERRITORY),
                value(targetToOther, Value.TERRITORY)));
        merged.setLastHostileTick(Math.max(
                longValue(sourceToOther, LongValue.LAST_HOSTILE),
                longValue(targetToOther, LongValue.LAST_HOSTILE)));
        merged.setLastStateChangeTick(Math.max(
                longValue(sourceToOther, LongValue.LAST_STATE_CHANGE),
                longValue(targetToOther, LongValue.LAST_STATE_CHANGE)));

        MindRelationState mergedState = selectState(sourceToOther, targetToOther, now);
        merged.setState(mergedState);
        // A truce clears the war-qualified deadline and keeps the earliest still-active truce
        // expiry. Any other state keeps the larger war deadline and clears the truce.
        if (mergedState == MindRelationState.TRUCE) {
            merged.setWarQualifiedUntil(0L);
            merged.setTruceUntil(activeTruceUntil(sourceToOther, targetToOther, now));
        } else {
            merged.setWarQualifiedUntil(Math.max(
                    longValue(sourceToOther, LongValue.WAR_QUALIFIED_UNTIL),
                    longValue(targetToOther, LongValue.WAR_QUALIFIED_UNTIL)));
            merged.setTruceUntil(0L);
        }
        // Both timers are set to -1 on the merged record rather than carried over from either
        // input.
        merged.setBelowHostileSince(-1L);
        merged.setNeutralCandidateSince(-1L);

        // LinkedHashSet drops events that appear in both records by equality. It keeps source
        // events first, then events found only in the target.
        Set<MajorRelationEvent> sourceVisibleAtMerge = new LinkedHashSet<>();
        if (sourceToOther != null) {
            sourceVisibleAtMerge.addAll(sourceToOther.majorEvents());
        }
        if (targetToOther != null) {
            sourceVisibleAtMerge.addAll(targetToOther.majorEvents());
        }
        for (MajorRelationEvent event : sourceVisibleAtMerge) {
            merged.addMajorEvent(event);
        }
        return merged;
    }

    /**
     * Chooses the merged state in priority order. Conflict on either side wins, then an active
     * truce on either side, then the higher rank.
     */
    private static MindRelationState selectState(
            MindRelationRecord sourceToOther,
            MindRelationRecord targetToOther,
            long now) {
        if (state(sourceToOther, now) == MindRelationState.CONFLICT
                || state(targetToOther, now) == MindRelationState.CONFLICT) {
            return MindRelationState.CONFLICT;
        }
        if (isActiveTruce(sourceToOther, now) || isActiveTruce(targetToOther, now)) {
            return MindRelationState.TRUCE;
        }
        MindRelationState source = state(sourceToOther, now);
        MindRelationState target = state(targetToOther, now);
        // Ties go to the source state. For example, source UNEASY (rank 1) and target HOSTILE
        // (rank 2) gives HOSTILE. Two rank-0 states return the source's effective state.
        return rank(source) >= rank(target) ? source : target;
    }

    /**
     * Effective state at now: a missing record, or a truce whose truceUntil is at or before now,
     * counts as NEUTRAL.
     */
    private static MindRelationState state(MindRelationRecord relation, long now) {
        if (relation == null) {
            return MindRelationState.NEUTRAL;
        }
        if (relation.state() == MindRelationState.TRUCE && relation.truceUntil() <= now) {
            return MindRelationState.NEUTRAL;
        }
        return relation.state();
    }

    /**
     * Only HOSTILE and UNEASY outrank other states. Every other state ranks 0.
     */
    private static int rank(MindRelationState state) {
        if (state == MindRelationState.HOSTILE) {
            return 2;
        }
        if (state == MindRelationState.UNEASY) {
            return 1;
        }
        return 0;
    }

    private static boolean isActiveTruce(MindRelationRecord relation, long now) {
        return relation != null
                && relation.state() == MindRelationState.TRUCE
                && relation.truceUntil() > now;
    }

    /**
     * Earliest expiry among the active truces, with Long.MAX_VALUE standing for "not active". For
     * example, at now 200 with truces ending at 500 and 300, the result is 300. With no active
     * truce the result is 0.
     */
    private static long activeTruceUntil(MindRelationRecord sourceToOther, MindRelationRecord targetToOther, long now) {
        long source = isActiveTruce(sourceToOther, now) ? sourceToOther.truceUntil() : Long.MAX_VALUE;
        long target = isActiveTruce(targetToOther, now) ? targetToOther.truceUntil() : Long.MAX_VALUE;
        long value = Math.min(source, target);
        return value == Long.MAX_VALUE ? 0L : value;
    }

    /**
     * Returns 0.0 only when both records are missing, which the null check in mergeForIdentity
     * already rules out.
     */
    private static double mergeAttitude(
            MindRelationRecord first,
            UUID firstSubject,
            UUID firstTarget,
            MindRelationRecord second,
            UUID secondSubject,
            UUID secondTarget) {
        if (first == null) {
            return second == null ? 0.0 : second.attitudeToward(secondSubject, secondTarget);
        }
        if (second == null) {
            return first.attitudeToward(firstSubject, firstTarget);
        }
        return Math.min(
                first.attitudeToward(firstSubject, firstTarget),
                second.attitudeToward(secondSubject, secondTarget));
    }

    private static double mergeJealousy(
            MindRelationRecord first,
            UUID firstSubject,
            UUID firstTarget,
            MindRelationRecord second,
            UUID secondSubject,
            UUID secondTarget) {
        if (first == null) {
            return second == null ? 0.0 : second.jealousyToward(secondSubject, secondTarget);
        }
        if (second == null) {
            return first.jealousyToward(firstSubject, firstTarget);
        }
        return Math.max(
                first.jealousyToward(firstSubject, firstTarget),
                second.jealousyToward(secondSubject, secondTarget));
    }

    private enum Value {
        TENSION,
        TERRITORY
    }

    /**
     * Reads tension or territorial pressure, giving 0.0 for a missing record.
     */
    private static double value(MindRelationRecord relation, Value value) {
        if (relation == null) {
            return 0.0;
        }
        return value == Value.TENSION ? relation.tension() : relation.territorialPressure();
    }

    private enum LongValue {
        LAST_HOSTILE,
        LAST_STATE_CHANGE,
        WAR_QUALIFIED_UNTIL
    }

    /**
     * Reads one of the three tick fields, giving 0L for a missing record.
     */
    private static long longValue(MindRelationRecord relation, LongValue value) {
        if (relation == null) {
            return 0L;
        }
        return switch (value) {
            case LAST_HOSTILE -> relation.lastHostileTick();
            case LAST_STATE_CHANGE -> relation.lastStateChangeTick();
            case WAR_QUALIFIED_UNTIL -> relation.warQualifiedUntil();
        };
    }
}
