/*
 * Turns one mind's raw war facts into a strategy snapshot and a bounded list of enemy node targets
 * for a single campaign. assemble first checks that the mind is one of the campaign's two minds.
 * It then keeps only fronts whose pair key matches the mind and its opponent, and sums that side's
 * committed and reserve strength. It filters observations to those visible to the mind and derives
 * the legal actions from all of these. Every UUID list it emits has no duplicates or nulls and is
 * sorted in UUID order, so shuffled input facts give the same output.
 */
package com.sx.sporeaimod;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

public final class WarStrategyFactRules {
    /**
     * Upper bound on the candidate target list; after sorting, only the lowest UUIDs are kept.
     */
    public static final int MAX_CANDIDATE_TARGETS = 8;
    /**
     * Prefix hashed together with the pair key; changing it changes every derived campaign id.
     */
    private static final String CAMPAIGN_NAMESPACE = "spore_ai:war_campaign/";

    private WarStrategyFactRules() {
    }

    /**
     * Builds a name-based (MD5, version 3) UUID from the prefix plus the pair key, so the same two
     * minds always map to the same id. A null mind or a mind paired with itself gets the shared
     * fallback id instead.
     */
    public static UUID campaignIdFor(UUID firstMindId, UUID secondMindId) {
        if (firstMindId == null || secondMindId == null || firstMindId.equals(secondMindId)) {
            return WarStrategyPlanRules.fallbackCampaignId();
        }
        String value = CAMPAIGN_NAMESPACE + MindConflictRules.pairKey(firstMindId, secondMindId);
        return UUID.nameUUIDFromBytes(value.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Raw inputs gathered by the caller; assemble only null-checks the record, its campaign and
     * its mind id, and reads the rest as given.
     */
    public record Facts(
            WarCampaignRecord campaign,
            UUID mindId,
            double exhaustion,
            List<UUID> suppliedNodeIds,
            List<WarFrontRecord> fronts,
            List<WarObservationRecord> observations,
            int nutrientPoints,
            WarTuning tuning,
            MindPersonalityProfile personality,
            WarStrategyAction cachedPlanAction,
            WarStrategyAction forbiddenAction,
            boolean recoveryDefended,
            boolean calamityAvailable,
            boolean truceLegal,
            boolean surrenderLegal,
            boolean lastStandLegal,
            long nowTick,
            long observationFreshnessTicks) {
    }

    public record Assembled(WarSituationSnapshot snapshot, List<UUID> candidateTargetIds) {
        /**
         * A null target list becomes an empty immutable list; List.copyOf throws on null elements,
         * which candidateTargets never produces.
         */
        public Assembled {
            candidateTargetIds = candidateTargetIds == null ? List.of() : List.copyOf(candidateTargetIds);
        }
    }

    /**
     * Same as the two-argument form with core raids treated as illegal.
     */
    public static Optional<Assembled> assemble(Facts facts) {
        return assemble(facts, false);
    }

    /**
     * Yields empty when facts, the campaign or the mind id is null, or when the mind belongs to
     * neither side of the campaign.
     */
    public static Optional<Assembled> assemble(Facts facts, boolean coreRaidLegal) {
        if (facts == null || facts.campaign() == null || facts.mindId() == null) {
            return Optional.empty();
        }
        WarCampaignRecord campaign = facts.campaign();
        UUID mindId = facts.mindId();
        if (!mindId.equals(campaign.firstMindId()) && !mindId.equals(campaign.secondMindId())) {
            return Optional.empty();
        }
        // The membership check above guarantees that the opponent is the other side of the
        // campaign.
        UUID opponentMindId = mindId.equals(campaign.firstMindId()) ? campaign.secondMindId() : campaign.firstMindId();
        List<WarFrontRecord> fronts = campaignFronts(facts.fronts(), mindId, opponentMindId);
        int committedStrength = 0;
        int reserveStrength = 0;
        // The asking mind may be the first or the second side of each front. For example, if it is
        // second on a front with secondCommittedStrength 5 and secondReserve 2, then 5 and 2 are
        // added.
        for (WarFrontRecord front : fronts) {
            boolean askingSideIsFirst = mindId.equals(front.firstMindId());
            committedStrength += askingSideIsFirst ? front.firstCommittedStrength() : front.secondCommittedStrength();
            reserveStrength += askingSideIsFirst ? front.firstReserve() : front.secondReserve();
        }
        // The uncapped visible list feeds the enemy-mind list and the NODE and CORE checks. Only
        // the capped list below goes into the snapshot.
        List<WarObservationRecord> ownObservations = WarObservationRules.visibleObservations(
                facts.observations(),
                mindId,
                facts.nowTick(),
                facts.observationFreshnessTicks());
        List<WarObservationRecord> observations = WarObservationRules.enforceSubjectCap(
                ownObservations,
                12);
        List<UUID> suppliedNodeIds = sortedDistinct(facts.suppliedNodeIds());
        List<UUID> visibleEnemyMindIds = visibleEnemyMinds(opponentMindId, ownObservations);
        List<UUID> candidateTargetIds = candidateTargets(fronts, mindId);
        // Supplied territory means at least one supplied node, and an active front means at least
        // one front in this campaign. The forbidden action is dropped even if its rule holds.
        List<WarStrategyAction> legalActions = WarStrategyLegalityRules.legalActions(new WarStrategyLegalityRules.Facts(
                !suppliedNodeIds.isEmpty(),
                facts.recoveryDefended(),
                reserveStrength,
                !fronts.isEmpty(),
                hasKind(ownObservations, WarObservationKind.NODE),
                hasKind(ownObservations, WarObservationKind.CORE),
                facts.calamityAvailable(),
                facts.truceLegal(),
                facts.surrenderLegal(),
                facts.lastStandLegal(),
                coreRaidLegal), facts.forbiddenAction());
        // The campaign id is recomputed from the campaign's two mind ids, and the predicate marks
        // observations made by this mind.
        WarSituationSnapshot snapshot = WarSituationSnapshot.create(
                campaignIdFor(campaign.firstMindId(), campaign.secondMindId()),
                mindId,
                campaign.phase(),
                campaign.pressure(),
                facts.exhaustion(),
                suppliedNodeIds,
                committedStrength,
                reserveStrength,
                nutrientBand(facts.nutrientPoints(), facts.tuning()),
                visibleEnemyMindIds,
                observations,
                legalActions,
                facts.cachedPlanAction(),
                facts.personality(),
                facts.nowTick(),
                observation -> mindId.equals(observation.observerMindId()));
        return Optional.of(new Assembled(snapshot, candidateTargetIds));
    }

    /**
     * The opponent is always listed, even with no observation of it, followed by every observed
     * subject mind.
     */
    private static List<UUID> visibleEnemyMinds(UUID opponentMindId, List<WarObservationRecord> ownObservations) {
        Set<UUID> enemies = new LinkedHashSet<>();
        if (opponentMindId != null) {
            enemies.add(opponentMindId);
        }
        for (WarObservationRecord observation : ownObservations) {
            if (observation != null && observation.subjectMindId() != null) {
                enemies.add(observation.subjectMindId());
            }
        }
        return sortedDistinct(enemies);
    }

    /**
     * Takes each front's node on the side opposite the asking mind. For example, 10 distinct enemy
     * nodes are sorted and cut to the 8 lowest.
     */
    private static List<UUID> candidateTargets(List<WarFrontRecord> fronts, UUID mindId) {
        Set<UUID> targets = new LinkedHashSet<>();
        for (WarFrontRecord front : fronts) {
            UUID enemyNodeId = mindId.equals(front.firstMindId()) ? front.secondNodeId() : front.firstNodeId();
            if (enemyNodeId != null) {
                targets.add(enemyNodeId);
            }
        }
        List<UUID> bounded = new ArrayList<>(targets.size());
        for (UUID target : sortedDistinct(targets)) {
            if (bounded.size() >= MAX_CANDIDATE_TARGETS) {
                break;
            }
            bounded.add(target);
        }
        return List.copyOf(bounded);
    }

    /**
     * Keeps only fronts whose pair key matches this mind pair, sorted by front id so that strength
     * sums and target order do not depend on input order.
     */
    private static List<WarFrontRecord> campaignFronts(
            List<WarFrontRecord> fronts,
            UUID mindId,
            UUID opponentMindId) {
        if (fronts == null || fronts.isEmpty()) {
            return List.of();
        }
        String pairKey = MindConflictRules.pairKey(mindId, opponentMindId);
        List<WarFrontRecord> scoped = new ArrayList<>(fronts.size());
        for (WarFrontRecord front : fronts) {
            if (front == null || !pairKey.equals(front.campaignPairKey())) {
                continue;
            }
            scoped.add(front);
        }
        scoped.sort(Comparator.comparing(WarFrontRecord::frontId, WarStrategyFactRules::compareIds));
        return List.copyOf(scoped);
    }

    private static boolean hasKind(List<WarObservationRecord> observations, WarObservationKind kind) {
        for (WarObservationRecord observation : observations) {
            if (observation != null && observation.kind() == kind) {
                return true;
            }
        }
        return false;
    }

    /**
     * Folds NONE and five nutrient tiers into four bands, with the two lowest and the two middle
     * tiers sharing a band.
     */
    private static WarNutrientBand nutrientBand(int nutrientPoints, WarTuning tuning) {
        return switch (WarMilitaryTierRules.nutrientTier(nutrientPoints, tuning)) {
            case NONE, TIER_1 -> WarNutrientBand.CRITICAL;
            case TIER_2, TIER_3 -> WarNutrientBand.SCARCE;
            case TIER_4 -> WarNutrientBand.ADEQUATE;
            case TIER_5 -> WarNutrientBand.PROSPEROUS;
        };
    }

    /**
     * Null or empty input gives an empty immutable list; null elements are skipped and the rest
     * are sorted ascending.
     */
    private static List<UUID> sortedDistinct(Collection<UUID> values) {
        if (values == null || values.isEmpty()) {
            return List.of();
        }
        Set<UUID> distinct = new LinkedHashSet<>();
        for (UUID value : values) {
            if (value != null) {
                distinct.add(value);
            }
        }
        List<UUID> sorted = new ArrayList<>(distinct);
        sorted.sort(WarStrategyFactRules::compareIds);
        return List.copyOf(sorted);
    }

    private static int compareIds(UUID left, UUID right) {
        return left.compareTo(right);
    }
}
