// Stand-in for NeoForge 21.1: net.neoforged.neoforge.common.NeoForge, holder of the game event bus.
package net.neoforged.neoforge.common;

import net.neoforged.bus.EventBus;
import net.neoforged.bus.api.IEventBus;

public final class NeoForge {
    public static final IEventBus EVENT_BUS = new EventBus();

    private NeoForge() {
    }
}
