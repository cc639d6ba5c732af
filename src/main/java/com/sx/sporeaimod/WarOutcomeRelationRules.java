/*
 * Moves a relation into TRUCE after either truce outcome or either surrender outcome. It resets
 * the war and timer fields and records the outcome name as a major event for both Minds. Any other
 * outcome, including DECISIVE_VICTORY, leaves the relation unchanged.
 */
package com.sx.sporeaimod;

/** Persistent relation result of a truce or surrender outcome. */
public final class WarOutcomeRelationRules {
    private WarOutcomeRelationRules() {
    }

    public static void applyTruce(
            MindRelationRecord relation,
            WarOutcomeRules.Outcome outcome,
            long now,
            long truceUntil
    ) {
        if (relation == null || outcome == null || !(outcome == WarOutcomeRules.Outcome.NEGOTIATED_TRUCE
                || outcome == WarOutcomeRules.Outcome.STALEMATE_TRUCE
                || outcome == WarOutcomeRules.Outcome.TERRITORIAL_SURRENDER
                || outcome == WarOutcomeRules.Outcome.EXHAUSTION_SURRENDER)) {
            return;
        }
        relation.setState(MindRelationState.TRUCE);
        relation.setLastStateChangeTick(now);
        relation.setWarQualifiedUntil(0L);
        relation.setBelowHostileSince(-1L);
        relation.setNeutralCandidateSince(-1L);
        // truceUntil is stored as given, with no check that it lies after now.
        relation.setTruceUntil(truceUntil);
        relation.addMajorEvent(new MajorRelationEvent(outcome.name(),
                relation.firstMindId(), relation.secondMindId(), null, now));
    }
}
