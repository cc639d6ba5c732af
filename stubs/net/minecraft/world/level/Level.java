// Stand-in for Minecraft 1.21.1: net.minecraft.world.level.Level, a world holding blocks (map keyed by position, air by default), block entities, entities, game and day time.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;

public abstract class Level implements LevelReader {
    public final boolean isClientSide;
    private final ResourceKey<Level> dimension;
    private final Map<Long, BlockState> blocks = new HashMap<>();
    private final Map<Long, BlockEntity> blockEntities = new HashMap<>();
    private final Map<Integer, Entity> entities = new LinkedHashMap<>();
    private final GameRules gameRules = new GameRules();
    private final WorldBorder worldBorder = new WorldBorder();
    protected long gameTime;
    protected long dayTime;

    protected Level(ResourceKey<Level> dimension, boolean isClientSide) {
        this.dimension = dimension;
        this.isClientSide = isClientSide;
    }

    public boolean isClientSide() {
        return isClientSide;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public MinecraftServer getServer() {
        return null;
    }

    public net.minecraft.core.RegistryAccess registryAccess() {
        // A new anonymous RegistryAccess on each call, not the world's registries as in vanilla.
        return new net.minecraft.core.RegistryAccess() {};
    }

    public long getGameTime() {
        return gameTime;
    }

    public long getDayTime() {
        return dayTime;
    }

    /** Clear-weather daylight: players cannot sleep from dawn (tick 23460 of the day) until dusk (tick 12542). */
    public boolean isDay() {
        // Only the time of day counts; vanilla tests how dark the sky is, so rain and fixed-time
        // dimensions differ.
        long time = dayTime % 24000L;
        return time < 12542L || time >= 23460L;
    }

    public GameRules getGameRules() {
        return gameRules;
    }

    public WorldBorder getWorldBorder() {
        return worldBorder;
    }

    public int getMinBuildHeight() {
        // Fixed for every dimension; vanilla reads the dimension type.
        return -64;
    }

    public int getMaxBuildHeight() {
        return 320;
    }

    public boolean isOutsideBuildHeight(BlockPos pos) {
        return pos.getY() < getMinBuildHeight() || pos.getY() >= getMaxBuildHeight();
    }

    public boolean hasChunkAt(BlockPos pos) {
        // Always true; vanilla checks that the chunk is loaded.
        return true;
    }

    public boolean hasChunk(int chunkX, int chunkZ) {
        return true;
    }

    // --- blocks ---

    @Override
    public BlockState getBlockState(BlockPos pos) {
        BlockState state = blocks.get(pos.asLong());
        // Outside the build height this still gives plain air; vanilla gives void air there.
        return state == null ? Blocks.AIR.defaultBlockState() : state;
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos.asLong());
    }

    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        // Flags are ignored: no neighbour updates or onRemove/onPlace hooks, and an unchanged
        // state still returns true, where vanilla returns false.
        if (isOutsideBuildHeight(pos)) return false;
        long key = pos.asLong();
        BlockState old = getBlockState(pos);
        if (state.isAir()) blocks.remove(key);
        else blocks.put(key, state);
        if (old.getBlock() != state.getBlock()) {
            blockEntities.remove(key);
            if (state.getBlock() instanceof EntityBlock entityBlock) {
                BlockEntity blockEntity = entityBlock.newBlockEntity(pos.immutable(), state);
                if (blockEntity != null) {
                    blockEntity.setLevel(this);
                    blockEntities.put(key, blockEntity);
                }
            }
        } else if (blockEntities.get(key) != null) {
            blockEntities.get(key).setBlockState(state);
        }
        return true;
    }

    public boolean removeBlock(BlockPos pos, boolean isMoving) {
        // Always air, ignoring isMoving; vanilla leaves the block's fluid and adds isMoving as a
        // flag.
        return setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
    }

    public boolean isEmptyBlock(BlockPos pos) {
        return getBlockState(pos).isAir();
    }

    public int getHeight(Heightmap.Types type, int x, int z) {
        for (int y = getMaxBuildHeight() - 1; y >= getMinBuildHeight(); y--) {
            if (type.isOpaque().test(getBlockState(new BlockPos(x, y, z)))) return y + 1;
        }
        return getMinBuildHeight();
    }

    public Stream<BlockState> getBlockStates(AABB box) {
        List<BlockState> states = new ArrayList<>();
        forEachPos(box, pos -> states.add(getBlockState(pos)));
        return states.stream();
    }

    public boolean containsAnyLiquid(AABB box) {
        return getBlockStates(box).anyMatch(state -> !state.getFluidState().isEmpty());
    }

    public Iterable<VoxelShape> getBlockCollisions(Entity entity, AABB box) {
        List<VoxelShape> shapes = new ArrayList<>();
        forEachPos(box, pos -> {
            // Each motion-blocking block counts as a full cube, whatever its shape; vanilla uses
            // the block's collision shape.
            if (getBlockState(pos).blocksMotion()) shapes.add(Shapes.block());
        });
        return shapes;
    }

    public boolean noCollision(Entity entity) {
        return noCollision(entity, entity.getBoundingBox());
    }

    public boolean noCollision(Entity entity, AABB box) {
        // Only blocks count; vanilla also checks entity collisions and the world border.
        return !getBlockCollisions(entity, box).iterator().hasNext();
    }

    private void forEachPos(AABB box, java.util.function.Consumer<BlockPos> action) {
        int x0 = (int) Math.floor(box.minX), y0 = (int) Math.floor(box.minY), z0 = (int) Math.floor(box.minZ);
        int x1 = (int) Math.ceil(box.maxX) - 1, y1 = (int) Math.ceil(box.maxY) - 1, z1 = (int) Math.ceil(box.maxZ) - 1;
        for (int x = x0; x <= Math.max(x0, x1); x++)
            for (int y = y0; y <= Math.max(y0, y1); y++)
                for (int z = z0; z <= Math.max(z0, z1); z++)
                    action.accept(new BlockPos(x, y, z));
    }

    // --- entities ---

    /** Adds the entity unless an EntityJoinLevelEvent listener cancels it. */
    public boolean addFreshEntity(Entity entity) {
        return addEntity(entity, false);
    }

    protected boolean addEntity(Entity entity, boolean loadedFromDisk) {
        if (entity == null || entity.isRemoved() || entities.get(entity.getId()) == entity) return false;
        if (NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this, loadedFromDisk)).isCanceled()) return false;
        entities.put(entity.getId(), entity);
        return true;
    }

    /** The live entities; removed ones are dropped first, each with an EntityLeaveLevelEvent. */
    protected Iterable<Entity> entityList() {
        List<Entity> gone = new ArrayList<>();
        for (Entity entity : entities.values()) {
            if (entity.isRemoved()) gone.add(entity);
        }
        for (Entity entity : gone) entities.remove(entity.getId());
        for (Entity entity : gone) NeoForge.EVENT_BUS.post(new EntityLeaveLevelEvent(entity, this));
        return new ArrayList<>(entities.values());
    }

    public Entity getEntity(int id) {
        Entity entity = entities.get(id);
        return entity == null || entity.isRemoved() ? null : entity;
    }

    public List<? extends Player> players() {
        List<Player> players = new ArrayList<>();
        for (Entity entity : entityList()) {
            if (entity instanceof Player player) players.add(player);
        }
        return players;
    }

    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> found = new ArrayList<>();
        for (Entity entity : entityList()) {
            if (entity != except && intersects(entity.getBoundingBox(), box) && filter.test(entity)) found.add(entity);
        }
        return found;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> found = new ArrayList<>();
        for (Entity entity : entityList()) {
            if (type.isInstance(entity) && intersects(entity.getBoundingBox(), box)) {
                T typed = type.cast(entity);
                if (filter.test(typed)) found.add(typed);
            }
        }
        return found;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
        return getEntitiesOfClass(type, box, entity -> true);
    }

    private static boolean intersects(AABB a, AABB b) {
        return a.minX < b.maxX && a.maxX > b.minX && a.minY < b.maxY && a.maxY > b.minY && a.minZ < b.maxZ && a.maxZ > b.minZ;
    }

    // --- effects (no sound in the stand-in) ---

    public void playSound(Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }
}
