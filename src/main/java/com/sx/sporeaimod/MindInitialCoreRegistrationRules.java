/*
 * Decides whether an initial core may be registered: the requested mind must be non-null and equal
 * both the entity's mind and the entity's own id, and the entity must be a live proto that is
 * untracked, uninitialized, has zero deaths, and is not in recovery, hibernating, human form,
 * dormant, archived or permanently dead.
 */
package com.sx.sporeaimod;

import java.util.UUID;

public final class MindInitialCoreRegistrationRules {
    private MindInitialCoreRegistrationRules() {}

    public static boolean canRegister(UUID requestedMind,
                                      UUID entityMind,
                                      UUID entityId,
                                      boolean liveProto,
                                      boolean tracked,
                                      boolean initialized,
                                      int deaths,
                                      boolean recovery,
                                      long respawnAt,
                                      boolean hibernating,
                                      boolean humanForm,
                                      boolean dormant,
                                      boolean archived,
                                      boolean permanentlyDead) {
        // respawnAt must be negative to pass; a value of 0 already blocks registration.
        return requestedMind != null
                && requestedMind.equals(entityMind)
                && requestedMind.equals(entityId)
                && liveProto
                && !tracked
                && !initialized
                && deaths == 0
                && !recovery
                && respawnAt < 0
                && !hibernating
                && !humanForm
                && !dormant
                && !archived
                && !permanentlyDead;
    }
}
