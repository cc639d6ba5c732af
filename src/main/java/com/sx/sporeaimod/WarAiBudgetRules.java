/*
 * Keeps per-mind hourly usage windows for war AI requests as immutable Window records. tryAdmit
 * rolls the window over when an hour has passed, checks the request and token limits, charges the
 * estimate and returns a new Window together with an Admission reservation. reconcile later folds
 * the real token count into the same window, once per Admission. merge combines the live windows
 * of two minds, and writeAll and readAll store windows under indexed keys of a CompoundTag. No
 * method mutates a window, so callers own the map of windows and must store each returned Window.
 */
package com.sx.sporeaimod;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

/** Pure hourly admission accounting for war AI requests, with NBT persistence. */
public final class WarAiBudgetRules {
    /**
     * One hour at Minecraft's standard 20 ticks per second; a window expires once now minus its
     * start reaches this value.
     */
    public static final long HOUR_TICKS = 72_000L;
    private static final String PREFIX = "WarAiBudget";
    /**
     * Caps both how many windows writeAll stores and how many readAll reads back, which bounds the
     * tag size.
     */
    private static final int MAX_PERSISTED_WINDOWS = 4096;

    private WarAiBudgetRules() {}

    public enum RefusalReason { NONE, REQUEST_LIMIT, TOKEN_LIMIT }

    /**
     * Immutable usage snapshot; the compact constructor clamps negative counts to zero, so a
     * Window never carries negative usage.
     */
    public record Window(UUID mindId, long windowStartTick, int admittedRequests,
                         long chargedTokens, long reconciledActualTokens) {
        public Window {
            admittedRequests = Math.max(0, admittedRequests);
            chargedTokens = Math.max(0L, chargedTokens);
            reconciledActualTokens = Math.max(0L, reconciledActualTokens);
        }
    }

    /** Reservation made at admission; it can be reconciled exactly once. */
    public static final class Admission {
        private final UUID mindId;
        private final long windowStartTick;
        private final long estimatedTokens;
        /**
         * Set only by claimTerminal and guarded by the instance lock, so two threads reconciling
         * the same admission cannot both succeed.
         */
        private boolean terminal;

        public Admission(UUID mindId, long windowStartTick, long estimatedTokens) {
            this.mindId = mindId;
            this.windowStartTick = Math.max(0L, windowStartTick);
            this.estimatedTokens = Math.max(0L, estimatedTokens);
        }

        public UUID mindId() { return mindId; }
        public long windowStartTick() { return windowStartTick; }
        public long estimatedTokens() { return estimatedTokens; }

        /**
         * Returns true for the first caller only; reconcile relies on this to apply an admission's
         * tokens at most once.
         */
        private synchronized boolean claimTerminal() {
            if (terminal) return false;
            terminal = true;
            return true;
        }
    }

    public record Decision(Window window, Admission admission, RefusalReason refusalReason) {
        /**
         * A refused decision still carries the window, possibly rolled over, and the caller can
         * store it.
         */
        public boolean allowed() { return admission != null && refusalReason == RefusalReason.NONE; }
    }

    public static Window empty(UUID mindId, long now) {
        return new Window(mindId, Math.max(0L, now), 0, 0L, 0L);
    }

    /**
     * Returns the same instance while the window is still live; merge relies on that identity to
     * tell live windows from expired ones. A null window yields null. Example: start 1,000 and now
     * 73,000 give an elapsed 72,000, so a fresh window starting at 73,000 is returned.
     */
    public static Window rollover(Window current, long now) {
        long safeNow = Math.max(0L, now);
        if (current == null) return null;
        long start = current.windowStartTick();
        // A clock earlier than the window start also begins a fresh window.
        if (safeNow < start || safeNow - start >= HOUR_TICKS) {
            return empty(current.mindId(), safeNow);
        }
        return current;
    }

