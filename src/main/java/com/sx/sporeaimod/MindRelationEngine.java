/*
 * Runs a relationship state machine between two minds. apply folds one event into a
 * MindRelationRecord by adding attitude, tension, territory and jealousy deltas scaled by
 * intensity, then re-evaluates the state. tick decays tension and territorial pressure over the
 * elapsed ticks and re-evaluates with no event. Both methods read and write the same record
 * timers: war qualification, truce end and two hysteresis clocks. Each call reports the state
 * before and after in an UpdateResult; declarations jump straight to CONFLICT, and ceasefires or a
 * conflict timeout lead to TRUCE.
 */
package com.sx.sporeaimod;

public final class MindRelationEngine {
    /**
     * Number of ticks that a qualifying hostile act or a declaration keeps war qualification open;
     * while it is open, tension at the war threshold is enough to escalate to CONFLICT.
     */
    static final long WAR_QUALIFICATION_TICKS = 1800L;
    /**
     * Number of ticks that tension must stay below 45 in HOSTILE before the state drops to UNEASY.
     */
    static final long HOSTILE_EXIT_HOLD_TICKS = 1200L;
    /**
     * Number of ticks that an UNEASY relation must keep meeting every neutral-candidate limit
     * before it returns to NEUTRAL.
     */
    static final long NEUTRAL_EXIT_HOLD_TICKS = 1200L;

    private MindRelationEngine() {
    }

    /**
     * stateChanged is simply before != after, and majorEventAdded tells whether this call appended
     * a major event to the record.
     */
    public record UpdateResult(MindRelationState stateBefore,
                               MindRelationState stateAfter,
                               boolean stateChanged,
                               boolean majorEventAdded) {
    }

    /**
     * Applies the event with a declaration multiplier of 1.
     */
    public static UpdateResult apply(MindRelationRecord relation,
                                     MindRelationEvent event,
                                     MindConflictTuning tuning) {
        return apply(relation, event, tuning, 1);
    }

