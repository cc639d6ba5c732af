/*
 * Builds a one-time census baseline of mind-owned units when the server starts. It merges three
 * views: units already held in the census data, mobs loaded in memory, and entity chunks stored on
 * disk. Startup runs on the server thread and reaches each dimension's entity storage through
 * reflection. It then starts a background task that lists every stored entity chunk from the
 * region file headers. Each later tick takes one step: wait for that list, read one chunk, parse
 * its entity tree, repeat. Once the queue is empty, a second live scan runs and the baseline is
 * installed; any exception instead fails the run and invalidates census coverage.
 */
package com.sx.sporeaimod;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.stream.Stream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.storage.SimpleRegionStorage;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.entity.EntitySection;
import net.minecraft.world.level.entity.EntitySectionStorage;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "spore_ai")
public final class MindArmyBaselineRuntime {
    /**
     * Caps on indexed stored chunks, visited filesystem paths and counted entities; going past any
     * of them throws, and the run ends through fail.
     */
    private static final int MAX_CHUNKS = 8192, MAX_FILES = 50_000, MAX_ENTITIES = 65_536;
    /**
     * Server that the current run belongs to; handlers compare against it so events from another
     * server instance change nothing.
     */
    private static MinecraftServer owner;
    private static MindArmyBaseline baseline;
    /**
     * Folder is the absolute, normalized entities directory, kept in the same form as the region
     * file parents computed in enumerate so the map lookup matches.
     */
    private record Source(ServerLevel level, SimpleRegionStorage storage, Path folder) {}
    private record Read(Source source, ChunkPos pos) {}
    private static List<Source> sources = List.of();
    /**
     * The index is produced off-thread, and reads is built from it only after it completes;
     * pending holds the single chunk read in flight.
     */
    private static CompletableFuture<List<Read>> index;
    private static CompletableFuture<Optional<CompoundTag>> pending;
    private static ArrayDeque<Read> reads;
    /**
     * Counts entity tags parsed across all stored chunks, passengers included, against
     * MAX_ENTITIES.
     */
    private static int entities;
    /**
     * True once the baseline is installed, the run fails or the server stops; live and advance
     * then do nothing.
     */
    private static boolean done;

    private MindArmyBaselineRuntime() {
    }

    /**
     * Lowest priority, so this runs after handlers of higher priority for the same event.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void started(ServerStartedEvent e) {
        begin(e.getServer());
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent e) {
        // A stop from a server that does not own the run leaves the state untouched.
        if (owner != e.getServer()) {
            return;
        }
        owner = null;
        baseline = null;
        pending = null;
        index = null;
        reads = null;
        sources = List.of();
        done = true;
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post e) {
        advance(e.getServer());
    }

    /**
     * True only for the owning server, after the run has ended by success or by failure.
     */
    public static boolean finished(MinecraftServer server) {
        return owner == server && done;
    }

    static void live(UUID unit, UUID mind, UUID detachment) {
        // Live reports from outside are taken only while a run is active, and only on the owner's
        // thread.
        if (baseline != null && !done && owner != null && owner.isSameThread()) {
            baseline.live(unit, mind, detachment);
        }
    }

