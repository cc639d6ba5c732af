/*
 * Clamps page counts into the range DEFAULT_PAGES to MAX_PAGES, converts pages to slot counts, and
 * allows an upgrade only while the clamped current pages are below a configured maximum read from
 * HiveConfig, falling back to a fixed default when that config cannot be read.
 */
package com.sx.sporeaimod.inventory;

import com.sx.sporeaimod.HiveConfig;

/**
 * Page-capacity rules for the Mind Girl's fixed six-page backing container.
 * Page counts are always clamped to the range 1 to 6.
 */
public final class MindGirlInventoryCapacity {

    public static final int SLOTS_PER_PAGE = 9;
    public static final int DEFAULT_PAGES = 1;
    public static final int DEFAULT_CONFIGURED_MAXIMUM_PAGES = 3;
    /**
     * Integer division of the container's public slot count, so leftover slots that don't fill a
     * whole page are never counted as a page.
     */
    public static final int MAX_PAGES = MindGirlExpandableInventory.PUBLIC_SLOT_COUNT / SLOTS_PER_PAGE;

    private MindGirlInventoryCapacity() {
    }

    public static int storedPages(int storedValue) {
        return Math.max(DEFAULT_PAGES, Math.min(MAX_PAGES, storedValue));
    }

    public static int configuredPages(int configuredValue) {
        return Math.max(DEFAULT_PAGES, Math.min(MAX_PAGES, configuredValue));
    }

    public static int configuredMaximumPages() {
        try {
            return configuredPages(HiveConfig.MIND_GIRL_INVENTORY_MAX_PAGES.get());
        } catch (IllegalStateException | NullPointerException ignored) {
            // Config not available yet; fall back to the default maximum.
            return DEFAULT_CONFIGURED_MAXIMUM_PAGES;
        }
    }

    public static int slotsForPages(int pages) {
        // Clamps first, so zero or negative input still gives one page, e.g. 0 becomes 1 page and
        // 9 slots.
        return storedPages(pages) * SLOTS_PER_PAGE;
    }

    public static int accessiblePages(int storedValue, int configuredMaximumPages) {
        return storedPages(storedValue);
    }

    public static boolean canUpgrade(int currentPages, int configuredMaximumPages) {
        return storedPages(currentPages) < configuredPages(configuredMaximumPages);
    }
}
