/*
 * Empties the campaign, front, plan, order and detachment collections in place, skipping null
 * ones, and reports whether any of them had entries beforehand.
 */
package com.sx.sporeaimod;

import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class WarAllCampaignLifecycleRules {
    private WarAllCampaignLifecycleRules() {
    }

    /// Clears every given war index. Returns whether any of them held entries.
    public static boolean clear(
        Map<String, WarCampaignRecord> campaigns,
        Map<UUID, WarFrontRecord> fronts,
        List<WarStrategyPlan> plans,
        List<WarPlayerOrderRules.Order> orders,
        List<WarDetachmentRecord> detachments
    ) {
        // Must be computed before the clears below, after which every non-null collection is
        // empty.
        boolean changed = hasValues(campaigns)
            || hasValues(fronts)
            || hasValues(plans)
            || hasValues(orders)
            || hasValues(detachments);
        clear(campaigns);
        clear(fronts);
        clear(plans);
        clear(orders);
        clear(detachments);
        return changed;
    }

    /**
     * A null collection counts as empty, so it never makes the result true.
     */
    private static boolean hasValues(Map<?, ?> values) {
        return values != null && !values.isEmpty();
    }

    private static boolean hasValues(List<?> values) {
        return values != null && !values.isEmpty();
    }

    private static void clear(Map<?, ?> values) {
        if (values != null) {
            values.clear();
        }
    }

    private static void clear(List<?> values) {
        if (values != null) {
            values.clear();
        }
    }
}
