// Stand-in for NeoForge 21.1: net.neoforged.bus.api.Event, the base class of all bus events.
package net.neoforged.bus.api;

public abstract class Event {
    boolean canceled;

    protected Event() {
    }
}
