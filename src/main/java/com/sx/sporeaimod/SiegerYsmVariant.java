package com.sx.sporeaimod;

/** Picks the YSM model name for the Sieger from its adapted and tail state. */
final class SiegerYsmVariant {
    static String model(boolean adapted, boolean tailPresent) {
        return "calamity_sieger_wine_v1" + (adapted ? "_war" : "") + (tailPresent ? "" : "_tailless");
    }
}
