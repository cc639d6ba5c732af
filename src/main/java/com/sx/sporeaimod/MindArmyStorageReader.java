/*
 * Reads one chunk's NBT through a SimpleRegionStorage's private worker, reached by reflection, and
 * runs the lookup as a task submitted to that worker. If the worker's pending-write map holds an
 * entry for the position, that entry answers instead of the region file. Its tag is checked
 * against node and depth budgets, written into a byte-capped buffer and parsed back, so the caller
 * gets a newly parsed tag under the same limits as a disk read. Otherwise the chunk stream comes
 * from the region file and is parsed under an NbtAccounter. Exceptions inside the task come back
 * as the Either's right side.
 */
package com.sx.sporeaimod;

import com.mojang.datafixers.util.Either;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.storage.RegionFile;
import net.minecraft.world.level.chunk.storage.RegionFileStorage;
import net.minecraft.world.level.chunk.storage.SimpleRegionStorage;

public final class MindArmyStorageReader {
    /**
     * Byte budget of 8 MiB, used by the NbtAccounter on both read paths and as the serialization
     * cap in LimitedBytes.
     */
    private static final int BYTES = 8 * 1024 * 1024;
    /**
     * Nesting limit shared by the NbtAccounter and validateTree; validateTree rejects only depth
     * above this, so depth 64 still passes.
     */
    private static final int DEPTH = 64;
    /**
     * Cap of 65536 tags visited by validateTree, with the root counted as the first.
     */
    private static final int NODES = 1 << 16;

    private MindArmyStorageReader() {}

    /**
     * getDeclaredField looks only at the runtime class itself, so a field inherited from a
     * superclass throws NoSuchFieldException.
     */
    private static Object field(Object o, String name) throws ReflectiveOperationException {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /**
     * Submits the whole lookup through the worker's submitTask instead of running it on the
     * caller's thread; the unchecked cast takes submitTask's return value as the future for the
     * chunk.
     */
    @SuppressWarnings("unchecked")
    public static CompletableFuture<Optional<CompoundTag>> read(SimpleRegionStorage storage, ChunkPos pos) {
        try {
            Object worker = field(storage, "worker");
            Method submit = worker.getClass().getDeclaredMethod("submitTask", Supplier.class);
            submit.setAccessible(true);
            Supplier<Either<Optional<CompoundTag>, Exception>> task = () -> {
                try {
                    Map<ChunkPos, ?> pending = (Map<ChunkPos, ?>) field(worker, "pendingWrites");
                    if (pending.containsKey(pos)) {
                        CompoundTag data = (CompoundTag) field(pending.get(pos), "data");
                        // A pending entry whose data is null yields an empty result without
                        // touching the region file.
                        if (data == null) return Either.left(Optional.empty());
                        // Walking the tree first makes an oversized or too-deep tag fail here with
                        // IllegalArgumentException, which the catch below returns as a task
                        // failure.
                        validateTree(data, 0, new int[]{0});
                        LimitedBytes bytes = new LimitedBytes();
                        NbtIo.write(data, new DataOutputStream(bytes));
                        // The byte round trip hands back a newly parsed tag under the same budgets
                        // as the disk path, rather than the object still held in the pending map.
                        return Either.left(Optional.of(NbtIo.read(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), new NbtAccounter(BYTES, DEPTH))));
                    }
                    RegionFileStorage regions = (RegionFileStorage) field(worker, "storage");
                    Method getRegion = RegionFileStorage.class.getDeclaredMethod("getRegionFile", ChunkPos.class);
                    getRegion.setAccessible(true);
                    RegionFile region = (RegionFile) getRegion.invoke(regions, pos);
                    try (DataInputStream input = region.getChunkDataInputStream(pos)) {
                        // A null stream means no stored data for this position and is reported as
                        // an empty Optional.
                        if (input == null) return Either.left(Optional.empty());
                        return Either.left(Optional.of(NbtIo.read(input, new NbtAccounter(BYTES, DEPTH))));
                    }
                } catch (Exception taskFailure) {
                    // Every exception, including the budget IllegalArgumentExceptions, is returned
                    // as the right side rather than thrown.
                    return Either.right(taskFailure);
                }
            };
            return (CompletableFuture<Optional<CompoundTag>>) submit.invoke(worker, task);
        } catch (Exception failure) {
            // A missing field or method, or a failing invoke before submission, becomes an
            // already-failed future rather than a thrown exception.
            return CompletableFuture.failedFuture(failure);
        }
    }

    private static void validateTree(Tag tag, int depth, int[] count) {
        // count is a one-element array so every recursive call shares one node total; the root is
        // node 1 at depth 0.
        if (depth > DEPTH || ++count[0] > NODES) throw new IllegalArgumentException("pending NBT budget");
        if (tag instanceof CompoundTag compound) {
            for (String key : compound.getAllKeys()) validateTree(compound.get(key), depth + 1, count);
        } else if (tag instanceof ListTag list) {
            for (Tag child : list) validateTree(child, depth + 1, count);
        }
    }

    private static final class LimitedBytes extends ByteArrayOutputStream {
        private void room(int length) {
            // count is the inherited number of bytes already buffered; checking against BYTES -
            // count avoids overflowing count + length, and negative lengths are rejected as well.
            if (length < 0 || length > BYTES - count) throw new IllegalArgumentException("pending NBT byte budget");
        }

        @Override public synchronized void write(int b) {
            room(1);
            super.write(b);
        }

        @Override public synchronized void write(byte[] b, int off, int len) {
            room(len);
            super.write(b, off, len);
        }
    }
}
