// Stand-in for Minecraft 1.21.1: net.minecraft.server.MinecraftServer, the server with its levels, players, commands, task queue and tick counter.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BooleanSupplier;

import com.mojang.authlib.GameProfile;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public class MinecraftServer {
    private final Path worldPath;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final Commands commands = new Commands();
    private final ServerAdvancementManager advancements = new ServerAdvancementManager();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final Thread serverThread = Thread.currentThread();
    private int tickCount;

    public MinecraftServer() {
        this(Path.of("world"));
    }

    public MinecraftServer(Path worldPath) {
        this.worldPath = worldPath;
        for (String id : new String[]{"overworld", "the_nether", "the_end"}) {
            ResourceKey<Level> key = ResourceKey.create(Registries.DIMENSION, ResourceLocation.fromNamespaceAndPath("minecraft", id));
            levels.put(key, new ServerLevel(this, key));
        }
    }

    public ServerLevel overworld() {
        return levels.values().iterator().next();
    }

    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public Iterable<ServerLevel> getAllLevels() {
        return levels.values();
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public Commands getCommands() {
        return commands;
    }

    public ServerAdvancementManager getAdvancements() {
        return advancements;
    }

    /**
     * Always null here, as on a dedicated server; in single player the game returns the host's
     * profile.
     */
    public GameProfile getSingleplayerProfile() {
        return null;
    }

    public Path getWorldPath(LevelResource resource) {
        return worldPath.resolve(resource.getId()).normalize();
    }

    public int getTickCount() {
        return tickCount;
    }

    public boolean isSameThread() {
        return Thread.currentThread() == serverThread;
    }

    /** On the server thread the task runs at once; from other threads it waits for the next tick. */
    public void execute(Runnable task) {
        if (isSameThread()) task.run();
        else tasks.add(task);
    }

    /** The console source: permission level 4, at the overworld's origin. */
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(Vec3.ZERO, overworld(), 4, "Server",
                Component.literal("Server"), this, null);
    }

    /** Runs the queued tasks, advances the tick counter, ticks every level, then posts ServerTickEvent.Post. */
    public void tickServer(BooleanSupplier hasTimeLeft) {
        Runnable task;
        while ((task = tasks.poll()) != null) task.run();
        tickCount++;
        for (ServerLevel level : levels.values()) level.tick(hasTimeLeft);
        // Only the Post event is posted; NeoForge also posts ServerTickEvent.Pre before the
        // server's tick work.
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
    }

    /** Writes every dirty SavedData of every level. */
    public boolean saveEverything(boolean suppressLogs, boolean flush, boolean force) {
        // Only each level's data storage is written and all three flags are ignored; the game's
        // saveEverything also saves players, chunks and level data.
        for (ServerLevel level : levels.values()) level.getDataStorage().save();
        return true;
    }
}
