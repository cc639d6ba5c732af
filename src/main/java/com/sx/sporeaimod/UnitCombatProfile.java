/*
 * Pairs a unit's combat role with a tag set, defaulting to GENERAL and an empty set when either is
 * null.
 */
package com.sx.sporeaimod;

import java.util.Set;

public record UnitCombatProfile(Role role, Set<Tag> tags) {
    public enum Role {
        GENERAL, PURSUER, RANGED, HEAVY, SUPPRESSION
    }

    public enum Tag {
        MOBILITY, MELEE, RANGED, HEAVY, SUPPRESSION, AQUATIC
    }

    public UnitCombatProfile {
        role = role == null ? Role.GENERAL : role;
        // Set.copyOf gives an unmodifiable copy, so later edits to the caller's set never show
        // here; a null tag throws NullPointerException.
        tags = tags == null ? Set.of() : Set.copyOf(tags);
    }

    public static UnitCombatProfile general() {
        return new UnitCombatProfile(Role.GENERAL, Set.of());
    }
}
