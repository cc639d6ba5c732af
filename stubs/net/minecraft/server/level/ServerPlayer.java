// Stand-in for Minecraft 1.21.1: net.minecraft.server.level.ServerPlayer, the server-side player; chat messages to it are printed to System.out.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

public class ServerPlayer extends net.minecraft.world.entity.player.Player {
    public final MinecraftServer server;
    public ServerGamePacketListenerImpl connection;
    private final net.minecraft.server.PlayerAdvancements advancements = new net.minecraft.server.PlayerAdvancements(this);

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

    /** The player input packet's values: a rider's movement keys, jump and sneak. */
    public void setPlayerInput(float strafe, float forward, boolean jumping, boolean sneaking) {
        if (!isPassenger()) return;
        if (strafe >= -1.0F && strafe <= 1.0F) xxa = strafe;
        if (forward >= -1.0F && forward <= 1.0F) zza = forward;
        this.jumping = jumping;
        setShiftKeyDown(sneaking);
    }

    /** As vanilla's: a teleported player first gets off what it rides and out of its bed. */
    @Override
    public boolean teleportTo(ServerLevel level, double x, double y, double z,
            java.util.Set<net.minecraft.world.entity.RelativeMovement> relative, float yRot, float xRot) {
        stopRiding();
        if (isSleeping()) stopSleepInBed(true, true);
        return super.teleportTo(level, x, y, z, relative, yRot, xRot);
    }

    public net.minecraft.server.PlayerAdvancements getAdvancements() {
        return advancements;
    }

    @Override
    protected int getPermissionLevel() {
        // Only the singleplayer owner gets level 4 and everyone else gets 0. Minecraft also gives
        // operators their level from the ops list.
        GameProfile owner = server == null ? null : server.getSingleplayerProfile();
        return owner != null && owner.getId() != null && owner.getId().equals(getUUID()) ? 4 : 0;
    }

    @Override
    public void sendSystemMessage(Component message) {
        System.out.println("[" + getGameProfile().getName() + "] " + message.getString());
    }

    /** Opens the menu here and tells the player's client to open its screen, with the extra open data. */
    @Override
    public java.util.OptionalInt openMenu(net.minecraft.world.MenuProvider menuProvider,
                                         java.util.function.Consumer<net.minecraft.network.RegistryFriendlyByteBuf> extraDataWriter) {
        if (containerMenu != inventoryMenu) doCloseContainer();
        net.minecraft.network.RegistryFriendlyByteBuf[] data = new net.minecraft.network.RegistryFriendlyByteBuf[1];
        java.util.OptionalInt id = super.openMenu(menuProvider, buf -> {
            if (extraDataWriter != null) extraDataWriter.accept(buf);
            data[0] = buf;
        });
        if (id.isPresent() && connection != null) {
            byte[] bytes = new byte[data[0].readableBytes()];
            data[0].readBytes(bytes, 0, bytes.length);
            connection.send(new net.neoforged.neoforge.network.payload.AdvancedOpenScreenPayload(
                    id.getAsInt(), containerMenu.getType(), menuProvider.getDisplayName(), bytes));
        }
        return id;
    }

    public void doCloseContainer() {
        containerMenu.removed(this);
        containerMenu = inventoryMenu;
    }

    /**
     * overlay is ignored, so the message is printed like any other. Minecraft shows an overlay
     * message in the action bar.
     */
    public void sendSystemMessage(Component message, boolean overlay) {
        sendSystemMessage(message);
    }

    /**
     * actionBar is ignored in the same way.
     */
    @Override
    public void displayClientMessage(Component message, boolean actionBar) {
        sendSystemMessage(message);
    }
}
