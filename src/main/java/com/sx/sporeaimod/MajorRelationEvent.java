/*
 * Immutable relation event whose constructor replaces a null reason with "".
 */
package com.sx.sporeaimod;

import java.util.UUID;

public record MajorRelationEvent(String reason, UUID sourceMindId, UUID targetMindId, UUID playerId, long gameTime) {
    public MajorRelationEvent {
        reason = reason == null ? "" : reason;
    }
}
