/*
 * Collects stand-down requests that players make for their active mind, keyed by the unordered
 * pair of minds. Once both minds of a pair in CONFLICT have stood down within the window of each
 * other, it asks the Authority to apply a mutual ceasefire. All pending state lives in one map,
 * and every public method is synchronized on the instance. The clear methods drop entries when a
 * mind or player goes away, or on a full reset.
 */
package com.sx.sporeaimod;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/** Starts a truce only when both sides of a conflict stand down within the window. */
public final class MindCeasefireService {
    /**
     * Stand-downs older than this many ticks, measured against the gameTime callers pass in, no
     * longer pair up; see expired.
     */
    public static final long STAND_DOWN_WINDOW_TICKS = 2_400L;

    public enum Result { ACCEPTED_ONE_SIDE, TRUCE_STARTED, NO_CONFLICT, AMBIGUOUS, ARCHIVED, DISABLED }

    public interface Authority {
        boolean enabled();
        UUID activeMindForPlayer(UUID playerId);
        boolean archived(UUID mindId);
        MindRelationState relationState(UUID first, UUID second);
        boolean applyMutualCeasefire(UUID first, UUID second, UUID sourcePlayerId, long gameTime);
    }

    private final Authority authority;
    /**
     * Per pair, the latest stand-down of each mind; an inner map holds at most two entries, since
     * only the pair's own minds are used as keys.
     */
    private final Map<PairKey, Map<UUID, StandDown>> pending = new HashMap<>();

    public MindCeasefireService(Authority authority) {
        this.authority = Objects.requireNonNull(authority, "authority");
    }

    /**
     * Example: A stands down at tick 1000 and gets ACCEPTED_ONE_SIDE; B at 3000 is 2000 ticks
     * later, within the window, so the truce is applied; B at 3401 would find A expired and pruned
     * instead.
     */
    public synchronized Result registerStandDown(UUID playerId, UUID selectedMind, UUID opponentMind, long gameTime) {
        if (!authority.enabled()) return Result.DISABLED;
        if (playerId == null || selectedMind == null || opponentMind == null || selectedMind.equals(opponentMind)) {
            return Result.AMBIGUOUS;
        }
        UUID active = authority.activeMindForPlayer(playerId);
        // A player may stand down only for the mind currently active for them; a null active mind
        // also yields AMBIGUOUS.
        if (!selectedMind.equals(active)) return Result.AMBIGUOUS;
        if (authority.archived(selectedMind) || authority.archived(opponentMind)) return Result.ARCHIVED;
        PairKey pair = PairKey.of(selectedMind, opponentMind);
        MindRelationState relation = authority.relationState(selectedMind, opponentMind);
        if (relation != MindRelationState.CONFLICT) {
            // Stale stand-downs are dropped once the pair is no longer in conflict, so they cannot
            // pair with a later conflict.
            pending.remove(pair);
            return Result.NO_CONFLICT;
        }

        Map<UUID, StandDown> entries = pending.computeIfAbsent(pair, ignored -> new HashMap<>());
        // Pruning also removes entries stamped later than now, such as after game time moves
        // backwards.
        entries.entrySet().removeIf(entry -> expired(entry.getValue().gameTime(), gameTime));
        // A repeat stand-down by the same mind replaces its earlier one and refreshes its time.
        entries.put(selectedMind, new StandDown(playerId, selectedMind, gameTime));
        StandDown opposite = entries.get(opponentMind);
        if (opposite == null || expired(opposite.gameTime(), gameTime)) {
            return Result.ACCEPTED_ONE_SIDE;
        }
        // The authority applies the ceasefire before the pending pair is cleared.
        boolean applied = authority.applyMutualCeasefire(selectedMind, opponentMind, playerId, gameTime);
        // The pair is cleared even when applying fails, so a NO_CONFLICT here means both sides
        // must stand down again.
        pending.remove(pair);
        return applied ? Result.TRUCE_STARTED : Result.NO_CONFLICT;
    }

    public synchronized void clearMind(UUID mindId) {
        if (mindId == null) return;
        pending.entrySet().removeIf(entry -> entry.getKey().contains(mindId));
    }

    public synchronized void clearPlayer(UUID playerId) {
        if (playerId == null) return;
        // Removes that player's stand-downs from every pair, then drops pairs left empty.
        pending.values().forEach(entries -> entries.entrySet().removeIf(entry -> playerId.equals(entry.getValue().playerId())));
        pending.entrySet().removeIf(entry -> entry.getValue().isEmpty());
    }

    public synchronized void clearAll() {
        pending.clear();
    }

    private static boolean expired(long recordedAt, long now) {
        // Exactly 2,400 ticks apart still counts; 2,401 does not.
        return now < recordedAt || now - recordedAt > STAND_DOWN_WINDOW_TICKS;
    }

    private record StandDown(UUID playerId, UUID mindId, long gameTime) {}
    private record PairKey(UUID first, UUID second) {
        static PairKey of(UUID a, UUID b) {
            // Ordering by string form makes (A, B) and (B, A) the same key.
            return a.toString().compareTo(b.toString()) <= 0 ? new PairKey(a, b) : new PairKey(b, a);
        }
        boolean contains(UUID id) { return first.equals(id) || second.equals(id); }
    }
}
