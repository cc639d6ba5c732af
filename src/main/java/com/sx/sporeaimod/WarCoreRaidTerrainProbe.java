/*
 * Spreads loaded-block reads for several raid tasks across server ticks under a fixed budget.
 * submit queues a task's positions, tick serves queued tasks round-robin through a Reader and
 * keeps each value returned as a sample, and samples, complete and truncated report progress. jobs
 * holds each task's state, and rotation lists the tasks that still have positions to read; submit,
 * resample, cancel and clear change both together.
 */
package com.sx.sporeaimod;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

public final class WarCoreRaidTerrainProbe<T> {
    public record Sample<T>(long position, T value) {
    }

    @FunctionalInterface
    public interface Reader<T> {
        Optional<T> readLoaded(UUID taskId, long position);
    }

    /**
     * Reads allowed per tick across all tasks. With two tasks of 100 positions each, one tick
     * alternates between them and reads 64 from each.
     */
    private static final int PER_TICK = 128;
    /**
     * Cap on reads over a task's whole life, counting both the submit and any resample.
     */
    private static final int PER_TASK = 1024;
    private static final int MAX_TASKS = 16;

    private final class Job {
        final ArrayDeque<Long> pending = new ArrayDeque<>();
        final List<Sample<T>> samples = new ArrayList<>();
        boolean truncated;
        boolean resampled;
        /**
         * Reads spent so far. It is carried into a resampled job so the per-task cap covers both
         * passes.
         */
        int reads;
    }

    private final Map<UUID, Job> jobs = new HashMap<>();
    private final ArrayDeque<UUID> rotation = new ArrayDeque<>();
    private long lastTick;
    private boolean started;
    private int spent;

    /**
     * Keeps at most the first PER_TASK entries and drops nulls and duplicates, so fewer positions
     * may be queued. truncated records that input past the cap was cut. A task with nothing to
     * read is stored but never enters rotation, so complete reports it done at once. A duplicate
     * id is refused, and so is any submit once MAX_TASKS tasks are held.
     */
    public boolean submit(UUID taskId, List<Long> positions) {
        if (taskId == null || positions == null || jobs.containsKey(taskId)
                || jobs.size() >= MAX_TASKS) return false;
        Job job = new Job();
        HashSet<Long> seen = new HashSet<>();
        int count = Math.min(PER_TASK, positions.size());
        for (int i = 0; i < count; i++) {
            Long position = positions.get(i);
            if (position != null && seen.add(position)) job.pending.addLast(position);
        }
        job.truncated = positions.size() > PER_TASK;
        jobs.put(taskId, job);
        if (!job.pending.isEmpty()) rotation.addLast(taskId);
        return true;
    }

    /**
     * Allowed once per task and only while reads remain; after 300 reads, up to 724 new positions
     * are queued. The new job starts with no samples, so samples from the first pass are
     * discarded.
     */
    public boolean resample(UUID taskId, List<Long> positions) {
        Job old = jobs.get(taskId);
        if (old == null || old.resampled || positions == null || old.reads >= PER_TASK) {
            return false;
        }
        Job next = new Job();
        next.reads = old.reads;
        next.resampled = true;
        int remaining = PER_TASK - old.reads;
        HashSet<Long> seen = new HashSet<>();
        for (int i = 0; i < Math.min(remaining, positions.size()); i++) {
            Long position = positions.get(i);
            if (position != null && seen.add(position)) next.pending.addLast(position);
        }
        next.truncated = positions.size() > remaining;
        jobs.put(taskId, next);
        rotation.remove(taskId);
        if (!next.pending.isEmpty()) rotation.addLast(taskId);
        return true;
    }

    public void tick(long tick, Reader<T> reader) {
        Objects.requireNonNull(reader);
        // A tick older than the last is ignored. A newer tick resets the budget, while repeat
        // calls within one tick share its 128 reads.
        if (started && tick < lastTick) return;
        if (!started || tick > lastTick) {
            started = true;
            lastTick = tick;
            spent = 0;
        }
        while (spent < PER_TICK && !rotation.isEmpty()) {
            UUID taskId = rotation.removeFirst();
            Job job = jobs.get(taskId);
            long position = job.pending.removeFirst();
            if (!job.pending.isEmpty()) rotation.addLast(taskId);
            spent++;
            job.reads++;
            Optional<T> value = reader.readLoaded(taskId, position);
            // The reader may cancel or resample this task mid-read, and a value for a job replaced
            // meanwhile is dropped. A null Optional counts as no value.
            if (jobs.get(taskId) != job || value == null) continue;
            value.ifPresent(v -> job.samples.add(new Sample<>(position, v)));
        }
    }

    public List<Sample<T>> samples(UUID taskId) {
        Job job = jobs.get(taskId);
        return job == null ? List.of() : List.copyOf(job.samples);
    }

    public boolean complete(UUID taskId) {
        Job job = jobs.get(taskId);
        return job != null && job.pending.isEmpty();
    }

    public boolean truncated(UUID taskId) {
        Job job = jobs.get(taskId);
        return job != null && job.truncated;
    }

    public void cancel(UUID taskId) {
        jobs.remove(taskId);
        rotation.remove(taskId);
    }

    /**
     * Clearing started lets the next tick begin a fresh budget whatever its number.
     */
    public void clear() {
        jobs.clear();
        rotation.clear();
        started = false;
        spent = 0;
    }
}
