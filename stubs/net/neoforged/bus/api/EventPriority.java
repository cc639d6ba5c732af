// Stand-in for NeoForge 21.1: net.neoforged.bus.api.EventPriority, listener order from HIGHEST to LOWEST.
package net.neoforged.bus.api;

public enum EventPriority {
    HIGHEST,
    HIGH,
    NORMAL,
    LOW,
    LOWEST
}