    /**
     * Looks only at fields declared directly on the runtime class, so an inherited field throws
     * NoSuchFieldException; the callers turn that into a failed run.
     */
    private static Object field(Object o, String name) throws ReflectiveOperationException {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /**
     * Resets every piece of run state; a null server or a call off the server thread is ignored.
     */
    public static void begin(MinecraftServer server) {
        if (server == null || !server.isSameThread()) {
            return;
        }
        owner = server;
        baseline = new MindArmyBaseline();
        done = false;
        pending = null;
        reads = null;
        index = null;
        entities = 0;
        MindArmyCensusData data = MindArmyCensusData.get(server.overworld());
        // Coverage is invalidated before the existing census units are seeded as on-disk entries.
        data.invalidateCoverage();
        for (MindArmyCensus.Unit unit : data.units()) {
            baseline.disk(unit.unitId(), unit.mindId(), unit.detachmentId());
        }
        try {
            Path root = server.getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize();
            ArrayList<Source> list = new ArrayList<>();
            for (ServerLevel level : server.getAllLevels()) {
                Object manager = field(level, "entityManager");
                SimpleRegionStorage storage = (SimpleRegionStorage) field(field(manager, "permanentStorage"), "simpleRegionStorage");
                list.add(new Source(level, storage, DimensionType.getStorageFolder(level.dimension(), root).resolve("entities").normalize()));
            }
            sources = List.copyOf(list);
            // The first live scan runs here on the server thread, before the disk index starts.
            refreshLive();
            List<Source> captured = sources;
            // The lambda gets the captured list rather than the static field, which stopped may
            // reset.
            index = CompletableFuture.supplyAsync(() -> enumerate(root, captured));
        } catch (Exception failure) {
            LogUtils.getLogger().warn("Army census baseline incomplete", failure);
            fail(server);
        }
    }

    /**
     * Runs on a background thread and walks up to 32 levels below the world root. Any .mca file
     * inside an entities folder must belong to a known dimension; otherwise the whole index fails.
     */
    private static List<Read> enumerate(Path root, List<Source> sources) {
        HashMap<Path, Source> byFolder = new HashMap<>();
        for (Source s : sources) {
            byFolder.put(s.folder(), s);
        }
        ArrayList<Read> result = new ArrayList<>();
        int files = 0;
        try (Stream<Path> paths = Files.walk(root, 32)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                // Every visited path counts toward the budget, directories included.
                if (++files > MAX_FILES) {
                    throw new IllegalStateException("world index budget");
                }
                if (!path.getFileName().toString().endsWith(".mca") || path.getParent() == null
                        || !path.getParent().getFileName().toString().equals("entities")) {
                    continue;
                }
                Source source = byFolder.get(path.getParent().toAbsolutePath().normalize());
                if (source == null) {
                    throw new IllegalStateException("unavailable dimension entity storage");
                }
                // For example, r.-1.2.mca splits into r, -1, 2 and mca, giving rx = -1 and rz = 2.
                // Other shapes throw, and non-numeric parts throw NumberFormatException.
                String[] parts = path.getFileName().toString().split("\\.");
                if (parts.length != 4 || !parts[0].equals("r")) {
                    throw new IllegalStateException("invalid region name");
                }
                int rx = Integer.parseInt(parts[1]);
                int rz = Integer.parseInt(parts[2]);
                // Region header: 1024 location entries, a non-zero entry marks a stored chunk
                ByteBuffer header = ByteBuffer.allocate(4096);
                try (FileChannel channel = FileChannel.open(path, StandardOpenOption.READ)) {
                    // An empty region file holds no chunks and is skipped; a file shorter than the
                    // 4096-byte header throws.
                    if (channel.size() == 0) {
                        continue;
                    }
                    while (header.hasRemaining()) {
                        if (channel.read(header) < 0) {
                            throw new IllegalStateException("truncated region");
                        }
                    }
                }
                header.flip();
                for (int i = 0; i < 1024; i++) {
                    if (header.getInt() != 0) {
                        if (result.size() >= MAX_CHUNKS) {
                            throw new IllegalStateException("entity chunk budget");
                        }
                        // Entry i maps to local x = i % 32 and z = i / 32. For example, region
                        // (-1, 2) with i = 33 gives chunk (-31, 65). The exact arithmetic throws
                        // on overflow instead of wrapping.
                        result.add(new Read(source, new ChunkPos(Math.addExact(Math.multiplyExact(rx, 32), i % 32), Math.addExact(Math.multiplyExact(rz, 32), i / 32))));
                    }
                }
            }
            return result;
        } catch (Exception failure) {
            // Wrapped so that join in advance rethrows it, which lands in advance's catch and
            // fails the run.
            throw new CompletionException(failure);
        }
    }

    @SuppressWarnings("unchecked")
    private static void refreshLive() throws ReflectiveOperationException {
        int count = 0;
        for (Source source : sources) {
            EntitySectionStorage<Entity> sections = (EntitySectionStorage<Entity>) field(field(source.level(), "entityManager"), "sectionStorage");
            var chunks = sections.getAllChunksWithExistingSections().iterator();
            while (chunks.hasNext()) {
                long chunk = chunks.next();
                // This local shadows the static entities counter.
                var entities = sections.getExistingSectionsInChunk(chunk).flatMap(EntitySection::getEntities).iterator();
                while (entities.hasNext()) {
                    Entity e = entities.next();
                    if (++count > MAX_ENTITIES) {
                        throw new IllegalStateException("live census budget");
                    }
                    if (e instanceof Mob && !MindIdentityManager.isMindEntity(e)) {
                        CompoundTag tag = e.getPersistentData();
                        boolean destroyed = e.getRemovalReason() != null && e.getRemovalReason().shouldDestroy();
                        baseline.live(e.getUUID(), destroyed ? null : MindAffiliationManager.getAffiliatedMindId(e), tag.hasUUID("spore_ai_war_detachment") ? tag.getUUID("spore_ai_war_detachment") : null);
                    }
                }
            }
        }
    }