    public static UpdateResult apply(MindRelationRecord relation,
                                     MindRelationEvent event,
                                     MindConflictTuning tuning,
                                     double declarationMultiplier) {
        // With no record, before is reported as NEUTRAL, and result echoes it as the after state,
        // so no change is signalled.
        MindRelationState before = relation == null ? MindRelationState.NEUTRAL : relation.state();
        // A disabled tuning turns every event into a no-op and leaves the record untouched.
        if (relation == null || event == null || tuning == null || !tuning.enabled()) {
            return result(before, relation, false);
        }
        // Events that lack either mind id, or that a mind aims at itself, are ignored.
        if (event.sourceMindId() == null
                || event.targetMindId() == null
                || event.sourceMindId().equals(event.targetMindId())) {
            return result(before, relation, false);
        }

        // A declaration bypasses every threshold. Its deltas come from WarDeclarationRelationRules
        // at scale 1, because intensity is passed to those rules instead. Territory and jealousy
        // are left unchanged. The state is forced to CONFLICT from any state, and an active truce
        // end is cleared.
        if (event.type() == MindRelationEvent.Type.DECLARE_WAR) {
            WarDeclarationRelationRules.Effects effects =
                    WarDeclarationRelationRules.effects(tuning.intensity(), declarationMultiplier);
            applyNaturalDelta(relation, event, tuning,
                    effects.attitudeDelta(), effects.tensionDelta(), 0, 0, 1);
            relation.setWarQualifiedUntil(event.gameTime() + WAR_QUALIFICATION_TICKS);
            relation.setLastHostileTick(event.gameTime());
            relation.addMajorEvent(toMajor(event));
            relation.setTruceUntil(0L);
            setState(relation, MindRelationState.CONFLICT, event.gameTime());
            // This is set unconditionally because setState skips the timestamp when the relation
            // is already in CONFLICT, so a repeated declaration still refreshes it.
            relation.setLastStateChangeTick(event.gameTime());
            resetHysteresis(relation);
            return result(before, relation, true);
        }

        boolean majorAdded = false;
        // A ceasefire adds no deltas, puts the relation into TRUCE from any state and restarts the
        // truce timer.
        if (event.type() == MindRelationEvent.Type.MUTUAL_CEASEFIRE) {
            relation.addMajorEvent(toMajor(event));
            majorAdded = true;
            enterTruce(relation, tuning, event.gameTime());
            return result(before, relation, majorAdded);
        }

        // For example, UNIT_KILL at intensity 1.5 lowers attitude by 15 and raises tension by 42,
        // and CORE_ATTACK at intensity 2 also adds 30 territorial pressure when territory is
        // enabled.
        double scale = tuning.intensity();
        switch (event.type()) {
            case INTRUSION -> applyNaturalDelta(relation, event, tuning, -2, 4, 6, 0, scale);
            case UNIT_ATTACK -> applyNaturalDelta(relation, event, tuning, -5, 20, 0, 0, scale);
            case UNIT_KILL -> applyNaturalDelta(relation, event, tuning, -10, 28, 0, 0, scale);
            case MIND_GIRL_ATTACK -> applyNaturalDelta(relation, event, tuning, -20, 40, 0, 0, scale);
            case CORE_ATTACK -> applyNaturalDelta(relation, event, tuning, -20, 45, 15, 0, scale);
            case CORE_DESTROYED -> applyNaturalDelta(relation, event, tuning, -30, 60, 25, 0, scale);
            case PLAYER_SIDED -> applyNaturalDelta(relation, event, tuning, -8, 15, 0, 10, scale);
            case BREAK_TRUCE -> applyNaturalDelta(relation, event, tuning, -15, 25, 0, 0, scale);
            case DECLARE_WAR -> throw new IllegalStateException("handled above");
            case MUTUAL_CEASEFIRE -> throw new IllegalStateException("handled above");
        }
        // INTRUSION and PLAYER_SIDED only shift values. The other types renew war qualification
        // and the last hostile tick, and they are logged as major events. This happens before
        // evaluateState, so the act itself can make a HOSTILE relation war-ready in the same call.
        if (isWarQualifying(event.type())) {
            relation.setWarQualifiedUntil(event.gameTime() + WAR_QUALIFICATION_TICKS);
            relation.setLastHostileTick(event.gameTime());
            relation.addMajorEvent(toMajor(event));
            majorAdded = true;
        }
        // Only BREAK_TRUCE lets an unexpired TRUCE escalate straight to CONFLICT.
        evaluateState(relation, tuning, event.gameTime(), event.type() == MindRelationEvent.Type.BREAK_TRUCE);
        if (before != relation.state()) {
            relation.setLastStateChangeTick(event.gameTime());
        }
        return result(before, relation, majorAdded);
    }

    /**
     * A negative elapsedTicks value is treated as 0. CONFLICT is handled only through its timeout,
     * and every other state goes through normal evaluation with no truce break. tick never reports
     * a major event.
     */
    public static UpdateResult tick(MindRelationRecord relation,
                                    MindConflictTuning tuning,
                                    long now,
                                    long elapsedTicks) {
        MindRelationState before = relation == null ? MindRelationState.NEUTRAL : relation.state();
        if (relation == null || tuning == null || !tuning.enabled()) {
            return result(before, relation, false);
        }
        decay(relation, tuning, Math.max(0L, elapsedTicks));
        if (relation.state() == MindRelationState.CONFLICT) {
            long timeout = tuning.conflictTimeoutTicks();
            // A non-positive timeout ends CONFLICT on the first tick. Otherwise, with a last
            // hostile tick of 10000 and a timeout of 6000, the relation enters TRUCE at now =
            // 16000.
            if (timeout <= 0L || now - relation.lastHostileTick() >= timeout) {
                enterTruce(relation, tuning, now);
            }
        } else {
            evaluateState(relation, tuning, now, false);
        }
        if (before != relation.state()) {
            relation.setLastStateChangeTick(now);
        }
        return result(before, relation, false);
    }

