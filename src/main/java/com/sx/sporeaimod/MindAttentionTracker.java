/*
 * Keeps a per-player rolling window of which minds received that player's attention and turns a
 * lopsided window into jealousy deltas for the neglected minds. record appends samples and
 * snapshot reads them, and both first prune samples older than CUTOFF_TICKS. computeJealousy
 * weights a snapshot by kind and, when one eligible mind holds at least 70% of the weight, emits
 * fixed deltas for every other eligible mind. All public instance methods synchronize on the
 * instance, and global() returns one shared instance.
 */
package com.sx.sporeaimod;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class MindAttentionTracker {
    /**
     * Each kind's weight is what a single sample adds toward its mind's share in computeJealousy.
     */
    public enum AttentionKind {
        CHAT(1),
        WISH(3),
        ACTIVE_BIND(4),
        PROTECTED(5),
        COMPANIONSHIP(1);

        private final int weight;

        AttentionKind(int weight) { this.weight = weight; }

        int weight() { return weight; }
    }

    public record AttentionSample(UUID mindId, AttentionKind kind, long gameTime) {}

    public record JealousyDelta(
            UUID jealousMindId, UUID jealousOf,
            double jealousyDelta, double attitudeDelta, double tensionDelta) {}

    public static final long CUTOFF_TICKS = 12000L;
    public static final long SETTLEMENT_INTERVAL_TICKS = 1200L;
    /**
     * Minimum fraction of the weighted total the top mind needs before rivals become jealous;
     * exactly 0.70 qualifies.
     */
    private static final double DOMINANT_SHARE = 0.70;
    private static final double MAX_JEALOUSY_PER_SETTLEMENT = 4.0;
    private static final MindAttentionTracker GLOBAL = new MindAttentionTracker();

    /**
     * Samples per player in insertion order; prune drops only from the head, so it relies on
     * samples being recorded in non-decreasing gameTime.
     */
    private final Map<UUID, Deque<AttentionSample>> samplesByPlayer = new HashMap<>();

    public static MindAttentionTracker global() { return GLOBAL; }

    public synchronized void record(UUID playerId, UUID mindId, AttentionKind kind, long gameTime) {
        if (playerId == null || mindId == null || kind == null) {
            return;
        }
        Deque<AttentionSample> samples = samplesByPlayer.computeIfAbsent(playerId, ignored -> new ArrayDeque<>());
        samples.addLast(new AttentionSample(mindId, kind, gameTime));
        // Pruning against the new sample's time keeps each deque limited to the cutoff window.
        prune(playerId, gameTime);
    }

    public synchronized List<AttentionSample> snapshot(UUID playerId, long now) {
        if (playerId == null) {
            return List.of();
        }
        prune(playerId, now);
        Deque<AttentionSample> samples = samplesByPlayer.get(playerId);
        // Callers get an immutable copy, unaffected by later appends or pruning.
        return samples == null || samples.isEmpty() ? List.of() : List.copyOf(samples);
    }

    public synchronized Map<UUID, JealousyDelta> computeJealousy(
            UUID playerId, Set<UUID> eligibleMindIds, long now) {
        List<AttentionSample> samples = snapshot(playerId, now);
        // Jealousy needs at least two eligible minds: one to dominate and one to be jealous.
        if (eligibleMindIds == null || eligibleMindIds.size() < 2 || samples.isEmpty()) {
            return Map.of();
        }
        Map<UUID, Integer> weighted = new HashMap<>();
        int total = 0;
        for (AttentionSample sample : samples) {
            // Samples for minds outside eligibleMindIds count toward neither a mind's weight nor
            // the total.
            if (sample.mindId() == null || sample.kind() == null || !eligibleMindIds.contains(sample.mindId())) {
                continue;
            }
            int weight = sample.kind().weight();
            weighted.merge(sample.mindId(), weight, Integer::sum);
            total += weight;
        }
        if (total <= 0 || weighted.isEmpty()) {
            return Map.of();
        }
        // Highest weight wins, and ties go to the smaller UUID string, so the choice does not
        // depend on HashMap iteration order.
        UUID dominant = weighted.entrySet().stream()
                .sorted(Comparator.<Map.Entry<UUID, Integer>>comparingInt(Map.Entry::getValue)
                        .reversed()
                        .thenComparing(entry -> entry.getKey().toString()))
                .map(Map.Entry::getKey)
                .findFirst()
                .orElse(null);
        if (dominant == null) {
            return Map.of();
        }
        double share = (double) weighted.getOrDefault(dominant, 0) / total;
        // Example: WISH 3 plus ACTIVE_BIND 4 for mind A and two CHATs for mind B give 7/9, about
        // 0.78, so A dominates; a third CHAT for B gives 7/10 = 0.70, which still passes.
        if (share < DOMINANT_SHARE) {
            return Map.of();
        }
        // Rivals are every other eligible mind, including minds with no samples, sorted by UUID
        // string.
        List<UUID> rivals = new ArrayList<>(eligibleMindIds);
        rivals.removeIf(id -> id == null || id.equals(dominant));
        rivals.sort(Comparator.comparing(UUID::toString));
        if (rivals.isEmpty()) {
            return Map.of();
        }
        Map<UUID, JealousyDelta> deltas = new LinkedHashMap<>();
        for (UUID rival : rivals) {
            // Each rival gets the same fixed deltas no matter how far the share exceeds the
            // threshold.
            deltas.put(rival, new JealousyDelta(
                    rival, dominant,
                    MAX_JEALOUSY_PER_SETTLEMENT,
                    -3.2,
                    6.0));
        }
        // Map.copyOf returns an unmodifiable map and does not keep the LinkedHashMap's sorted
        // order.
        return Map.copyOf(deltas);
    }

    public synchronized void clearPlayer(UUID playerId) {
        if (playerId != null) {
            samplesByPlayer.remove(playerId);
        }
    }

    public synchronized void clearMind(UUID mindId) {
        if (mindId == null || samplesByPlayer.isEmpty()) {
            return;
        }
        // Strips this mind's samples from each player and drops players left with none.
        samplesByPlayer.entrySet().removeIf(entry -> {
            Deque<AttentionSample> samples = entry.getValue();
            samples.removeIf(sample -> mindId.equals(sample.mindId()));
            return samples.isEmpty();
        });
    }

    public synchronized void clearAll() {
        samplesByPlayer.clear();
    }

    private void prune(UUID playerId, long now) {
        Deque<AttentionSample> samples = samplesByPlayer.get(playerId);
        if (samples == null || samples.isEmpty()) {
            return;
        }
        long oldestAllowed = now - CUTOFF_TICKS;
        // A sample exactly CUTOFF_TICKS old is kept; only strictly older ones go, and removal
        // stops at the first sample inside the window.
        while (!samples.isEmpty() && samples.peekFirst().gameTime() < oldestAllowed) {
            samples.removeFirst();
        }
        if (samples.isEmpty()) {
            samplesByPlayer.remove(playerId);
        }
    }
}
