// Stand-in for Minecraft 1.21.1 + NeoForge 21.1: net.minecraft.server.network.ServerGamePacketListenerImpl, a player's connection (sending does nothing).
package net.minecraft.server.network;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    protected final MinecraftServer server;
    public ServerPlayer player;

    public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player) {
        this.server = server;
        this.player = player;
    }

    public void send(Packet<?> packet) {
    }

    public void send(CustomPacketPayload payload) {
    }

    /**
     * Always false here; NeoForge checks the channels the client negotiated.
     */
    public boolean hasChannel(CustomPacketPayload.Type<?> type) {
        return false;
    }
}
