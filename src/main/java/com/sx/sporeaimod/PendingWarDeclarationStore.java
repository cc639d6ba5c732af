package com.sx.sporeaimod;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

/**
 * Short-lived confirmation state for war declarations.
 *
 * <p>Keys are {@code (playerId, sourceMindId)} so a player can be negotiating with
 * multiple minds without cancelling another mind's still-live proposal. All public
 * methods mutate the in-memory map and are safe with null keys/values; callers should
 * pass the current server tick when they need proposals to expire.</p>
 */
public final class PendingWarDeclarationStore {
    /** Pending choices are intentionally short-lived; the caller supplies server ticks. */
    public static final long DEFAULT_EXPIRY_TICKS = 20L * 45L;

    private final Map<Key, Pending> pending = new HashMap<>();

    /**
     * Opens a free-target declaration window for a player/source mind pair.
     *
     * <p>Unlike {@link #put(UUID, UUID, UUID, long)}, this state deliberately has no
     * target yet; the later chat message selects the opponent dynamically. Returns
     * {@code false} for null identifiers.</p>
     */
    public boolean beginTargetSelection(UUID playerId, UUID sourceMindId, long now) {
        Key key = key(playerId, sourceMindId);
        if (key == null) return false;
        long createdTick = Math.max(0L, now);
        pending.put(key, new Pending(Stage.WAITING_TARGET, null, createdTick, saturatingAdd(createdTick, DEFAULT_EXPIRY_TICKS)));
        return true;
    }

    /**
     * True only while an unexpired free-target declaration window remains open.
     * Expired entries are removed as they are discovered.
     */
    public boolean awaitingTarget(UUID playerId, UUID sourceMindId, long now) {
        Key key = key(playerId, sourceMindId);
        Pending value = livePending(key, now);
        return value != null && value.stage() == Stage.WAITING_TARGET;
    }

    /**
     * Stores or replaces the currently pending target for a player/source-mind pair.
     *
     * <p>Returns {@code false} for null IDs or for impossible self-targeting; otherwise
     * the newest proposal intentionally overwrites any older proposal for the pair.</p>
     */
    public boolean put(UUID playerId, UUID sourceMindId, UUID targetMindId, long now) {
        if (playerId == null || sourceMindId == null || targetMindId == null) {
            return false;
        }
        if (sourceMindId.equals(targetMindId)) {
            return false;
        }

        long createdTick = Math.max(0L, now);
        pending.put(new Key(playerId, sourceMindId),
                new Pending(Stage.WAITING_CONFIRMATION, targetMindId, createdTick, saturatingAdd(createdTick, DEFAULT_EXPIRY_TICKS)));
        return true;
    }

    /**
     * Returns the currently pending target without consuming the proposal.
     *
     * <p>Expired entries are removed as they are discovered.</p>
     */
    public Optional<UUID> peek(UUID playerId, UUID sourceMindId, long now) {
        Key key = key(playerId, sourceMindId);
        Pending value = livePending(key, now);
        if (value == null || value.stage() != Stage.WAITING_CONFIRMATION || value.targetMindId() == null) {
            return Optional.empty();
        }
        return Optional.of(value.targetMindId());
    }

    /**
     * Consumes and returns the currently pending target.
     *
     * <p>Expired entries are removed as they are discovered and are never returned.</p>
     */
    public Optional<UUID> confirm(UUID playerId, UUID sourceMindId, long now) {
        Key key = key(playerId, sourceMindId);
        Pending value = livePending(key, now);
        if (value == null || value.stage() != Stage.WAITING_CONFIRMATION || value.targetMindId() == null) {
            return Optional.empty();
        }
        pending.remove(key);
        return Optional.of(value.targetMindId());
    }

    /**
     * Purges every pending declaration involving a mind as either source or target.
     * A null or non-matching identifier leaves unrelated proposals untouched.
     */
    public void invalidateMind(UUID mindId) {
        if (mindId == null) {
            return;
        }

        Iterator<Map.Entry<Key, Pending>> iterator = pending.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Key, Pending> entry = iterator.next();
            if (mindId.equals(entry.getKey().sourceMindId()) || mindId.equals(entry.getValue().targetMindId())) {
                iterator.remove();
            }
        }
    }

    /** Clears all pending proposals. */
    public void clear() {
        pending.clear();
    }

    /**
     * Returns a live entry and proactively evicts it when expired. Expiry is inclusive of
     * the entry's expiry tick because {@link #isExpired(Pending, long)} only becomes true
     * after that tick has passed.
     */
    private Pending livePending(Key key, long now) {
        if (key == null) {
            return null;
        }

        Pending value = pending.get(key);
        if (value == null) {
            return null;
        }

        if (isExpired(value, now)) {
            pending.remove(key);
            return null;
        }
        return value;
    }

    private static Key key(UUID playerId, UUID sourceMindId) {
        if (playerId == null || sourceMindId == null) {
            return null;
        }
        return new Key(playerId, sourceMindId);
    }

    private static boolean isExpired(Pending value, long now) {
        return Math.max(0L, now) > value.expiryTick();
    }

    private static long saturatingAdd(long first, long second) {
        if (second > 0L && first > Long.MAX_VALUE - second) {
            return Long.MAX_VALUE;
        }
        return first + second;
    }

    private enum Stage {
        WAITING_TARGET,
        WAITING_CONFIRMATION
    }

    private record Key(UUID playerId, UUID sourceMindId) {
    }

    private record Pending(Stage stage, UUID targetMindId, long createdTick, long expiryTick) {
    }
}
