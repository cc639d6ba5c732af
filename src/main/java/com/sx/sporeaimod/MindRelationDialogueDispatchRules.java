/*
 * Decides who hears relation dialogue when a relation changes state: nobody, both minds, or only
 * one. A move into CONFLICT goes only to the declared target when a war declaration is recorded at
 * the exact state-change tick. Without such a declaration, only the HOSTILE to CONFLICT, NEUTRAL
 * to UNEASY, UNEASY to HOSTILE and CONFLICT to TRUCE transitions address both minds.
 */
package com.sx.sporeaimod;

import java.util.List;
import java.util.UUID;

/**
 * Pure decision helper for relation dialogue after a relation state change.
 */
public final class MindRelationDialogueDispatchRules {
    public enum Audience {
        NONE,
        BOTH,
        TARGET_ONLY
    }

    /**
     * targetOnlyMindId is non-null only when the audience is TARGET_ONLY.
     */
    public record Decision(Audience audience, UUID targetOnlyMindId) {
        private static Decision none() {
            return new Decision(Audience.NONE, null);
        }

        private static Decision both() {
            return new Decision(Audience.BOTH, null);
        }

        private static Decision targetOnly(UUID targetMindId) {
            // A declaration without a target becomes NONE instead of a TARGET_ONLY decision with
            // no recipient.
            return targetMindId == null ? none() : new Decision(Audience.TARGET_ONLY, targetMindId);
        }
    }

    private MindRelationDialogueDispatchRules() {
    }

    public static Decision decisionFor(MindRelationRecord relation, MindRelationState previous,
                                       MindRelationState current) {
        if (relation == null || previous == null || current == null || previous == current) return Decision.none();
        if (current == MindRelationState.CONFLICT) {
            MajorRelationEvent declaration = declarationAtCurrentStateChange(relation);
            if (declaration != null) return Decision.targetOnly(declaration.targetMindId());
            // A CONFLICT reached without a declaration from any state other than HOSTILE is
            // silent.
            return previous == MindRelationState.HOSTILE ? Decision.both() : Decision.none();
        }
        if (previous == MindRelationState.NEUTRAL && current == MindRelationState.UNEASY
                || previous == MindRelationState.UNEASY && current == MindRelationState.HOSTILE
                || previous == MindRelationState.CONFLICT && current == MindRelationState.TRUCE) {
            return Decision.both();
        }
        return Decision.none();
    }

    /**
     * Scans from the last event backwards and stops at the first one older than the state-change
     * tick, which relies on events being stored in ascending gameTime order. A malformed
     * declaration ends the search with null instead of looking further.
     */
    private static MajorRelationEvent declarationAtCurrentStateChange(MindRelationRecord relation) {
        long stateChangeTick = relation.lastStateChangeTick();
        List<MajorRelationEvent> events = relation.majorEvents();
        for (int index = events.size() - 1; index >= 0; index--) {
            MajorRelationEvent event = events.get(index);
            if (event.gameTime() < stateChangeTick) break;
            // The reason must equal the enum name exactly; unlike the context builder, no trimming
            // or case folding is applied here.
            if (event.gameTime() == stateChangeTick && MindRelationEvent.Type.DECLARE_WAR.name().equals(event.reason())) {
                if (!belongsToPair(relation, event.sourceMindId()) || !belongsToPair(relation, event.targetMindId())
                        || event.sourceMindId().equals(event.targetMindId())) {
                    return null;
                }
                return event;
            }
        }
        return null;
    }

    private static boolean belongsToPair(MindRelationRecord relation, UUID mindId) {
        return mindId != null && (mindId.equals(relation.firstMindId()) || mindId.equals(relation.secondMindId()));
    }
}
