/*
 * Builds GAZEN model ids and animation names from flags and server action numbers.
 */
package com.sx.sporeaimod;

final class GazenYsmState {

    static String model(boolean fire, boolean tongue) {
        return "calamity_gazenbreacher_wine_v1" + (fire ? "_fire" : "") + (tongue ? "" : "_tongueless");
    }

    static String action(int serverAction, long age) {
        // An action plays only for ages 0 through 10; outside that range, or for any code other
        // than 3 and 4, the name is empty.
        if (age < 0L || age > 10L) {
            return "";
        }
        return switch (serverAction) {
            case 3 -> "extra3";
            case 4 -> "extra4";
            default -> "";
        };
    }
}
