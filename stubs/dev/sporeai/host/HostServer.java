// Stand-in for Minecraft 1.21.1's integrated (single-player) server and its client: a flat overworld, logins, chat, ticks, respawns and the stop.
package dev.sporeai.host;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.fml.config.ConfigTracker;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.payload.AdvancedOpenScreenPayload;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public class HostServer extends MinecraftServer {
    /** The flat ground: bedrock at the build floor, dirt, then grass up to this height (the surface is one above). */
    public static final int GROUND_TOP = -61;
    /** The ground covers x and z in [-GROUND_RADIUS, GROUND_RADIUS). */
    public static final int GROUND_RADIUS = 64;
    private final Path worldPath;
    private GameProfile hostProfile;
    private ServerPlayer hostPlayer;

    public HostServer(Path worldPath) {
        super(worldPath);
        this.worldPath = worldPath;
        ServerLevel overworld = overworld();
        for (int x = -GROUND_RADIUS; x < GROUND_RADIUS; x++) {
            for (int z = -GROUND_RADIUS; z < GROUND_RADIUS; z++) {
                for (int y = overworld.getMinBuildHeight(); y <= GROUND_TOP; y++) {
                    BlockState state = (y == overworld.getMinBuildHeight() ? Blocks.BEDROCK
                            : y == GROUND_TOP ? Blocks.GRASS_BLOCK : Blocks.DIRT).defaultBlockState();
                    overworld.setBlock(new BlockPos(x, y, z), state, 2);
                }
            }
        }
    }

    /** Loads the world's server configs, wires the in-process payload delivery and posts ServerStartedEvent. */
    public void start() {
        try {
            Files.createDirectories(worldPath); // the game opens (creates) the world folder before the server starts
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        ConfigTracker.INSTANCE.loadConfigs(ModConfig.Type.SERVER, worldPath.resolve("serverconfig"));
        PacketDistributor.serverSender = () -> hostPlayer;
        PacketDistributor.clientReceiver = player -> player == hostPlayer ? Minecraft.getInstance().player : null;
        PacketDistributor.allPlayers = () -> getPlayerList().getPlayers();
        ClientPacketListener.containerClosed = id -> {
            if (hostPlayer != null && hostPlayer.containerMenu != hostPlayer.inventoryMenu && hostPlayer.containerMenu.containerId == id) hostPlayer.doCloseContainer();
        };
        loadWorld();
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(this));
    }

    /** The single-player owner: an operator, as on an integrated server. */
    @Override
    public GameProfile getSingleplayerProfile() {
        return hostProfile;
    }

    public ServerPlayer hostPlayer() {
        return hostPlayer;
    }

    /** Logs the host player in (the operator, with the client's own LocalPlayer and ClientLevel). */
    public ServerPlayer loginHost(String name) {
        hostProfile = profile(name);
        Minecraft client = Minecraft.getInstance();
        client.level = new ClientLevel(overworld().dimension());
        client.level.tracked = () -> hostPlayer == null ? List.of() : hostPlayer.serverLevel().getAllEntities();
        client.player = new LocalPlayer(client, client.level, new ClientPacketListener(hostProfile, null));
        client.player.shownVehicle = () -> hostPlayer == null ? null : hostPlayer.getVehicle();
        hostPlayer = login(hostProfile);
        return hostPlayer;
    }

    /** The client's LocalPlayer as the server shows it: at the host player's place, looking where it looks. */
    void syncClientPlayer() {
        LocalPlayer local = Minecraft.getInstance().player;
        if (local == null || hostPlayer == null) return;
        local.moveTo(hostPlayer.getX(), hostPlayer.getY(), hostPlayer.getZ(), hostPlayer.getYRot(), hostPlayer.getXRot());
        local.setYHeadRot(hostPlayer.yHeadRot);
    }

    /** The online player of that name, or that player logged in now (not an operator). */
    public ServerPlayer player(String name) {
        ServerPlayer player = getPlayerList().getPlayerByName(name);
        return player != null ? player : login(profile(name));
    }

    private ServerPlayer login(GameProfile profile) {
        ServerPlayer player = new ServerPlayer(this, overworld(), profile, ClientInformation.createDefault());
        player.connection = new HostConnection(this, player);
        overworld().addFreshEntity(player);
        getPlayerList().broadcastSystemMessage(Component.literal(profile.getName() + " joined the game"), false);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        return player;
    }

    /** PlayerList.respawn (the death screen's respawn, pressed at once): a new player at the world spawn, PlayerEvent.Clone; keepInventory keeps the inventory. */
    private void respawn(ServerPlayer dead) {
        ServerPlayer player = new ServerPlayer(this, overworld(), dead.getGameProfile(), ClientInformation.createDefault());
        player.connection = new HostConnection(this, player);
        if (overworld().getGameRules().getBoolean(GameRules.RULE_KEEPINVENTORY)) {
            for (int i = 0; i < dead.getInventory().getContainerSize(); i++) player.getInventory().setItem(i, dead.getInventory().getItem(i));
        }
        dead.remove(Entity.RemovalReason.DISCARDED);
        if (dead == hostPlayer) hostPlayer = player;
        overworld().addFreshEntity(player);
        NeoForge.EVENT_BUS.post(new PlayerEvent.Clone(player, dead, true));
    }

    /** Offline-mode identity: the same name always gets the same UUID. */
    private static GameProfile profile(String name) {
        return new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
    }

    /** A line the player runs: a /command, or chat (ServerChatEvent; shown to all unless canceled). */
    public void act(ServerPlayer player, String line) {
        String name = player.getGameProfile().getName();
        if (line.startsWith("/")) {
            System.out.println(name + " issued server command: " + line);
            getCommands().performPrefixedCommand(player.createCommandSourceStack(), line);
        } else if (!NeoForge.EVENT_BUS.post(new ServerChatEvent(player, Component.literal(line))).isCanceled()) {
            getPlayerList().broadcastSystemMessage(Component.literal("<" + name + "> " + line), false);
        }
    }

    /** One game tick: the server (tasks, levels, entities, ServerTickEvent), each player's tick event, the client's tick. */
    public void tick() {
        tickServer(() -> true);
        for (ServerPlayer player : getPlayerList().getPlayers()) {
            if (player.isDeadOrDying()) respawn(player);
            else NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(player));
        }
        syncClientPlayer();
        if (Minecraft.getInstance().screen != null) Minecraft.getInstance().screen.tick();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    /** Logs everyone out, saves the saved data, posts ServerStoppedEvent and unloads the server configs. */
    public void stop() {
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        Minecraft.getInstance().setScreen(null);
        for (ServerPlayer player : getPlayerList().getPlayers()) NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        saveWorld();
        saveEverything(false, true, true);
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(this));
        ConfigTracker.INSTANCE.unloadConfigs(ModConfig.Type.SERVER);
        Minecraft.getInstance().player = null;
        Minecraft.getInstance().level = null;
    }

    /** The overworld's game time (level.dat) and its entities other than players, kept in the world folder as the game keeps them in its chunks. */
    private void saveWorld() {
        ListTag list = new ListTag();
        for (Entity entity : overworld().getAllEntities()) {
            if (entity instanceof Player || !entity.isAlive()) continue;
            CompoundTag tag = entity.saveWithoutId(new CompoundTag());
            tag.putString("id", BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).toString());
            list.add(tag);
        }
        CompoundTag root = new CompoundTag();
        root.put("Entities", list);
        CompoundTag levelData = new CompoundTag();
        levelData.putLong("Time", overworld().getGameTime());
        levelData.putLong("DayTime", overworld().getDayTime());
        try {
            Files.createDirectories(worldPath);
            NbtIo.writeCompressed(levelData, worldPath.resolve("level.dat"));
            NbtIo.writeCompressed(root, worldPath.resolve("entities.dat"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void loadWorld() {
        Path file = worldPath.resolve("entities.dat");
        if (!Files.exists(file)) return;
        List<Entity> loaded = new ArrayList<>();
        try {
            CompoundTag levelData = NbtIo.readCompressed(worldPath.resolve("level.dat"), NbtAccounter.unlimitedHeap());
            overworld().setGameTime(levelData.getLong("Time"));
            overworld().setDayTime(levelData.getLong("DayTime"));
            ListTag list = NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap()).getList("Entities", Tag.TAG_COMPOUND);
            for (int i = 0; i < list.size(); i++) {
                CompoundTag tag = list.getCompound(i);
                EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.parse(tag.getString("id")));
                Entity entity = type == null ? null : type.create(overworld());
                if (entity == null) continue;
                entity.load(tag);
                loaded.add(entity);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        overworld().addLegacyChunkEntities(loaded.stream());
    }

    /** A player's connection: titles are printed like the player's messages; every registered payload channel is open. */
    static final class HostConnection extends ServerGamePacketListenerImpl {
        HostConnection(MinecraftServer server, ServerPlayer player) {
            super(server, player);
        }

        @Override
        public void send(Packet<?> packet) {
            if (packet instanceof ClientboundSetTitleTextPacket title) player.sendSystemMessage(title.text());
            else if (packet instanceof ClientboundSetSubtitleTextPacket subtitle) player.sendSystemMessage(subtitle.text());
        }

        /** The host's own client opens the menu screens the server orders. */
        @Override
        public void send(CustomPacketPayload payload) {
            if (payload instanceof AdvancedOpenScreenPayload open && player == ((HostServer) server).hostPlayer()) HostClient.openScreen(open);
        }

        @Override
        public boolean hasChannel(CustomPacketPayload.Type<?> type) {
            return PayloadRegistrar.registration(type.id()) != null;
        }
    }
}
