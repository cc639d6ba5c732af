/*
 * Resolves one round of a war campaign for the fronts and detachments that are not physically
 * loaded, and returns the strength changes as a WarBackgroundResult. It first builds a set of
 * excluded front ids: loaded fronts, plus fronts holding a loaded detachment or a returning
 * detachment that is not destroyed. That set filters both fronts and detachments, and
 * WarStrengthLedger totals each side's strength from what is left. A mixed seed then gives a
 * front-control shift and casualties for each side. isDue tells callers when the next round is
 * due.
 */
package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public final class WarBackgroundSimulator {
    private WarBackgroundSimulator() {}

    /**
     * The interval is set in seconds and turned into ticks at 20 per second. For example, 30
     * seconds is 600 ticks, so with lastResolvedTick 1000 a round is due from now 1600. A negative
     * last tick counts from 0, and a null tuning is never due.
     */
    public static boolean isDue(long lastResolvedTick, long now, WarTheaterConfig.Tuning tuning) {
        if (tuning == null) {
            return false;
        }
        final long intervalTicks = tuning.backgroundIntervalSeconds() * 20L;
        return now - Math.max(0L, lastResolvedTick) >= intervalTicks;
    }

    /**
     * Delegates with no loaded fronts and no loaded detachments, so every front and detachment of
     * the campaign can take part.
     */
    public static WarBackgroundResult simulate(WarCampaignRecord campaign,
                                               List<WarFrontRecord> fronts,
                                               List<WarDetachmentRecord> detachments,
                                               long seed,
                                               long now,
                                               WarTheaterConfig.Tuning tuning) {
        return simulate(campaign, fronts, detachments, Set.of(), seed, now, tuning);
    }

    /**
     * Delegates with no loaded detachments.
     */
    public static WarBackgroundResult simulate(WarCampaignRecord campaign,
                                               List<WarFrontRecord> fronts,
                                               List<WarDetachmentRecord> detachments,
                                               Set<UUID> loadedFrontIds,
                                               long seed,
                                               long now,
                                               WarTheaterConfig.Tuning tuning) {
        return simulate(campaign, fronts, detachments, loadedFrontIds, Set.of(), seed, now, tuning);
    }

    public static WarBackgroundResult simulate(WarCampaignRecord campaign,
                                               List<WarFrontRecord> fronts,
                                               List<WarDetachmentRecord> detachments,
                                               Set<UUID> loadedFrontIds,
                                               Set<UUID> loadedDetachmentIds,
                                               long seed,
                                               long now,
                                               WarTheaterConfig.Tuning tuning) {
        // A missing tuning, a disabled simulation or a null campaign gives an unchanged result.
        // Its campaign id is null only when the campaign itself is null.
        if (tuning == null
                || !tuning.backgroundSimulationEnabled()
                || campaign == null) {
            return WarBackgroundResult.unchanged(campaign == null
                    ? null
                    : WarStrategyFactRules.campaignIdFor(
                    campaign.firstMindId(), campaign.secondMindId()), now);
        }

        final UUID campaignId = WarStrategyFactRules.campaignIdFor(
                campaign.firstMindId(), campaign.secondMindId());
        final String campaignPairKey = MindConflictRules.pairKey(
                campaign.firstMindId(), campaign.secondMindId());
        // The same excluded set filters fronts and detachments, so a front held out of the round
        // also holds out the detachments assigned to it.
        final Set<UUID> excluded = excludedFrontIds(
                detachments, loadedFrontIds, loadedDetachmentIds);
        final List<WarFrontRecord> eligibleFronts =
                unloadedFronts(fronts, campaignPairKey, excluded);
        final List<WarDetachmentRecord> eligibleDetachments =
                unloadedDetachments(detachments, campaignId, excluded, loadedDetachmentIds);
        final int firstStrength = sideStrength(
                campaign.firstMindId(), campaign, eligibleFronts, eligibleDetachments);
        final int secondStrength = sideStrength(
                campaign.secondMindId(), campaign, eligibleFronts, eligibleDetachments);
        // The seed is mixed with the campaign start tick and the current tick. The same inputs
        // always give the same result, and rounds at different ticks draw different values.
        long state = mix(seed ^ campaign.startTick() ^ now);

        // floorMod by 21 gives 0 to 20, and subtracting 10 gives a shift from -10 to +10. For
        // example, a low word of -5 gives floorMod 16, so the shift is +6. The shift is 0 only by
        // chance, unless both sides have no strength.
        final int frontControlDelta = firstStrength == 0 && secondStrength == 0
                ? 0
                : Math.floorMod((int) state, 21) - 10;

        // Casualties are capped by the side's own strength and drawn from separate bit ranges.
        final int firstCasualty = firstStrength == 0
                ? 0
                : (int) Math.floorMod(state >>> 8, firstStrength + 1L);
        // For a strength of 4 the modulus is 5, so this side loses between 0 and 4.
        final int secondCasualty = secondStrength == 0
                ? 0
                : (int) Math.floorMod(state >>> 16, secondStrength + 1L);

        // Casualties are negated into strength deltas, first mind before second, followed by the
        // front-control shift.
        return new WarBackgroundResult(
                campaignId,
                now,
                -firstCasualty,
                -secondCasualty,
                frontControlDelta);
    }

    public static List<WarFrontRecord> unloadedFronts(List<WarFrontRecord> fronts,
                                                      String campaignPairKey,
                                                      Set<UUID> loadedFrontIds) {
        // A null or empty front list, or a null pair key, yields an empty list.
        if (fronts == null || fronts.isEmpty() || campaignPairKey == null) {
            return List.of();
        }

        final Set<UUID> loaded = loadedFrontIds == null ? Set.of() : loadedFrontIds;
        final List<WarFrontRecord> eligible = new ArrayList<>();

        for (WarFrontRecord front : fronts) {
            // A front with a null id cannot match the loaded set, so it is kept whenever its pair
            // key matches.
            if (front != null
                    && campaignPairKey.equals(front.campaignPairKey())
                    && (front.frontId() == null || !loaded.contains(front.frontId()))) {
                eligible.add(front);
            }
        }

        // Null ids sort first and the rest sort by UUID order, so the result does not depend on
        // input order. The returned list cannot be modified.
        eligible.sort(Comparator.comparing(WarFrontRecord::frontId,
                Comparator.nullsFirst(Comparator.naturalOrder())));
        return List.copyOf(eligible);
    }

    public static Set<UUID> excludedFrontIds(List<WarDetachmentRecord> detachments,
                                             Set<UUID> loadedFrontIds,
                                             Set<UUID> loadedDetachmentIds) {
        // Working on a new set leaves the caller's loaded-front set untouched.
        final Set<UUID> excluded = new HashSet<>(
                loadedFrontIds == null ? Set.of() : loadedFrontIds);
        final Set<UUID> physical = loadedDetachmentIds == null ? Set.of() : loadedDetachmentIds;
        if (detachments != null) {
            for (WarDetachmentRecord detachment : detachments) {
                // && binds tighter than ||, so a detachment counts if it is loaded, or if it is
                // returning and not destroyed. The campaign is not checked here, so detachments
                // from any campaign in the list can exclude a front. A null front id adds nothing.
                if (detachment != null
                        && (physical.contains(detachment.detachmentId())
                        || detachment.state() == WarDetachmentState.RETURNING
                        && !detachment.isDestroyed())
                        && detachment.frontId() != null) {
                    excluded.add(detachment.frontId());
                }
            }
        }
        return Set.copyOf(excluded);
    }

    /**
     * Overload that treats no detachments as physically loaded.
     */
    public static List<WarDetachmentRecord> unloadedDetachments(
            List<WarDetachmentRecord> detachments,
            UUID campaignId,
            Set<UUID> loadedFrontIds) {
        return unloadedDetachments(detachments, campaignId, loadedFrontIds, Set.of());
    }

    public static List<WarDetachmentRecord> unloadedDetachments(
            List<WarDetachmentRecord> detachments,
            UUID campaignId,
            Set<UUID> loadedFrontIds,
            Set<UUID> loadedDetachmentIds) {
        if (detachments == null || detachments.isEmpty() || campaignId == null) {
            return List.of();
        }
        // simulate already passes the excluded set as loadedFrontIds. Running the union again with
        // the same detachments adds only ids that are already present.
        final Set<UUID> loaded = excludedFrontIds(
                detachments, loadedFrontIds, loadedDetachmentIds);
        final Set<UUID> physical = loadedDetachmentIds == null ? Set.of() : loadedDetachmentIds;
        final List<WarDetachmentRecord> eligible = new ArrayList<>();
        for (WarDetachmentRecord detachment : detachments) {
            // A returning detachment is dropped even when destroyed, and a loaded detachment is
            // dropped even when its front is not excluded. A null front id keeps the detachment.
            if (detachment != null
                    && campaignId.equals(detachment.campaignId())
                    && !physical.contains(detachment.detachmentId())
                    && detachment.state() != WarDetachmentState.RETURNING
                    && (detachment.frontId() == null
                    || !loaded.contains(detachment.frontId()))) {
                eligible.add(detachment);
            }
        }
        // The list is ordered with the ledger's own comparator before being copied into an
        // unmodifiable list.
        eligible.sort(WarStrengthLedger.STRONGEST_FIRST);
        return List.copyOf(eligible);
    }

    static int sideStrength(UUID mindId,
                            WarCampaignRecord campaign,
                            List<WarFrontRecord> eligibleFronts,
                            List<WarDetachmentRecord> eligibleDetachments) {
        return WarStrengthLedger.forSide(
                campaign, mindId, eligibleFronts, eligibleDetachments).total();
    }

    /**
     * Each shift-xor folds high bits into low bits before the next multiply. This makes the low
     * and middle bit ranges read by simulate depend on the whole input value.
     */
    private static long mix(long value) {
        long mixed = value ^ 0x9E3779B97F4A7C15L;
        mixed ^= mixed >>> 33;
        mixed *= 0xFF51AFD7ED558CCDL;
        mixed ^= mixed >>> 33;
        mixed *= 0xC4CEB9FE1A85EC53L;
        mixed ^= mixed >>> 33;
        return mixed;
    }
}
