/*
 * Turns per-tick animation counter readings into YSM animation names by comparing each reading
 * with the value stored on the previous poll. A rise in the main counter arms a pending attack,
 * and a rise in the movement counter signals a jump. model and attack are stateless name lookups.
 */
package com.sx.sporeaimod;

/** Edge-detected mapping from animation offsets to YSM animation names. */
final class StahlYsmState {
    private int attackOffset, jumpOffset;
    private long pendingAttack = Long.MIN_VALUE;

    static String model(boolean sword) {
        return "calamity_stahl_wine_v1" + (sword ? "" : "_sawless");
    }

    static String attack(String attack, boolean sword) {
        return switch (attack) {
            case "SLASH" -> sword? "extra1" : "extra3";
            case "SLAP" -> "extra3";
            case "KICK" -> "extra4";
            // Any attack name other than these three maps to the empty string.
            default -> "";
        };
    }

    /**
     * Suppose mainOffset rises at tick 10. The attack name is returned on the first later poll, if
     * that poll is at tick 14 or earlier and mainOffset is still above 0. A first poll at tick 15
     * drops the attack. A rising moveOffset yields "extra5" only when no attack name is returned.
     */
    String poll(long tick, int mainOffset, int moveOffset, String attack, boolean sword) {
        boolean started = moveOffset > jumpOffset;
        if (mainOffset > attackOffset) pendingAttack = tick;
        attackOffset = mainOffset;
        jumpOffset = moveOffset;
        if (pendingAttack != Long.MIN_VALUE && tick > pendingAttack) {
            long age = tick - pendingAttack;
            pendingAttack = Long.MIN_VALUE;
            if (age <= 4L && mainOffset > 0) return attack(attack, sword);
        }
        return started? "extra5" : "";
    }
}
