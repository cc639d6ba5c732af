// Stand-in for Minecraft 1.21.1: net.minecraft.client.multiplayer.ClientPacketListener, the client's server connection.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;

public class ClientPacketListener {
    /** Host hook: the server's handling of the client's ServerboundContainerClosePacket (the closed container's id). */
    public static java.util.function.IntConsumer containerClosed = containerId -> { };
    private final GameProfile localGameProfile;
    private final ServerData serverData;

    public ClientPacketListener(GameProfile localGameProfile, ServerData serverData) {
        this.localGameProfile = localGameProfile;
        this.serverData = serverData;
    }

    public GameProfile getLocalGameProfile() {
        return localGameProfile;
    }

    public ServerData getServerData() {
        return serverData;
    }
}
