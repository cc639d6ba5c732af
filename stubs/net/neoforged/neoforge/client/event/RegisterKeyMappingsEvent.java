// Stand-in for NeoForge 21.1: net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent, key mapping registration (mod bus).
package net.neoforged.neoforge.client.event;

import net.minecraft.client.KeyMapping;
import net.neoforged.bus.api.Event;

public class RegisterKeyMappingsEvent extends Event {
    public void register(KeyMapping key) {
    }
}
