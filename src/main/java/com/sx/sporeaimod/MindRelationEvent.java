/*
 * Describes one relation event from a source mind to a target mind at a game time, with an
 * optional player id.
 */
package com.sx.sporeaimod;

import java.util.UUID;

public record MindRelationEvent(
        MindRelationEvent.Type type,
        UUID sourceMindId,
        UUID targetMindId,
        UUID playerId,
        long gameTime
) {
    public enum Type {
        INTRUSION,
        UNIT_ATTACK,
        UNIT_KILL,
        MIND_GIRL_ATTACK,
        CORE_ATTACK,
        CORE_DESTROYED,
        PLAYER_SIDED,
        DECLARE_WAR,
        BREAK_TRUCE,
        MUTUAL_CEASEFIRE
    }
}
