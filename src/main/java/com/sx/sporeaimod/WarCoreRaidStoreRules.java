/*
 * Guards a caller-owned, mutable list of raid records. tryStart admits a new raid, replace swaps
 * in a later state of an active raid, and the cancel methods turn matching records into their
 * revoked form in place. Every rule is checked against the list as it stands at the call. Records
 * leave the list only when a new raid from the same source mind takes over that source's old
 * entry; revoked records stay, holding whatever revoke returns.
 */
package com.sx.sporeaimod;

import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

public final class WarCoreRaidStoreRules {
    /**
     * Upper bound on list size. tryStart refuses to grow the list past it, but a start that
     * replaces a same-source record is still allowed at the cap.
     */
    public static final int MAX_RECORDS = 256;

    private WarCoreRaidStoreRules() {}

    public static boolean tryStart(
            List<WarCoreRaidRecord> records,
            WarCoreRaidRecord next,
            long now,
            int cap) {
        // A start is refused in these cases: its start time is not now; its phase is not SCOUTING,
        // unless it is a manual dispatch already DEPLOYING; cap is outside 1..16, or that many
        // raids are already active; any record shares its task id; or a record from the same
        // source is still active or still inside its cooldown (now < cooldownUntil).
        if (records == null || next == null || now < 0L
                || next.startedAt() != now
                || next.phase() != WarCoreRaidRules.Phase.SCOUTING && (!next.manualDispatch() || next.phase() != WarCoreRaidRules.Phase.DEPLOYING)
                || cap < 1 || cap > 16
                || records.stream().filter(WarCoreRaidRecord::active).count() >= cap
                || records.stream().anyMatch(old -> old.taskId().equals(next.taskId())
                        || old.sourceMindId().equals(next.sourceMindId())
                        && (old.active() || now < old.cooldownUntil()))) {
            return false;
        }
        // This is checked before the size limit so that a source which already has an entry can
        // still start at MAX_RECORDS. Its old entry is removed and the new one takes its place,
        // leaving the size unchanged.
        boolean replaces = records.stream()
                .anyMatch(old -> old.sourceMindId().equals(next.sourceMindId()));
        if (!replaces && records.size() >= MAX_RECORDS) return false;
        records.removeIf(old -> old.sourceMindId().equals(next.sourceMindId()));
        records.add(next);
        return true;
    }

    public static boolean replace(
            List<WarCoreRaidRecord> records,
            WarCoreRaidRecord expected,
            WarCoreRaidRecord next) {
        // Only an active raid can be updated. expected is found by equals, so a stale copy that no
        // longer matches the stored record fails.
        if (records == null || expected == null || next == null || !expected.active()) return false;
        int index = records.indexOf(expected);
        // Identity and plan fields must stay the same, and the rest may only move forward. The
        // phase change must be one that WarCoreRaidRules.advance returns unchanged, charged cannot
        // drop, no member can be lost, and announced cannot go back to false.
        if (index < 0
                || !expected.taskId().equals(next.taskId())
                || !expected.sourceMindId().equals(next.sourceMindId())
                || !expected.targetMindId().equals(next.targetMindId())
                || !expected.dispatchMode().equals(next.dispatchMode())
                || expected.requestedUnits() != next.requestedUnits()
                || !expected.campaignId().equals(next.campaignId())
                || !expected.dimension().equals(next.dimension())
                || !expected.scoutId().equals(next.scoutId())
                || expected.startedAt() != next.startedAt()
                || expected.deadline() != next.deadline()
                || expected.cooldownUntil() != next.cooldownUntil()
                || WarCoreRaidRules.advance(expected.phase(), next.phase()) != next.phase()
                || next.charged() < expected.charged()
                || !next.members().containsAll(expected.members())
                || expected.announced() && !next.announced()) {
            return false;
        }
        records.set(index, next);
        return true;
    }

    /**
     * A null task revokes nothing; otherwise the caller's reason is recorded on each revoked raid.
     */
    public static int cancelTask(
            List<WarCoreRaidRecord> records, UUID task, WarCoreRaidEndReason reason) {
        return task == null ? 0
                : revokeMatching(records, r -> task.equals(r.taskId()), reason);
    }

    /**
     * Matches raids this mind launched and raids aimed at it.
     */
    public static int cancelMind(List<WarCoreRaidRecord> records, UUID mind) {
        if (mind == null) return 0;
        return revokeMatching(records,
                raid -> mind.equals(raid.sourceMindId()) || mind.equals(raid.targetMindId()));
    }

    /**
     * Matches only raids this mind launched, not raids against it, and records them as a player
     * cancel.
     */
    public static int cancelSource(List<WarCoreRaidRecord> records, UUID mind) {
        if (mind == null) return 0;
        return revokeMatching(records, raid -> mind.equals(raid.sourceMindId()),
                WarCoreRaidEndReason.PLAYER_CANCELLED);
    }

    /**
     * Narrows the source's cancel to one campaign and records it as a retreat order.
     */
    public static int cancelSourceCampaign(
            List<WarCoreRaidRecord> records, UUID mind, UUID campaign) {
        if (mind == null || campaign == null) return 0;
        return revokeMatching(records,
                raid -> mind.equals(raid.sourceMindId()) && campaign.equals(raid.campaignId()),
                WarCoreRaidEndReason.RETREAT_ORDER);
    }

    public static int cancelCampaign(List<WarCoreRaidRecord> records, UUID campaign) {
        if (campaign == null) return 0;
        return revokeMatching(records, raid -> campaign.equals(raid.campaignId()));
    }

    public static int cancelAll(List<WarCoreRaidRecord> records) {
        return revokeMatching(records, raid -> true);
    }

    /**
     * Default reason for cancels that do not name one: cancelMind, cancelCampaign and cancelAll.
     */
    private static int revokeMatching(
            List<WarCoreRaidRecord> records, Predicate<WarCoreRaidRecord> matches) {
        return revokeMatching(records, matches, WarCoreRaidEndReason.LIFECYCLE_CHANGED);
    }

    /**
     * Each matching record not yet CANCELLED is replaced at its own index by its revoked form, so
     * list order is kept. Records already CANCELLED are skipped and not counted, and the return
     * value is the number revoked.
     */
    private static int revokeMatching(
            List<WarCoreRaidRecord> records,
            Predicate<WarCoreRaidRecord> matches,
            WarCoreRaidEndReason reason) {
        if (records == null) return 0;
        int count = 0;
        for (int index = 0; index < records.size(); index++) {
            WarCoreRaidRecord old = records.get(index);
            if (old.phase() != WarCoreRaidRules.Phase.CANCELLED && matches.test(old)) {
                records.set(index, old.revoke(reason));
                count++;
            }
        }
        return count;
    }
}
