/*
 * Decides each step of the ritual: a lost condition or a negative cost cancels it at once,
 * otherwise it waits until finishAt, and only then are nutrients checked against the cost.
 */
package com.sx.sporeaimod;

public final class MindHumanizationRitualRules {
    private MindHumanizationRitualRules() {
    }

    public enum Outcome {
        WAIT,
        CANCEL,
        COMPLETE
    }

    public static Outcome outcome(boolean consent, boolean authority, boolean safe, long now, long finishAt, int nutrients, int cost) {
        if (!consent || !authority || !safe || cost < 0) {
            return Outcome.CANCEL;
        }
        if (now < finishAt) {
            return Outcome.WAIT;
        }
        return nutrients >= cost ? Outcome.COMPLETE : Outcome.CANCEL;
    }
}
