/*
 * Holds the tick at which each detachment's pending arrival becomes due, in a static map shared by
 * all callers. Entries are added with queueIfAbsent or reschedule. They leave through claimIfDue
 * once due, or through remove, retainAll or clear.
 */
package com.sx.sporeaimod;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class WarPendingArrivalQueue {
    private static final Map<UUID, Long> PENDING = new HashMap<>();

    private WarPendingArrivalQueue() {
    }

    public static boolean queueIfAbsent(UUID detachmentId, long dueTick) {
        if (detachmentId == null) {
            return false;
        }
        // Keeps an existing due tick and returns true only when this call added the entry;
        // negative ticks are stored as 0.
        return PENDING.putIfAbsent(detachmentId, Math.max(0L, dueTick)) == null;
    }

    public static void reschedule(UUID detachmentId, long dueTick) {
        if (detachmentId == null) {
            return;
        }
        PENDING.put(detachmentId, Math.max(0L, dueTick));
    }

    public static boolean claimIfDue(UUID detachmentId, long now) {
        if (detachmentId == null) {
            return false;
        }
        Long dueTick = PENDING.get(detachmentId);
        if (dueTick == null || dueTick > now) {
            return false;
        }
        // Removing on claim means a later call for the same id returns false until it is queued
        // again.
        PENDING.remove(detachmentId);
        return true;
    }

    public static void remove(Collection<UUID> detachmentIds) {
        if (detachmentIds == null) {
            return;
        }
        for (UUID id : detachmentIds) {
            if (id != null) {
                PENDING.remove(id);
            }
        }
    }

    public static void retainAll(Collection<UUID> liveDetachmentIds) {
        if (liveDetachmentIds == null) {
            return;
        }
        // Drops every queued id that is not in the live set.
        PENDING.keySet().retainAll(new HashSet<>(liveDetachmentIds));
    }

    public static void clear() {
        PENDING.clear();
    }

    public static Set<UUID> queuedIds() {
        return Set.copyOf(PENDING.keySet());
    }
}