    /**
     * Admits a request when the current hour window has room for it, charging the
     * estimated tokens up front. A limit of zero means unlimited.
     */
    public static Decision tryAdmit(Window current, UUID mindId, long now, long estimatedTokens,
                                    int maxRequests, long tokenBudget) {
        // Without a mind there is nothing to charge, so the request is refused and the given
        // window is returned untouched.
        if (mindId == null) return new Decision(current, null, RefusalReason.REQUEST_LIMIT);
        // A window that belongs to another mind is discarded rather than reused.
        Window active = current != null && mindId.equals(current.mindId())
                ? rollover(current, now) : empty(mindId, now);
        long estimate = Math.max(0L, estimatedTokens);
        int requestLimit = Math.max(0, maxRequests);
        long tokenLimit = Math.max(0L, tokenBudget);
        // The request count is checked before tokens. Example: maxRequests 10 with 10 already
        // admitted refuses the request.
        if (requestLimit > 0 && active.admittedRequests() >= requestLimit) {
            return new Decision(active, null, RefusalReason.REQUEST_LIMIT);
        }
        // Example: budget 1,000, charged 900 and estimate 150 give 1,050, which is over the limit,
        // so TOKEN_LIMIT; an estimate of 100 lands exactly at 1,000 and is admitted.
        if (tokenLimit > 0L && saturatingAdd(active.chargedTokens(), estimate) > tokenLimit) {
            return new Decision(active, null, RefusalReason.TOKEN_LIMIT);
        }
        Window admitted = new Window(
                mindId,
                active.windowStartTick(),
                saturatingIncrement(active.admittedRequests()),
                saturatingAdd(active.chargedTokens(), estimate),
                active.reconciledActualTokens());
        // The Admission records the window start so that reconcile can tell whether the window has
        // rolled over since.
        return new Decision(admitted,
                new Admission(mindId, admitted.windowStartTick(), estimate),
                RefusalReason.NONE);
    }

    /**
     * Only underestimation (actual above estimate) adds to the charged tokens;
     * overestimates give no credit back. Each admission is reconciled at most once.
     */
    public static Window reconcile(Window current, Admission admission, long actualTokens) {
        // The admission is claimed before the window checks, so it is used up even when the window
        // no longer matches, and later calls with it return the window unchanged.
        if (current == null || admission == null || !admission.claimTerminal()) return current;
        if (!current.mindId().equals(admission.mindId())
                || current.windowStartTick() != admission.windowStartTick()) return current;
        long actual = Math.max(0L, actualTokens);
        // Example: estimate 200 and actual 350 add a debt of 150 to charged tokens and 350 to
        // reconciled tokens; actual 120 adds no debt but still adds 120 to reconciled tokens.
        long debt = Math.max(0L, actual - admission.estimatedTokens());
        return new Window(current.mindId(), current.windowStartTick(), current.admittedRequests(),
                saturatingAdd(current.chargedTokens(), debt),
                saturatingAdd(current.reconciledActualTokens(), actual));
    }

    /**
     * Merges the source window into the target mind. Usage of windows that are still
     * active is summed; expired or missing windows contribute nothing.
     */
    public static Window merge(Window source, Window target, UUID targetMindId, long now) {
        if (targetMindId == null) return null;
        Window liveSource = source == null ? empty(targetMindId, now) : rollover(source, now);
        Window liveTarget = target == null ? empty(targetMindId, now) : rollover(target, now);
        // rollover returns its argument unchanged only for a live window, so reference equality
        // marks a provided window that has not expired.
        boolean sourceActive = source != null && liveSource == source;
        boolean targetActive = target != null && liveTarget == target;
        if (!sourceActive && !targetActive) return empty(targetMindId, now);
        if (!sourceActive) {
            // Only the target is live, so its usage is copied under the target mind id.
            return new Window(targetMindId, liveTarget.windowStartTick(), liveTarget.admittedRequests(),
                    liveTarget.chargedTokens(), liveTarget.reconciledActualTokens());
        }
        if (!targetActive) {
            return new Window(targetMindId, liveSource.windowStartTick(), liveSource.admittedRequests(),
                    liveSource.chargedTokens(), liveSource.reconciledActualTokens());
        }
        // Both windows are live: the later start is kept, so the merged window expires no earlier
        // than either input, and the counts are summed with saturation. Example: starts 1,000 and
        // 5,000 give 5,000.
        long start = Math.max(liveSource.windowStartTick(), liveTarget.windowStartTick());
        return new Window(targetMindId, start,
                saturatingAdd(liveSource.admittedRequests(), liveTarget.admittedRequests()),
                saturatingAdd(liveSource.chargedTokens(), liveTarget.chargedTokens()),
                saturatingAdd(liveSource.reconciledActualTokens(), liveTarget.reconciledActualTokens()));
    }

