/*
 * Builds a howitzer model id from three flags; for example, nuclear with no right side gives
 * calamity_howitzer_wine_v1_nuclear_rightless.
 */
package com.sx.sporeaimod;

final class HowitzerYsmVariant {
    static String model(boolean nuclear, boolean isLeft, boolean isRight) {
        return "calamity_howitzer_wine_v1"
                + (nuclear ? "_nuclear" : "")
                + (isLeft ? "" : "_leftless")
                + (isRight ? "" : "_rightless");
    }
}
