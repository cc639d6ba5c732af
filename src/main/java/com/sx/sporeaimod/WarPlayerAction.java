/*
 * Commands a player can give in a war, each flagged with whether it must be given a target.
 */
package com.sx.sporeaimod;

public enum WarPlayerAction {
    RESUME_AUTONOMOUS(false),
    SCOUT(true),
    ASSEMBLE(true),
    DEFEND_NODE(true),
    CAPTURE_NODE(true),
    RAID_SUPPLY(true),
    RETREAT_REGROUP(false),
    PERMIT_CALAMITY(false),
    FORBID_CALAMITY(false),
    REQUEST_NEGOTIATION(false),
    REJECT_SURRENDER(false),
    PRIORITIZE_CORE(true),
    CORE_RAID(true),
    CANCEL_CORE_RAID(false);

    /**
     * True for the scouting, assembly, node, supply and core-raid commands; the others need no
     * target.
     */
    private final boolean requiresTarget;

    WarPlayerAction(boolean requiresTarget) {
        this.requiresTarget = requiresTarget;
    }

    public boolean requiresTarget() {
        return requiresTarget;
    }
}