    public static void writeAll(CompoundTag tag, Collection<Window> windows) {
        if (tag == null) return;
        // The previous count lets the entries of an earlier, larger write be removed below.
        int previous = Math.max(0, tag.getInt(PREFIX + "Count"));
        // Sorting by mind id makes the key order deterministic; when more windows than the cap are
        // present, those with the lowest ids are kept.
        List<Window> sorted = windows == null ? List.of() : windows.stream()
                .filter(window -> window != null && window.mindId() != null)
                .sorted((left, right) -> left.mindId().compareTo(right.mindId()))
                .limit(MAX_PERSISTED_WINDOWS)
                .toList();
        tag.putInt(PREFIX + "Count", sorted.size());
        for (int i = 0; i < sorted.size(); i++) {
            Window window = sorted.get(i);
            String prefix = PREFIX + i;
            tag.putUUID(prefix + "Mind", window.mindId());
            tag.putLong(prefix + "WindowStart", window.windowStartTick());
            tag.putInt(prefix + "Requests", window.admittedRequests());
            tag.putLong(prefix + "ChargedTokens", window.chargedTokens());
            tag.putLong(prefix + "ActualTokens", window.reconciledActualTokens());
        }
        // Clears leftover indexed keys. Example: a previous count of 5 and a new count of 3 remove
        // indices 3 and 4.
        for (int i = sorted.size(); i < previous; i++) removeEntry(tag, i);
    }

    public static Map<UUID, Window> readAll(CompoundTag tag) {
        Map<UUID, Window> restored = new LinkedHashMap<>();
        if (tag == null) return restored;
        // A negative or oversized stored count is clamped into the range 0 to
        // MAX_PERSISTED_WINDOWS.
        int count = Math.min(MAX_PERSISTED_WINDOWS, Math.max(0, tag.getInt(PREFIX + "Count")));
        for (int i = 0; i < count; i++) {
            String prefix = PREFIX + i;
            // Entries that lack any field are skipped rather than filled with defaults.
            if (!tag.hasUUID(prefix + "Mind") || !tag.contains(prefix + "WindowStart")
                    || !tag.contains(prefix + "Requests") || !tag.contains(prefix + "ChargedTokens")
                    || !tag.contains(prefix + "ActualTokens")) {
                continue;
            }
            UUID mindId = tag.getUUID(prefix + "Mind");
            long windowStart = tag.getLong(prefix + "WindowStart");
            int requests = tag.getInt(prefix + "Requests");
            long charged = tag.getLong(prefix + "ChargedTokens");
            long actual = tag.getLong(prefix + "ActualTokens");
            // Entries with negative values are skipped rather than clamped by the Window
            // constructor.
            if (mindId == null || windowStart < 0L || requests < 0 || charged < 0L || actual < 0L) continue;
            // putIfAbsent keeps the first entry for a repeated mind id.
            restored.putIfAbsent(mindId, new Window(mindId, windowStart, requests, charged, actual));
        }
        return restored;
    }

    private static void removeEntry(CompoundTag tag, int index) {
        String prefix = PREFIX + index;
        tag.remove(prefix + "Mind");
        tag.remove(prefix + "WindowStart");
        tag.remove(prefix + "Requests");
        tag.remove(prefix + "ChargedTokens");
        tag.remove(prefix + "ActualTokens");
    }

    /**
     * Negative inputs count as zero, and a sum past Long.MAX_VALUE is held at Long.MAX_VALUE
     * instead of wrapping.
     */
    private static long saturatingAdd(long left, long right) {
        long safeLeft = Math.max(0L, left);
        long safeRight = Math.max(0L, right);
        return safeLeft > Long.MAX_VALUE - safeRight ? Long.MAX_VALUE : safeLeft + safeRight;
    }

    private static int saturatingAdd(int left, int right) {
        int safeLeft = Math.max(0, left);
        int safeRight = Math.max(0, right);
        return safeLeft > Integer.MAX_VALUE - safeRight ? Integer.MAX_VALUE : safeLeft + safeRight;
    }

    /**
     * Holds at Integer.MAX_VALUE and treats negative input as zero before adding one.
     */
    private static int saturatingIncrement(int value) {
        return value == Integer.MAX_VALUE ? Integer.MAX_VALUE : Math.max(0, value) + 1;
    }
}
