/*
 * Hooks that raid code calls on a scout to start its entrance and departure.
 */
package com.sx.sporeaimod;

public interface WarCoreRaidScoutAnimation {
    void spore_ai$beginEntrance();

    void spore_ai$beginDeparture();

    boolean spore_ai$emerging();
}
