// Stand-in for NeoForge 21.1: net.neoforged.neoforge.client.event.InputEvent, client keyboard input events.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public abstract class InputEvent extends Event {
    public static class Key extends InputEvent {
    }
}
