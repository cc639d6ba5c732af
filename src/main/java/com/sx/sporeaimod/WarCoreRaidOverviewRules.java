/*
 * Builds the translatable status lines shown for one core raid, chosen from a list of records by
 * source mind and campaign. An unauthorized call, a missing argument or no matching record each
 * yield an empty list. Lines come in a fixed order: the status header, the end reason when
 * cancelled, a receipt of member count and charge, the remaining cooldown when positive, and a
 * cancel hint while not cancelled.
 */
package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class WarCoreRaidOverviewRules {
    private WarCoreRaidOverviewRules() {
    }

    public static List<WarOverviewLine> lines(
            List<WarCoreRaidRecord> records, UUID source, UUID campaign, long now, boolean authorized) {
        if (!authorized || records == null || source == null || campaign == null) return List.of();
        // The first matching record wins; any later record for the same source and campaign is
        // ignored.
        WarCoreRaidRecord record = records.stream()
                .filter(candidate -> candidate != null
                        && source.equals(candidate.sourceMindId())
                        && campaign.equals(candidate.campaignId()))
                .findFirst()
                .orElse(null);
        if (record == null) return List.of();
        List<WarOverviewLine> lines = new ArrayList<>();
        // Manual-dispatch records get a different header key, but both headers take the same phase
        // argument.
        lines.add(new WarOverviewLine(record.manualDispatch()
                        ? "spore_ai.dispatch.overview"
                        : "spore_ai.core_raid.overview.status",
                List.of(WarOverviewLine.Arg.enumLabel(
                        record.phase().name(), "spore_ai.core_raid.phase."))));
        if (record.phase() == WarCoreRaidRules.Phase.CANCELLED) {
            lines.add(new WarOverviewLine(
                    "spore_ai.core_raid.reason." + record.endReason().name(), List.of()));
        }
        lines.add(new WarOverviewLine("spore_ai.core_raid.overview.receipt", List.of(
                WarOverviewLine.Arg.literal(Integer.toString(record.members().size())),
                WarOverviewLine.Arg.literal(Integer.toString(record.charged())))));
        // A negative now is clamped to zero, so the remaining cooldown is measured from tick zero
        // at the earliest.
        long cooldown = record.cooldownUntil() - Math.max(0, now);
        if (cooldown > 0) {
            // Rounds ticks up to whole seconds at 20 ticks per second: 40 ticks give 2 seconds, 41
            // ticks give 3.
            long seconds = cooldown / 20 + (cooldown % 20 == 0 ? 0 : 1);
            lines.add(new WarOverviewLine("spore_ai.core_raid.overview.cooldown",
                    List.of(WarOverviewLine.Arg.literal(Long.toString(seconds)))));
        }
        if (record.phase() != WarCoreRaidRules.Phase.CANCELLED) {
            lines.add(new WarOverviewLine("spore_ai.core_raid.overview.cancel_hint", List.of()));
        }
        // Returns an unmodifiable copy so callers cannot change the built list.
        return List.copyOf(lines);
    }
}
