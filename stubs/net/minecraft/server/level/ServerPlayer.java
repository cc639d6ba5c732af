// Stand-in for Minecraft 1.21.1: net.minecraft.server.level.ServerPlayer, the server-side player; chat messages to it are printed to System.out.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

public class ServerPlayer extends net.minecraft.world.entity.player.Player {
    public final MinecraftServer server;
    public ServerGamePacketListenerImpl connection;
    private final net.minecraft.server.PlayerAdvancements advancements = new net.minecraft.server.PlayerAdvancements();

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile, ClientInformation clientInformation) {
        super(level, level.getSharedSpawnPos(), 0.0F, profile);
        this.server = server;
        this.connection = new ServerGamePacketListenerImpl(server, this);
    }

    public ServerLevel serverLevel() {
        return (ServerLevel) level();
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    public net.minecraft.server.PlayerAdvancements getAdvancements() {
        return advancements;
    }

    @Override
    protected int getPermissionLevel() {
        GameProfile owner = server == null ? null : server.getSingleplayerProfile();
        return owner != null && owner.getId() != null && owner.getId().equals(getUUID()) ? 4 : 0;
    }

    @Override
    public void sendSystemMessage(Component message) {
        System.out.println("[" + getGameProfile().getName() + "] " + message.getString());
    }

    public void sendSystemMessage(Component message, boolean overlay) {
        sendSystemMessage(message);
    }

    @Override
    public void displayClientMessage(Component message, boolean actionBar) {
        sendSystemMessage(message);
    }
}
