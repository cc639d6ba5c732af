/*
 * Builds an ordered, capped list of recovery sites a Mind should protect. prioritize discards
 * null, id-less and duplicate sites, sorts them by siege, threat and id, and emits up to MAX_SITES
 * PROTECT_RECOVERY entries. requiresRecoveryProtection applies the same precondition that
 * prioritize uses to choose between null and a result.
 */
package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

/** Deterministic, bounded ordering of recovery sites to protect. */
public final class WarRecoveryPriorityRules {
    /**
     * Sites beyond this count are cut after sorting, so the lowest-priority ones are lost.
     */
    public static final int MAX_SITES = 16;

    private WarRecoveryPriorityRules() {
    }

    public enum RecoveryPhase {
        NONE,
        REMNANT_RECOVERY,
        TUMOR_RECOVERY
    }

    public record RecoverySite(
            UUID siteId,
            boolean underSiege,
            int threatLevel,
            List<UUID> attackers
    ) {
    }

    public record Sites(
            UUID mindId,
            RecoveryPhase phase,
            List<RecoverySite> sites
    ) {
    }

    public record Entry(
            UUID mindId,
            UUID siteId,
            WarStrategyAction action,
            String reason
    ) {
    }

    public record Priority(List<Entry> entries) {
    }

    private static final Priority EMPTY = new Priority(List.of());

    /**
     * Given the same sites, the output is identical, because ties fall through to the site id.
     */
    public static Priority prioritize(Sites sites) {
        // No active recovery yields null; an active recovery without valid
        // sites yields an empty priority.
        if (sites == null || sites.phase() == RecoveryPhase.NONE || sites.sites() == null) {
            return null;
        }
        List<RecoverySite> unique = new ArrayList<>();
        // Keep one entry per site id.
        for (RecoverySite site : sites.sites()) {
            // The first site with a given id wins, so later duplicates cannot change its siege or
            // threat values.
            if (site == null || site.siteId() == null || containsSite(unique, site.siteId())) continue;
            unique.add(site);
        }
        if (unique.isEmpty()) return EMPTY;
        // Sites under siege first, then higher threat, then site id.
        Comparator<RecoverySite> bySiege = (a, b) -> Boolean.compare(a.underSiege(), b.underSiege());
        Comparator<RecoverySite> byThreat = Comparator.comparingInt(RecoverySite::threatLevel);
        // Reversing puts sieged sites and higher threat first. For example, (siege, 3), (no siege,
        // 9) and (siege, 5) sort as siege 5, siege 3, then no siege 9.
        unique.sort(bySiege.reversed()
                .thenComparing(byThreat.reversed())
                .thenComparing(RecoverySite::siteId));
        List<Entry> entries = new ArrayList<>();
        for (RecoverySite site : unique) {
            if (entries.size() >= MAX_SITES) break;
            // The reason records only siege status; threat level affects ordering but does not
            // appear in the entry.
            String reason = site.underSiege() ? "site_under_siege" : "site_idle";
            entries.add(new Entry(
                    sites.mindId(), site.siteId(), WarStrategyAction.PROTECT_RECOVERY, reason));
        }
        return new Priority(List.copyOf(entries));
    }

    /**
     * Whether an active recovery phase with a site list is present.
     */
    public static boolean requiresRecoveryProtection(Sites sites) {
        return sites != null && sites.phase() != RecoveryPhase.NONE && sites.sites() != null;
    }

    /**
     * Linear scan; entries in the list always have non-null ids, because prioritize filters them
     * before adding.
     */
    private static boolean containsSite(List<RecoverySite> list, UUID siteId) {
        for (RecoverySite site : list) {
            if (site.siteId().equals(siteId)) return true;
        }
        return false;
    }
}
