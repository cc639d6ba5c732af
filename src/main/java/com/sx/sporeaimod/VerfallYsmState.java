/*
 * Maps which Verfall parts are intact to a model name and a short action, and reports changes in
 * wing flaps and fire charge between polls.
 */
package com.sx.sporeaimod;

final class VerfallYsmState {
    static String model(double tar, double tarSegments,
                        double electric, double electricSegments,
                        double sonic, double sonicSegments,
                        double leftWing, double rightWing) {
        // Each missing part sets a bit: tar 1, electric 2, sonic 4, left wing 8, right wing 16;
        // heads count only with segment counts of exactly 6 or 7, so electric segments 6 gives
        // mask 2.
        int mask = (tar > 0 && tarSegments == 6 ? 0 : 1)
                | (electric > 0 && electricSegments == 7 ? 0 : 2)
                | (sonic > 0 && sonicSegments == 7 ? 0 : 4)
                | (leftWing > 0 ? 0 : 8)
                | (rightWing > 0 ? 0 : 16);
        return mask == 0 ? "calamity_verfall_wine_v1" : "calamity_verfall_wine_v1_damage_" + mask;
    }

    static String action(int mask, long age) {
        // Actions play only at ages 0 to 10; masks with wing bits fall to "".
        if (age < 0L || age > 10L) return "";
        return switch (mask) {
            case 1 -> "extra0";
            case 2 -> "extra3";
            case 3 -> "extra8";
            case 4 -> "extra4";
            case 5 -> "extra9";
            case 6 -> "extra10";
            case 7 -> "extra11";
            default -> "";
        };
    }

    private int flap;
    private boolean fire;

    /**
     * A change in fire charge takes precedence over a rise in ticks.
     */
    String poll(int ticks, boolean fireCharge) {
        String result = "";
        if (fireCharge != fire) result = fireCharge ? "extra6" : "extra7";
        else if (!fireCharge && ticks > flap) result = "extra5";
        flap = ticks;
        fire = fireCharge;
        return result;
    }
}
