/*
 * Reports the underground flag only on changes, builds a model name, and climbs parent links to
 * find a head id.
 */
package com.sx.sporeaimod;

import java.util.HashSet;
import java.util.function.IntPredicate;
import java.util.function.IntUnaryOperator;

final class HohlfresserYsmState {
    private boolean underground;

    static String model(boolean nuclear) {
        return "calamity_hohlfresser_wine_v1" + (nuclear ? "_adapted" : "");
    }

    /**
     * Returns "" while the flag is unchanged; going false to true yields "extra3" once, and
     * repeats give "".
     */
    String poll(boolean nowUnderground) {
        if (nowUnderground == underground) return "";
        underground = nowUnderground;
        return nowUnderground ? "extra3" : "extra4";
    }

    static int head(int start, IntPredicate segment, IntUnaryOperator parent, IntPredicate head) {
        HashSet<Integer> seen = new HashSet<>();
        // Ends after 128 steps, on a negative id, or on a repeated id, so parent cycles return -1.
        for (int id = start, i = 0; i < 128 && id >= 0 && seen.add(id); i++, id = parent.applyAsInt(id)) {
            if (head.test(id)) return id;
            if (!segment.test(id)) return -1;
        }
        return -1;
    }
}
