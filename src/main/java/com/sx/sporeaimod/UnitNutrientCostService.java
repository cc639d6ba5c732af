/*
 * Computes how many nutrients a spore unit costs. The public overload reads the per-unit list, the
 * default base cost and the multiplier from HiveConfig on every call. The package-private overload
 * does the work: it normalizes the requested id, scans the configured entries for a matching base
 * cost, then scales that cost. Config keys and the requested id pass through the same
 * normalizeSporeEntityId, so they are compared in one canonical form.
 */
package com.sx.sporeaimod;

import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * 集群进化的单位营养成本服务。
 *
 * <p>配置条目格式为 {@code entityId=成本}，只接受 {@code spore:} 命名空间下的单位和大于 0 的成本；
 * 无匹配条目时使用默认基础成本（至少为 1）。单位倍率乘在基础成本上，非有限倍率按 1 处理，
 * 结果至少为 1。</p>
 */
public final class UnitNutrientCostService {
    /**
     * Applied after trimming and lowercasing, so mixed-case config keys still match. Both the
     * namespace and the path must be non-empty.
     */
    private static final Pattern RESOURCE_PATH = Pattern.compile("[a-z0-9_.-]+:[a-z0-9/._-]+");

    private UnitNutrientCostService() {
    }

    public static int cost(String entityId) {
        return cost(entityId,
                HiveConfig.UNIT_BASE_COSTS.get(),
                HiveConfig.DEFAULT_UNIT_BASE_COST.get(),
                HiveConfig.COST_UNIT_MULTIPLIER.get());
    }

    /**
     * An id that fails normalization, or a null list, skips the scan and keeps the default base
     * cost.
     */
    static int cost(String entityId,
                    List<? extends String> configuredEntries,
                    int defaultBaseCost,
                    double multiplier) {
        String normalizedId = normalizeSporeEntityId(entityId);
        int baseCost = Math.max(1, defaultBaseCost);
        if (normalizedId != null && configuredEntries != null) {
            // Every valid matching entry overwrites baseCost, so the last one wins: ["spore:a=3",
            // "spore:a=5"] gives 5.
            for (String rawEntry : configuredEntries) {
                ParsedCost parsed = parseEntry(rawEntry);
                if (parsed != null && normalizedId.equals(parsed.entityId())) {
                    baseCost = parsed.baseCost();
                }
            }
        }

        double safeMultiplier = Double.isFinite(multiplier) ? multiplier : 1.0;
        // The result is floored: base 3 times 1.5 gives 4. A zero or negative multiplier gives 0
        // or less, which the final max turns into 1.
        double scaled = Math.floor(baseCost * safeMultiplier);
        // Values at or above int range are clamped here before the int cast.
        if (scaled >= Integer.MAX_VALUE) {
            return Integer.MAX_VALUE;
        }
        return Math.max(1, (int) scaled);
    }

    private static ParsedCost parseEntry(String rawEntry) {
        if (rawEntry == null) {
            return null;
        }
        int separator = rawEntry.indexOf('=');
        // This rejects an entry with no '=', a leading '=' (empty id) or a trailing '=' (empty
        // cost).
        if (separator <= 0 || separator == rawEntry.length() - 1) {
            return null;
        }

        String entityId = normalizeSporeEntityId(rawEntry.substring(0, separator));
        if (entityId == null) {
            return null;
        }
        final int baseCost;
        try {
            // Spaces around the number are allowed. Non-numeric or out-of-int-range text is
            // dropped, as are zero and negative costs below.
            baseCost = Integer.parseInt(rawEntry.substring(separator + 1).trim());
        } catch (NumberFormatException ignored) {
            return null;
        }
        return baseCost > 0 ? new ParsedCost(entityId, baseCost) : null;
    }

    private static String normalizeSporeEntityId(String rawId) {
        if (rawId == null) {
            return null;
        }
        String normalized = rawId.trim().toLowerCase(Locale.ROOT);
        if (!RESOURCE_PATH.matcher(normalized).matches() || !normalized.startsWith("spore:")) {
            return null;
        }
        return SporeUnitCatalog.canonicalizeId(normalized);
    }

    private record ParsedCost(String entityId, int baseCost) {
    }
}