    /**
     * Each call does at most one step and returns: build the queue, consume a finished read, or
     * start the next read. Because of this, reads never overlap.
     */
    public static void advance(MinecraftServer server) {
        if (owner != server || done || !server.isSameThread()) {
            return;
        }
        try {
            if (reads == null) {
                if (index == null || !index.isDone()) {
                    return;
                }
                // If enumerate failed, join throws CompletionException and the run fails.
                reads = new ArrayDeque<>(index.join());
            }
            if (pending != null) {
                if (!pending.isDone()) {
                    return;
                }
                Optional<CompoundTag> tag = pending.join();
                pending = null;
                // An empty result means the indexed chunk could not be read as expected, and it
                // ends the run.
                if (tag.isEmpty()) {
                    throw new IllegalStateException("indexed entity chunk unreadable or changed");
                }
                if (tag.isPresent()) {
                    CompoundTag root = tag.get();
                    if (!root.contains("Entities", Tag.TAG_LIST)) throw new IllegalStateException("missing entity list");
                    ListTag raw = (ListTag) root.get("Entities");
                    // Element type 10 is the NBT compound tag id; an empty list has no element
                    // type to check.
                    if (!(raw.isEmpty() || raw.getElementType() == 10)) throw new IllegalStateException("non-compound entity list");
                    ListTag list = root.getList("Entities", Tag.TAG_COMPOUND);
                    if (list.size() > 1024) throw new IllegalStateException("per-chunk entity budget");
                    for (int i = 0; i < list.size(); i++) readEntity(list.getCompound(i), 0);
                }
                return;
            }
            // One chunk read in flight at a time
            if (!reads.isEmpty()) {
                Read next = reads.removeFirst();
                pending = MindArmyStorageReader.read(next.source().storage(), next.pos());
                return;
            }
            // The second live scan records mobs that loaded while the stored chunks were being
            // read.
            refreshLive();
            MindArmyCensusData.get(server.overworld()).installBaseline(baseline.finish());
            done = true;
            // Clearing the baseline makes later live calls no-ops.
            baseline = null;
        } catch (Exception failure) {
            LogUtils.getLogger().warn("Army census baseline incomplete", failure);
            fail(server);
        }
    }

    /**
     * Recurses into Passengers, limited to 32 levels and sharing the entities counter across all
     * chunks.
     */
    private static void readEntity(CompoundTag entity, int depth) {
        if (depth > 32 || ++entities > MAX_ENTITIES) {
            throw new IllegalStateException("entity tree budget");
        }
        if (entity.contains("NeoForgeData") && !entity.contains("NeoForgeData", Tag.TAG_COMPOUND)) throw new IllegalStateException("invalid persistent data");
        // Passengers, when present, must be a list that is either empty or made of compound tags.
        if (entity.contains("Passengers") && (!entity.contains("Passengers", Tag.TAG_LIST) || !(((ListTag) entity.get("Passengers")).isEmpty() || ((ListTag) entity.get("Passengers")).getElementType() == 10))) throw new IllegalStateException("invalid passenger list");
        CompoundTag data = entity.getCompound("NeoForgeData");
        String id = entity.getString("id");
        // Core entities are never recorded as units; a hive tumor counts as core only when it
        // carries a non-blank mind id.
        boolean core = id.equals("spore:proto") || id.equals("spore_ai:mind_girl")
                || (id.equals("spore:hivetumor") && !data.getString("spore_ai_mind_id").isBlank());
        for (String key : List.of("spore_ai_affiliated_mind_id", "spore_ai_helper_mind_id")) {
            if (data.contains(key) && !data.contains(key, Tag.TAG_STRING)) throw new IllegalStateException("invalid ownership type");
            // Non-blank ownership ids must parse, and UUID.fromString throws
            // IllegalArgumentException otherwise.
            if (!data.getString(key).isBlank()) UUID.fromString(data.getString(key));
        }
        UUID mind = MindAffiliationState.owner(data);
        // An owned entity that is not core is recorded as a disk unit and must carry its own UUID.
        if (mind != null && !core) {
            if (!entity.hasUUID("UUID")) throw new IllegalStateException("owned entity missing UUID");
            baseline.disk(entity.getUUID("UUID"), mind, data.hasUUID("spore_ai_war_detachment") ? data.getUUID("spore_ai_war_detachment") : null);
        }
        // A missing Passengers tag yields an empty list, which ends the recursion.
        ListTag passengers = entity.getList("Passengers", Tag.TAG_COMPOUND);
        if (passengers.size() > 1024) throw new IllegalStateException("passenger budget");
        for (int i = 0; i < passengers.size(); i++) readEntity(passengers.getCompound(i), depth + 1);
    }

    /**
     * Marks the baseline failed and sets done so ticks stop; the completed index is no longer read
     * afterwards.
     */
    private static void fail(MinecraftServer server) {
        if (baseline != null) {
            baseline.fail();
        }
        MindArmyCensusData.get(server.overworld()).invalidateCoverage();
        done = true;
        baseline = null;
        pending = null;
        reads = null;
    }
}
