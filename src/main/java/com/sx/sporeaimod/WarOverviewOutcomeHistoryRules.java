/*
 * Keeps a capped, newest-first list of war outcomes and turns them into translation keys. record
 * adds an outcome and trims the list, recentKeys reads keys for one campaign and mind,
 * removeCampaign drops a campaign's entries, and isOutcomeKey checks a string against the key of
 * every outcome kind. All ordering goes through the same comparator.
 */
package com.sx.sporeaimod;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/** Maintains a bounded newest-first recent outcome history and returns safe translation keys. */
public final class WarOverviewOutcomeHistoryRules {
    public static final int MAX_HISTORY = 128;
    private static final String PREFIX = "spore_ai.war_overview.outcome.";

    private WarOverviewOutcomeHistoryRules() {
    }

    public static void record(List<WarOverviewOutcome> history, WarOverviewOutcome outcome) {
        if (history == null || outcome == null || outcome.campaignId() == null
                || outcome.mindId() == null || outcome.kind() == null) {
            return;
        }
        history.add(outcome);
        // Sorting after each add keeps the oldest tick at the end, so trimming from the end drops
        // the oldest. With 128 entries, the 129th add removes whichever entry has the smallest
        // tick.
        history.sort(order());
        while (history.size() > MAX_HISTORY) {
            history.remove(history.size() - 1);
        }
    }

    public static List<String> recentKeys(List<WarOverviewOutcome> history, UUID campaignId,
                                          UUID mindId, int limit) {
        if (history == null || campaignId == null || mindId == null || limit <= 0) {
            return List.of();
        }
        return history.stream()
                .filter(outcome -> outcome != null && campaignId.equals(outcome.campaignId())
                        && mindId.equals(outcome.mindId()) && outcome.kind() != null)
                .sorted(order())
                .limit(limit)
                .map(outcome -> key(outcome.kind()))
                .toList();
    }

    public static int removeCampaign(List<WarOverviewOutcome> history, UUID campaignId) {
        if (history == null || campaignId == null) {
            return 0;
        }
        int before = history.size();
        history.removeIf(outcome -> outcome != null && campaignId.equals(outcome.campaignId()));
        // Returns how many entries were removed.
        return before - history.size();
    }

    /** Whether the key is exactly one of the outcome translation keys. */
    public static boolean isOutcomeKey(String key) {
        if (key == null) {
            return false;
        }
        for (WarOverviewOutcome.Kind kind : WarOverviewOutcome.Kind.values()) {
            if (key(kind).equals(key)) {
                return true;
            }
        }
        return false;
    }

    private static String key(WarOverviewOutcome.Kind kind) {
        // Locale.ROOT keeps the lowercasing the same under any default locale, so a constant named
        // FOO_BAR maps to spore_ai.war_overview.outcome.foo_bar.
        return PREFIX + kind.name().toLowerCase(Locale.ROOT);
    }

    private static Comparator<WarOverviewOutcome> order() {
        // Ties on tick fall back to campaign id, mind id and kind name, so equal-tick outcomes
        // still get a fixed order.
        return Comparator.comparingLong(WarOverviewOutcome::atTick).reversed()
                .thenComparing(WarOverviewOutcome::campaignId,
                        Comparator.nullsLast(UUID::compareTo))
                .thenComparing(WarOverviewOutcome::mindId,
                        Comparator.nullsLast(UUID::compareTo))
                .thenComparing(outcome -> outcome.kind() == null ? "" : outcome.kind().name());
    }
}
