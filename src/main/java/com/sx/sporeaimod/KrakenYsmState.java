/*
 * Remembers the previous right, left and vortex inputs so that each poll reports the one change it
 * sees as a single action string.
 */
package com.sx.sporeaimod;

final class KrakenYsmState {
    private int right = -1;
    private int left = -1;
    private boolean vortex;

    static String model(boolean ship) { return "calamity_kraken_wine_v1" + (ship ? "_ship" : ""); }

    String poll(int r, int l, boolean v) {
        // A vortex toggle takes priority over arm changes, and a negative arm value never triggers
        // an action.
        String action = v != vortex ? (v ? "extra5" : "extra6")
            : r >= 0 && r != right ? "extra3" : l >= 0 && l != left ? "extra4" : "";
        right = r;
        left = l;
        vortex = v;
        return action;
    }
}
