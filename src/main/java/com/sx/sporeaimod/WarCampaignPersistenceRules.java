/*
 * Converts war campaigns to and from flat Snapshot records for saving. snapshot reads every
 * per-side value by the campaign's first and second mind id into paired fields. restore rebuilds a
 * record from the ids and start tick, then sets each field back. sortForSave snapshots a
 * collection and orders it by pair key, so the save order depends only on the pairs and not on
 * iteration order.
 */
package com.sx.sporeaimod;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

public final class WarCampaignPersistenceRules {
    private WarCampaignPersistenceRules() {
    }

    /**
     * Per-side values are stored as first/second fields keyed by the campaign's own first and
     * second mind ids. Keeping that order is what lets restore hand each value back to the right
     * side.
     */
    public record Snapshot(
            UUID firstMindId,
            UUID secondMindId,
            UUID declaringMindId,
            long startTick,
            WarPhase phase,
            long phaseStartTick,
            long lastMeaningfulCombatTick,
            double pressure,
            long lastPhaseChangeTick,
            long firstUnitAttackPressureTick,
            long secondUnitAttackPressureTick,
            WarCampaignRecord.SideCounters firstSideCounters,
            WarCampaignRecord.SideCounters secondSideCounters,
            int firstExhaustion,
            int secondExhaustion,
            long firstTerritorialHoldSince,
            long secondTerritorialHoldSince,
            long lastBackgroundResolutionTick
    ) {
        /**
         * Only the mind ids are mandatory. A missing phase becomes MOBILIZATION and missing
         * counters become SideCounters.EMPTY, so an older or partial save still loads.
         */
        public Snapshot {
            Objects.requireNonNull(firstMindId, "firstMindId");
            Objects.requireNonNull(secondMindId, "secondMindId");
            phase = phase == null ? WarPhase.MOBILIZATION : phase;
            firstSideCounters = firstSideCounters == null ? WarCampaignRecord.SideCounters.EMPTY : firstSideCounters;
            secondSideCounters = secondSideCounters == null ? WarCampaignRecord.SideCounters.EMPTY : secondSideCounters;
        }

        /**
         * This is the sort key used by sortForSave; it is the same key MindConflictRules uses to
         * name the pair.
         */
        public String pairKey() {
            return MindConflictRules.pairKey(firstMindId, secondMindId);
        }
    }

    /**
     * A null campaign throws NullPointerException rather than giving an empty snapshot.
     */
    public static Snapshot snapshot(WarCampaignRecord campaign) {
        Objects.requireNonNull(campaign, "campaign");
        UUID first = campaign.firstMindId();
        UUID second = campaign.secondMindId();
        return new Snapshot(
                first,
                second,
                campaign.declaringMindId(),
                campaign.startTick(),
                campaign.phase(),
                campaign.phaseStartTick(),
                campaign.lastMeaningfulCombatTick(),
                campaign.pressure(),
                campaign.lastPhaseChangeTick(),
                campaign.lastUnitAttackPressureTick(first),
                campaign.lastUnitAttackPressureTick(second),
                campaign.sideCounters(first),
                campaign.sideCounters(second),
                campaign.exhaustion(first),
                campaign.exhaustion(second),
                campaign.territorialHoldSince(first),
                campaign.territorialHoldSince(second),
                campaign.lastBackgroundResolutionTick());
    }

    /**
     * The record is created first because each per-side setter below is keyed by a mind id the
     * record must already know. Unlike WarCampaignLifecycleRules.create, an
     * IllegalArgumentException from the factory is not caught here, so it reaches the caller.
     */
    public static WarCampaignRecord restore(Snapshot snapshot) {
        Objects.requireNonNull(snapshot, "snapshot");
        WarCampaignRecord campaign = WarCampaignRecord.create(snapshot.firstMindId(), snapshot.secondMindId(),
                snapshot.declaringMindId(), snapshot.startTick());
        UUID first = snapshot.firstMindId();
        UUID second = snapshot.secondMindId();
        // The setters overwrite whatever state create put in, including the phase and timers it
        // started from startTick.
        campaign.setPhase(snapshot.phase());
        campaign.setPhaseStartTick(snapshot.phaseStartTick());
        campaign.setLastMeaningfulCombatTick(snapshot.lastMeaningfulCombatTick());
        campaign.setPressure(snapshot.pressure());
        campaign.setLastPhaseChangeTick(snapshot.lastPhaseChangeTick());
        campaign.setLastUnitAttackPressureTick(first, snapshot.firstUnitAttackPressureTick());
        campaign.setLastUnitAttackPressureTick(second, snapshot.secondUnitAttackPressureTick());
        campaign.setSideCounters(first, snapshot.firstSideCounters());
        campaign.setSideCounters(second, snapshot.secondSideCounters());
        campaign.setExhaustion(first, snapshot.firstExhaustion());
        campaign.setExhaustion(second, snapshot.secondExhaustion());
        campaign.setTerritorialHoldSince(first, snapshot.firstTerritorialHoldSince());
        campaign.setTerritorialHoldSince(second, snapshot.secondTerritorialHoldSince());
        campaign.setLastBackgroundResolutionTick(snapshot.lastBackgroundResolutionTick());
        return campaign;
    }

    /**
     * A null or empty collection gives an immutable empty list. Null entries are skipped rather
     * than failing the save.
     */
    public static List<Snapshot> sortForSave(Collection<WarCampaignRecord> campaigns) {
        if (campaigns == null || campaigns.isEmpty()) {
            return List.of();
        }
        // Sorting by pair key makes two saves of the same campaigns come out identical whatever
        // collection they came from.
        return campaigns.stream()
                .filter(Objects::nonNull)
                .map(WarCampaignPersistenceRules::snapshot)
                .sorted(Comparator.comparing(Snapshot::pairKey))
                .toList();
    }
}
