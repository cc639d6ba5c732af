/*
 * Pure decision rules for the "extra6" animation. next returns "extra6" to start it, "STOP" to end
 * it, or empty for no change, based on combat readiness and a 0–30 snapshot age; finishedAction
 * detects another animation's stopped controller.
 */
package com.sx.sporeaimod;

final class StahlCombatPoseRules {
    static boolean finishedAction(boolean playing, String animation,
                                  boolean controllerStopped) {
        return playing
                && !"extra6".equals(animation)
                && controllerStopped;
    }

    static String next(boolean alive, boolean armed, boolean engaged,
                       long snapshotAge, boolean playing, String animation) {
        boolean ready = alive && armed
                && engaged && snapshotAge >= 0L && snapshotAge <= 30L;
        if (playing) {
            return "extra6".equals(animation) && !ready
                    ? "STOP" : "";
        }
        return ready ? "extra6" : "";
    }
}
