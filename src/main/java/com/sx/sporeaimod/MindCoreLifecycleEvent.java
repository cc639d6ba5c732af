package com.sx.sporeaimod;

import java.util.UUID;

/** Result of a proto-core destruction transaction. */
public record MindCoreLifecycleEvent(
        Type type,
        UUID mindId,
        UUID coreEntityId,
        long gameTime,
        int deathCount,
        int remainingLives,
        State state,
        long respawnAt
) {
    public enum Type { CORE_DESTROYED }

    public enum State {
        REMNANT_RECOVERY,
        TUMOR_RECOVERY,
        PENDING_RESPAWN,
        REMNANT_WAITING_REBIRTH,
        ARCHIVED
    }

    /** Returns whether the state marks the destroyed proto as permanently dead. */
    public boolean permanentlyDead() {
        return state == State.REMNANT_WAITING_REBIRTH || state == State.ARCHIVED;
    }
}
