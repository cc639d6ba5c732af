/*
 * Picks who receives a mind's awards: its exact favored player if set; otherwise, only for the
 * primary mind, the current favored player or else the first master.
 */
package com.sx.sporeaimod;

import java.util.UUID;

public final class MindAchievementRecipientRules {
    private MindAchievementRecipientRules() {
    }

    static UUID persistedRecipient(UUID exactFavored, boolean primaryMind, UUID currentFavored, UUID firstMaster) {
        if (exactFavored != null) {
            return exactFavored;
        }
        if (!primaryMind) {
            return null;
        }
        return currentFavored != null ? currentFavored : firstMaster;
    }
}
