/*
 * Reports an action only when the attack or spray counter has risen since the last poll, with
 * attack checked first.
 */
package com.sx.sporeaimod;

final class LeviathanYsmState {
    private int melee;
    private int ranged;
    String poll(int attack, int spray) {
        String action = attack > melee ? "extra1" : spray > ranged ? "extra3" : "";
        melee = attack;
        ranged = spray;
        return action;
    }
}