    /**
     * Attitude and jealousy entries are keyed in (target, source) order, while tension and
     * territorial pressure are shared. Zero or feature-disabled territory and jealousy deltas are
     * skipped.
     */
    private static void applyNaturalDelta(MindRelationRecord relation,
                                          MindRelationEvent event,
                                          MindConflictTuning tuning,
                                          double attitudeDelta,
                                          double tensionDelta,
                                          double territoryDelta,
                                          double jealousyDelta,
                                          double scale) {
        relation.setAttitudeToward(event.targetMindId(), event.sourceMindId(),
                relation.attitudeToward(event.targetMindId(), event.sourceMindId())
                        + attitudeDelta * scale);
        relation.setTension(relation.tension() + tensionDelta * scale);
        if (tuning.territoryEnabled() && territoryDelta != 0) {
            relation.setTerritorialPressure(relation.territorialPressure() + territoryDelta * scale);
        }
        if (tuning.jealousyEnabled() && jealousyDelta != 0) {
            relation.setJealousyToward(event.targetMindId(), event.sourceMindId(),
                    relation.jealousyToward(event.targetMindId(), event.sourceMindId())
                            + jealousyDelta * scale);
        }
    }

    /**
     * Every branch returns after at most one transition, so NEUTRAL cannot reach HOSTILE in a
     * single call. CONFLICT is never left here.
     */
    private static void evaluateState(MindRelationRecord relation, MindConflictTuning tuning, long now,
                                      boolean breakTruce) {
        if (relation.state() == MindRelationState.TRUCE) {
            if (breakTruce && isWarReady(relation, tuning, now)) {
                setState(relation, MindRelationState.CONFLICT, now);
                relation.setTruceUntil(0L);
                return;
            }
            // The truce holds until its minimum time runs out, however high tension rises.
            if (now < relation.truceUntil()) {
                return;
            }
            // On expiry, the old war qualification is dropped and the state is recomputed from
            // current values, so a truce can end directly in HOSTILE.
            relation.setWarQualifiedUntil(0L);
            relation.setTruceUntil(0L);
            if (relation.tension() >= tuning.hostileThreshold()) {
                setState(relation, MindRelationState.HOSTILE, now);
            } else if (isUneasy(relation)) {
                setState(relation, MindRelationState.UNEASY, now);
            } else {
                setState(relation, MindRelationState.NEUTRAL, now);
            }
            resetHysteresis(relation);
            return;
        }
        if (relation.state() == MindRelationState.CONFLICT) {
            return;
        }
        // NEUTRAL checks only attitude, jealousy and territory, so tension alone does not move it.
        if (relation.state() == MindRelationState.NEUTRAL) {
            if (isUneasy(relation)) {
                setState(relation, MindRelationState.UNEASY, now);
            }
            return;
        }
        if (relation.state() == MindRelationState.UNEASY) {
            if (relation.tension() >= tuning.hostileThreshold()) {
                setState(relation, MindRelationState.HOSTILE, now);
                relation.setNeutralCandidateSince(-1L);
            } else if (isNeutralCandidate(relation)) {
                if (relation.neutralCandidateSince() < 0L) {
                    relation.setNeutralCandidateSince(now);
                } else if (now - relation.neutralCandidateSince() >= NEUTRAL_EXIT_HOLD_TICKS) {
                    setState(relation, MindRelationState.NEUTRAL, now);
                    relation.setNeutralCandidateSince(-1L);
                }
            } else {
                relation.setNeutralCandidateSince(-1L);
            }
            return;
        }
        if (relation.state() == MindRelationState.HOSTILE) {
            if (isWarReady(relation, tuning, now)) {
                setState(relation, MindRelationState.CONFLICT, now);
                resetHysteresis(relation);
            } else if (relation.tension() < 45.0) {
                if (relation.belowHostileSince() < 0L) {
                    relation.setBelowHostileSince(now);
                } else if (now - relation.belowHostileSince() >= HOSTILE_EXIT_HOLD_TICKS) {
                    setState(relation, MindRelationState.UNEASY, now);
                    relation.setBelowHostileSince(-1L);
                }
            } else {
                relation.setBelowHostileSince(-1L);
            }
        }
    }

    /**
     * War needs tension at or above the war threshold plus either an unexpired qualification or
     * standing territorial or jealousy pressure.
     */
    private static boolean isWarReady(MindRelationRecord relation,
                                      MindConflictTuning tuning,
                                      long now) {
        return relation.tension() >= tuning.warThreshold()
                && (hasActiveWarQualification(relation, now)
                || hasAutonomousWarPressure(relation, tuning));
    }

    private static boolean hasActiveWarQualification(MindRelationRecord relation, long now) {
        // A value of zero means no qualification, and the end tick itself still counts as active.
        return relation.warQualifiedUntil() > 0L && now <= relation.warQualifiedUntil();
    }

