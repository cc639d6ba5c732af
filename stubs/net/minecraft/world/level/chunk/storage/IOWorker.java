// Stand-in for Minecraft 1.21.1: net.minecraft.world.level.chunk.storage.IOWorker, the region file reader/writer with its queue of pending chunk writes.
package net.minecraft.world.level.chunk.storage;

import com.mojang.datafixers.util.Either;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;

/** Nothing is queued or written here: the host keeps entities in world/entities.dat, not in region files. */
public class IOWorker {
    private final Map<ChunkPos, PendingStore> pendingWrites = new LinkedHashMap<>();
    private final RegionFileStorage storage = new RegionFileStorage();

    /** Runs the task at once on the caller's thread (the game runs it on the worker's thread). */
    private <T> CompletableFuture<T> submitTask(Supplier<Either<T, Exception>> task) {
        Either<T, Exception> result = task.get();
        return result.right().isPresent() ? CompletableFuture.failedFuture(result.right().get())
                : CompletableFuture.completedFuture(result.left().orElse(null));
    }

    static class PendingStore {
        CompoundTag data;
    }
}
