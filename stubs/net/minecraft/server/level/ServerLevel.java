// Stand-in for Minecraft 1.21.1: net.minecraft.server.level.ServerLevel, a server-side world with UUID lookup, saved data and entity ticking.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.storage.EntityStorage;
import net.minecraft.world.level.chunk.storage.SimpleRegionStorage;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.entity.PersistentEntitySectionManager;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);
    private final DimensionDataStorage dataStorage;
    /** Its sections are the live entities by chunk section; its region storage holds nothing (entities are in world/entities.dat). */
    private final PersistentEntitySectionManager<Entity> entityManager =
            new PersistentEntitySectionManager<>(this::getAllEntities, new EntityStorage(new SimpleRegionStorage()));

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
        this.dataStorage = new DimensionDataStorage(
                DimensionType.getStorageFolder(dimension, server.getWorldPath(LevelResource.ROOT)).resolve("data"), null);
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    public BlockPos getSharedSpawnPos() {
        return new BlockPos(0, getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, 0, 0), 0);
    }

    public Entity getEntity(UUID uuid) {
        for (Entity entity : entityList()) {
            if (entity.getUUID().equals(uuid)) return entity;
        }
        return null;
    }

    public Iterable<Entity> getAllEntities() {
        return entityList();
    }

    @Override
    public List<ServerPlayer> players() {
        List<ServerPlayer> players = new ArrayList<>();
        for (Entity entity : entityList()) {
            if (entity instanceof ServerPlayer player) players.add(player);
        }
        return players;
    }

    public void setWeatherParameters(int clearTime, int weatherTime, boolean raining, boolean thundering) {
    }

    public <T extends ParticleOptions> int sendParticles(T type, double x, double y, double z, int count,
            double xDist, double yDist, double zDist, double speed) {
        return 0;
    }

    public <T extends ParticleOptions> boolean sendParticles(ServerPlayer player, T type, boolean longDistance,
            double x, double y, double z, int count, double xDist, double yDist, double zDist, double speed) {
        return false;
    }

    /** Once every player has slept long enough, the night passes (the next morning) and they wake; then game and day time advance, then every live entity ticks (each followed by an EntityTickEvent.Post); a passenger rides after its vehicle. */
    public void tick(BooleanSupplier hasTimeLeft) {
        List<ServerPlayer> players = players();
        if (!players.isEmpty() && players.stream().allMatch(net.minecraft.world.entity.player.Player::isSleepingLongEnough)) {
            setDayTime(dayTime + 24000L - (dayTime + 24000L) % 24000L);
            players.forEach(player -> player.stopSleepInBed(false, true));
        }
        gameTime++;
        dayTime++;
        for (Entity entity : entityList()) {
            if (!entity.isRemoved() && !entity.isPassenger()) tickEntity(entity, false);
        }
    }

    private void tickEntity(Entity entity, boolean passenger) {
        if (passenger) entity.rideTick();
        else entity.tick();
        NeoForge.EVENT_BUS.post(new EntityTickEvent.Post(entity));
        for (Entity rider : entity.getPassengers()) {
            if (!rider.isRemoved() && rider.getVehicle() == entity) tickEntity(rider, true);
        }
    }

    /** Entities read back from the world's save: they join the level as loaded from disk. */
    public void addLegacyChunkEntities(java.util.stream.Stream<Entity> loaded) {
        loaded.forEach(entity -> addEntity(entity, true));
    }

    public void setDayTime(long dayTime) {
        this.dayTime = dayTime;
    }

    /** The level data's game time, as the host reads it back from level.dat. */
    public void setGameTime(long gameTime) {
        this.gameTime = gameTime;
    }
}
