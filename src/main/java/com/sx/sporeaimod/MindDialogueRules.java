/*
 * Decides what a mind may do for a dialogue event. Only an event whose mind id equals the active
 * mind's gets full capability; every other event may respond, remember and adjust relationships
 * but not execute actions.
 */
package com.sx.sporeaimod;

import java.util.Locale;
import java.util.Set;
import java.util.UUID;

final class MindDialogueRules {
    record Capability(boolean respond, boolean remember, boolean adjustRelationship, boolean executeActions) {}

    private static final Capability ACTIVE = new Capability(true, true, true, true);
    private static final Capability DIALOGUE_ONLY = new Capability(true, true, true, false);
    private static final Set<String> PRIVATE_EFFECTS = Set.of("response", "memory", "relationship");

    private MindDialogueRules() {}

    static Capability dialogueOnly() { return DIALOGUE_ONLY; }

    static Capability capabilityFor(UUID activeMindId, UUID eventMindId) {
        return eventMindId != null && eventMindId.equals(activeMindId) ? ACTIVE : DIALOGUE_ONLY;
    }

    static boolean permitsDecisionEffect(Capability capability, String effect) {
        if (capability == null || effect == null) return false;
        // Without executeActions, only response, memory and relationship effects pass, matched
        // case-insensitively.
        return capability.executeActions() || PRIVATE_EFFECTS.contains(effect.toLowerCase(Locale.ROOT));
    }

    static boolean isBackgroundMindEvent(UUID activeMindId, UUID eventMindId) {
        // Both ids must be non-null, so unlike capabilityFor, a null id never counts as a
        // background event.
        return activeMindId != null && eventMindId != null && !activeMindId.equals(eventMindId);
    }
}
