/*
 * Gives the weight used when selecting units by tactical role. A unit whose role differs from its
 * built-in role is weighted by role alone. A unit that keeps its built-in role is weighted by war
 * tier instead. A null role counts as STANDARD.
 */
package com.sx.sporeaimod;

/** Selection weights for tactical roles. */
public final class WarTacticalRolePolicy {
    private WarTacticalRolePolicy() {
    }

    public static int selectionWeight(UnitTacticalRole role) {
        // Cheaper roles weigh more, from CHEAP_SWARM at 6 down to ARTILLERY at 2.
        UnitTacticalRole safeRole = role == null ? UnitTacticalRole.STANDARD : role;
        return switch (safeRole) {
            case CHEAP_SWARM -> 6;
            case STANDARD -> 5;
            case ELITE -> 4;
            case PRIORITY -> 3;
            case ARTILLERY -> 2;
        };
    }

    public static int selectionWeight(
            UnitTacticalRole effectiveRole,
            UnitTacticalRole builtInRole,
            WarMilitaryTier effectiveWarTier
    ) {
        UnitTacticalRole safeEffective = effectiveRole == null ? UnitTacticalRole.STANDARD : effectiveRole;
        UnitTacticalRole safeBuiltIn = builtInRole == null ? UnitTacticalRole.STANDARD : builtInRole;
        if (safeEffective != safeBuiltIn) {
            return selectionWeight(safeEffective);
        }
        // Unchanged roles are weighted by tier: higher tiers are picked less often.
        int tierLevel = effectiveWarTier == null ? 1 : Math.max(1, effectiveWarTier.level());
        return Math.max(1, 7 - tierLevel);
    }
}
