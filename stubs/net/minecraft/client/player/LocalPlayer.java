// Stand-in for Minecraft 1.21.1: net.minecraft.client.player.LocalPlayer, the client's own player.
package net.minecraft.client.player;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;

public class LocalPlayer extends AbstractClientPlayer {
    public final ClientPacketListener connection;
    protected final Minecraft minecraft;

    public LocalPlayer(Minecraft minecraft, ClientLevel level, ClientPacketListener connection) {
        super(level, connection.getLocalGameProfile());
        this.minecraft = minecraft;
        this.connection = connection;
    }

    /** Host hook: what the server shows this player riding (client and server share the process, so it is no passenger of its own). */
    public java.util.function.Supplier<net.minecraft.world.entity.Entity> shownVehicle = () -> null;

    @Override
    public net.minecraft.world.entity.Entity getVehicle() {
        net.minecraft.world.entity.Entity shown = shownVehicle.get();
        return shown != null ? shown : super.getVehicle();
    }

    @Override
    public void closeContainer() {
        ClientPacketListener.containerClosed.accept(containerMenu.containerId);
        containerMenu = inventoryMenu;
        minecraft.setScreen(null);
    }
}