    /**
     * This allows escalation without a fresh hostile act. It needs either territory at 75 or more
     * with an attitude at -40 or below, or jealousy at 70 or more with an attitude at -30 or
     * below, each only when its feature is enabled.
     */
    private static boolean hasAutonomousWarPressure(MindRelationRecord relation,
                                                    MindConflictTuning tuning) {
        boolean territorialConflict = tuning.territoryEnabled()
                && relation.territorialPressure() >= 75.0
                && relation.hasAttitudeAtOrBelow(-40.0);
        boolean jealousRivalry = tuning.jealousyEnabled()
                && relation.hasJealousyAtOrAbove(70.0)
                && relation.hasAttitudeAtOrBelow(-30.0);
        return territorialConflict || jealousRivalry;
    }

    /**
     * Any one signal is enough to become uneasy, while leaving needs the tighter limits in
     * isNeutralCandidate. The gaps between 35 and 25 and between -20 and -15 stop values near a
     * bar from flipping the state back and forth.
     */
    private static boolean isUneasy(MindRelationRecord relation) {
        return relation.hasAttitudeAtOrBelow(-20.0)
                || relation.hasJealousyAtOrAbove(35.0)
                || relation.territorialPressure() >= 35.0;
    }

    private static boolean isNeutralCandidate(MindRelationRecord relation) {
        return relation.allAttitudesAbove(-15.0)
                && relation.allJealousyBelow(25.0)
                && relation.territorialPressure() < 25.0
                && relation.tension() < 20.0;
    }

    /**
     * Every 1200 ticks count as one minute. With a rate of 4 over 600 ticks, tension falls by 2,
     * and territory falls by max(0.5, 2) × 0.5 = 1. With a rate of 0, territory still falls by 0.5
     * per minute.
     */
    private static void decay(MindRelationRecord relation, MindConflictTuning tuning, long elapsedTicks) {
        if (elapsedTicks <= 0L) {
            return;
        }
        double minutes = elapsedTicks / 1200.0;
        relation.setTension(relation.tension() - tuning.tensionDecayPerMinute() * minutes);
        double territoryDecay = Math.max(0.5, tuning.tensionDecayPerMinute() * 0.5);
        relation.setTerritorialPressure(
                relation.territorialPressure() - territoryDecay * minutes);
    }

    private static boolean isWarQualifying(MindRelationEvent.Type type) {
        return type == MindRelationEvent.Type.UNIT_ATTACK
                || type == MindRelationEvent.Type.UNIT_KILL
                || type == MindRelationEvent.Type.MIND_GIRL_ATTACK
                || type == MindRelationEvent.Type.CORE_ATTACK
                || type == MindRelationEvent.Type.CORE_DESTROYED
                || type == MindRelationEvent.Type.BREAK_TRUCE;
    }

    private static MajorRelationEvent toMajor(MindRelationEvent event) {
        return new MajorRelationEvent(event.type().name(), event.sourceMindId(),
                event.targetMindId(), event.playerId(), event.gameTime());
    }

    /**
     * This also clears war qualification, so an early exit comes only from DECLARE_WAR or from a
     * BREAK_TRUCE that leaves tension at the war threshold.
     */
    private static void enterTruce(MindRelationRecord relation,
                                   MindConflictTuning tuning,
                                   long now) {
        setState(relation, MindRelationState.TRUCE, now);
        relation.setWarQualifiedUntil(0L);
        relation.setTruceUntil(now + tuning.truceMinimumTicks());
        resetHysteresis(relation);
    }

    /**
     * The change tick is written only on an actual change.
     */
    private static void setState(MindRelationRecord relation, MindRelationState state, long now) {
        if (relation.state() == state) {
            return;
        }
        relation.setState(state);
        relation.setLastStateChangeTick(now);
    }

    /**
     * A value of -1 marks a hysteresis clock as not running.
     */
    private static void resetHysteresis(MindRelationRecord relation) {
        relation.setBelowHostileSince(-1L);
        relation.setNeutralCandidateSince(-1L);
    }

    private static UpdateResult result(MindRelationState before,
                                       MindRelationRecord relation,
                                       boolean majorEventAdded) {
        MindRelationState after = relation == null ? before : relation.state();
        return new UpdateResult(before, after, before != after, majorEventAdded);
    }
}
