/*
 * Top-level behavior modes of a mind, each with a fixed integer id for network use and its
 * constant name for storage.
 */
package com.sx.sporeaimod.behavior;

import java.util.Optional;

public enum MindPrimaryBehavior {
    FOLLOW(0),
    STANDBY(1),
    CRANK(2),
    PLANT(3),
    HARVEST(4);

    private final int networkId;

    MindPrimaryBehavior(int networkId) {
        this.networkId = networkId;
    }

    public int networkId() {
        return networkId;
    }

    /**
     * Null, blank or unknown names fall back to STANDBY, including names that differ only in case,
     * because valueOf matches exactly.
     */
    public static MindPrimaryBehavior fromStoredName(String stored) {
        if (stored == null || stored.isBlank()) return STANDBY;

        try {
            return MindPrimaryBehavior.valueOf(stored);
        } catch (IllegalArgumentException ignored) {
            return STANDBY;
        }
    }

    /**
     * Linear scan over the constants; an id no constant carries yields an empty Optional.
     */
    public static Optional<MindPrimaryBehavior> fromNetworkId(int id) {
        for (MindPrimaryBehavior behavior : values()) {
            if (behavior.networkId == id) return Optional.of(behavior);
        }

        return Optional.empty();
    }
}
