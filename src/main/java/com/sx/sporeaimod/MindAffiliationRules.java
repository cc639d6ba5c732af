package com.sx.sporeaimod;

import java.util.UUID;

/** Deterministic ownership policy checks. */
public final class MindAffiliationRules {
    private MindAffiliationRules() {}

    public static boolean canRecall(UUID activeMindId, UUID helperMindId, UUID affiliatedMindId,
                                    UUID helperPlayerId, UUID playerId, boolean multiplayer) {
        if (activeMindId == null || helperMindId == null || affiliatedMindId == null || playerId == null) return false;
        // The active Mind must match both the helper record and the affiliation.
        if (!activeMindId.equals(helperMindId) || !activeMindId.equals(affiliatedMindId)) return false;
        // In multiplayer only the helper's own player may recall it.
        return !multiplayer || playerId.equals(helperPlayerId);
    }

    public static boolean canAdoptLegacy(int knownMindCount, boolean uniquelyVerifiedCore, boolean linkedEvidence) {
        return knownMindCount <= 1 || (uniquelyVerifiedCore && linkedEvidence);
    }

    /** An affiliation is never cleared, whatever its source. */
    public static boolean canClearAffiliation(String source, boolean stillLinked) {
        return false;
    }

    /** A link is accepted only if the entity is unowned or already owned by the linking Core's Mind. */
    public static boolean canAcceptOfficialLink(UUID existingMindId, UUID linkingCoreMindId) {
        return existingMindId == null || existingMindId.equals(linkingCoreMindId);
    }

    /** An infected entity keeps the source's Mind. */
    public static UUID resolveInfectedMind(UUID sourceMindId) {
        return sourceMindId;
    }
}
