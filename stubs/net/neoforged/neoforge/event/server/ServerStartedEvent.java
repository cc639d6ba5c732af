// Stand-in for NeoForge 21.1: net.neoforged.neoforge.event.server.ServerStartedEvent, posted when the server has started.
package net.neoforged.neoforge.event.server;

import net.minecraft.server.MinecraftServer;

public class ServerStartedEvent extends ServerLifecycleEvent {
    public ServerStartedEvent(MinecraftServer server) {
        super(server);
    }
}
