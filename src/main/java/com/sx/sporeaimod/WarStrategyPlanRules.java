package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/**
 * Pure campaign strategy policy rules.
 *
 * <p>Every method here is a pure function of its arguments and reads or mutates
 * no engine state:
 *
 * <ul>
 *   <li>the canonical action ordering used to replay legal actions
 *       deterministically;</li>
 *   <li>the plan-refresh rule ({@link #isExpired});</li>
 *   <li>the conservative fallback;</li>
 *   <li>the doctrine scorer (legal-action filter first, then argmax over the
 *       filtered set).</li>
 * </ul>
 */
public final class WarStrategyPlanRules {
    private WarStrategyPlanRules() {
    }

    /**
     * The fixed conservative fallback preference order used by
     * {@link #conservativeFallback}.
     */
    private static final List<WarStrategyAction> CONSERVATIVE_PREFERENCE = List.of(
            WarStrategyAction.PROTECT_RECOVERY,
            WarStrategyAction.FORTIFY,
            WarStrategyAction.RETREAT_REGROUP,
            WarStrategyAction.RECONNOITER);

    /**
     * Canonical ordering of all actions — the declaration order of
     * {@link WarStrategyAction}. Used to replay legal actions in a fixed order
     * regardless of the caller's iteration order.
     */
    private static final List<WarStrategyAction> CANONICAL_ORDER =
            List.of(WarStrategyAction.values());

    // ────────────────────────────────────────────────────────────────────
    // Lifecycle — staleness
    // ────────────────────────────────────────────────────────────────────

    /**
     * Whether an adopted plan is stale and must be re-decided.
     *
     * <p>A plan is stale when at least {@code minimumIntervalTicks} have elapsed
     * since {@link WarStrategyPlan#decidedAtTick}. The rule reads nothing but
     * {@code decidedAtTick}, {@code nowTick} and the interval.
     *
     * @param plan                  the adopted plan (non-null)
     * @param nowTick               the current sim tick
     * @param minimumIntervalTicks  the configured refresh interval in ticks
     * @return {@code true} once {@code nowTick - decidedAtTick >= minimumIntervalTicks},
     *     or always when the interval is non-positive
     */
    public static boolean isExpired(WarStrategyPlan plan, long nowTick, long minimumIntervalTicks) {
        Objects.requireNonNull(plan, "plan");
        if (minimumIntervalTicks <= 0L) {
            // A non-positive interval means "re-decide every opportunity".
            return true;
        }
        return (nowTick - plan.decidedAtTick()) >= minimumIntervalTicks;
    }

    // ────────────────────────────────────────────────────────────────────
    // Legal-action selection & conservative fallback
    // ────────────────────────────────────────────────────────────────────

    /**
     * Replays the (possibly unordered) set of legal actions in the canonical
     * action order. The same membership always yields the same list regardless
     * of {@code actions} iteration order.
     *
     * @param actions the legal actions, in any order (non-null)
     * @return an unmodifiable list of those legal actions in canonical order
     */
    public static List<WarStrategyAction> canonicalLegalActions(Collection<WarStrategyAction> actions) {
        Objects.requireNonNull(actions, "actions");
        List<WarStrategyAction> ordered = new ArrayList<>();
        for (WarStrategyAction action : CANONICAL_ORDER) {
            if (actions.contains(action)) {
                ordered.add(action);
            }
        }
        return List.copyOf(ordered);
    }

    /**
     * Picks the conservative fallback action from a legal-action set: walks the
     * conservative preference order and returns the first member of
     * {@code legalActions}, otherwise {@link WarStrategyPlan#CONSERVATIVE_ACTION}.
     *
     * @param legalActions the engine-supplied legal set (may be null or empty)
     * @return the first conservative-preference action in {@code legalActions},
     *     otherwise {@link WarStrategyPlan#CONSERVATIVE_ACTION}
     */
    public static WarStrategyAction conservativeFallback(Collection<WarStrategyAction> legalActions) {
        if (legalActions != null) {
            for (WarStrategyAction preferred : CONSERVATIVE_PREFERENCE) {
                if (legalActions.contains(preferred)) {
                    return preferred;
                }
            }
        }
        return WarStrategyPlan.CONSERVATIVE_ACTION;
    }

    // ────────────────────────────────────────────────────────────────────
    // Doctrine scoring + legal-action filter
    // ────────────────────────────────────────────────────────────────────

    /**
     * The doctrine score for one action, treating every action as legal.
     *
     * @param action    the candidate action
     * @param doctrine  the declared doctrine profile ({@code null} degrades to
     *                  {@link WarStrategyDoctrine#NEUTRAL})
     * @param intelMass intelligence level, clamped to {@code [0,1]}
     * @return a finite score in {@code [0,1]}
     */
    public static double doctrineScore(WarStrategyAction action,
                                       WarStrategyDoctrine doctrine,
                                       double intelMass) {
        Objects.requireNonNull(action, "action");
        return doctrineScore(action, doctrine, intelMass, List.of(WarStrategyAction.values()));
    }

    /**
     * The doctrine score for one action, filtered by the engine's declared legal
     * set: an action not declared legal scores {@code 0}. A null or empty
     * {@code legalActions} declares nothing legal, so every action scores
     * {@code 0}.
     *
     * @param action       the candidate action
     * @param doctrine     the declared doctrine profile ({@code null} degrades to
     *                     {@link WarStrategyDoctrine#NEUTRAL})
     * @param intelMass    intelligence level, clamped to {@code [0,1]}; non-finite
     *                     values count as {@code 0}
     * @param legalActions the engine-declared legal set
     * @return {@code 0} when {@code action} is not declared legal, otherwise the
     *     finite doctrine score in {@code [0,1]}
     */
    public static double doctrineScore(WarStrategyAction action,
                                       WarStrategyDoctrine doctrine,
                                       double intelMass,
                                       Collection<WarStrategyAction> legalActions) {
        Objects.requireNonNull(action, "action");
        if (legalActions == null || !legalActions.contains(action)) {
            return 0.0D;
        }
        WarStrategyDoctrine d = doctrine == null ? WarStrategyDoctrine.NEUTRAL : doctrine;
        double intel = Double.isFinite(intelMass) ? Math.max(0.0D, Math.min(1.0D, intelMass)) : 0.0D;
        return clampUnit(profileScore(action, d, intel));
    }

    /**
     * Raw doctrine-profile term for one action. Feint and supply flanking scale
     * with intelligence; reconnoitering is favoured when intelligence is low.
     */
    private static double profileScore(WarStrategyAction action, WarStrategyDoctrine doctrine, double intel) {
        double aggression = doctrine.aggression();
        double caution = doctrine.caution();
        double deception = doctrine.deception();
        double territoriality = doctrine.territoriality();
        double casualtyTolerance = doctrine.casualtyTolerance();
        double calamityWillingness = doctrine.calamityWillingness();

        return switch (action) {
            case ASSAULT_FRONT, SIEGE_CORE, CORE_RAID -> 0.35D + 0.50D * aggression + 0.15D * casualtyTolerance;
            case LAST_STAND -> 0.20D * aggression + 0.50D * casualtyTolerance + 0.30D * calamityWillingness;
            case COMMIT_CALAMITY -> 0.70D * calamityWillingness + 0.30D * aggression;
            case FEINT -> (0.30D + 0.70D * deception) * intel;
            case FLANK_SUPPLY -> (0.25D + 0.75D * deception) * intel;
            case RECONNOITER -> 0.30D + 0.40D * caution + 0.30D * (1.0D - intel);
            case FORTIFY, BUILD_OUTPOST, BUILD_RESOURCE_NODE -> 0.30D + 0.45D * caution + 0.25D * territoriality;
            case PROTECT_RECOVERY -> 0.30D + 0.40D * caution + 0.30D * (1.0D - casualtyTolerance);
            case RETREAT_REGROUP -> 0.35D + 0.45D * caution + 0.20D * (1.0D - casualtyTolerance);
            case CONSERVE_RESOURCES -> 0.30D + 0.40D * caution + 0.30D * (1.0D - aggression);
            case REINFORCE -> 0.30D + 0.35D * territoriality + 0.35D * caution;
            case SEEK_TRUCE -> 0.30D + 0.40D * caution + 0.30D * (1.0D - casualtyTolerance);
            case ACCEPT_SURRENDER -> 0.40D + 0.30D * caution + 0.30D * (1.0D - casualtyTolerance);
        };
    }

    /**
     * Deterministic argmax over the engine's declared legal set under a doctrine
     * profile. Only legal actions are scored, and ties break by the canonical
     * action order via strictly-greater comparison — the earliest legal action
     * wins. The same inputs always yield the same action regardless of
     * {@code legalActions} iteration order. An absent or empty legal set returns
     * the conservative fallback.
     *
     * @param legalActions the engine-declared legal set (may be null)
     * @param doctrine     the declared doctrine profile
     * @param intelMass    intelligence level in {@code [0,1]}
     * @return the highest-scoring legal action, conservative fallback when none
     */
    public static WarStrategyAction chooseBest(Collection<WarStrategyAction> legalActions,
                                               WarStrategyDoctrine doctrine,
                                               double intelMass) {
        List<WarStrategyAction> legal = canonicalLegalActions(legalActions == null ? List.of() : legalActions);
        if (legal.isEmpty()) {
            // With nothing declared legal the conservative fallback stands in.
            return conservativeFallback(List.of());
        }
        Map<WarStrategyAction, Double> scores = new LinkedHashMap<>();
        for (WarStrategyAction action : legal) {
            scores.put(action, doctrineScore(action, doctrine, intelMass, legal));
        }
        WarStrategyAction best = legal.get(0);
        double bestScore = scores.get(best);
        for (WarStrategyAction action : legal) {
            // Strict > keeps the earlier canonical action on ties.
            double score = scores.get(action);
            if (score > bestScore) {
                best = action;
                bestScore = score;
            }
        }
        return best;
    }

    /**
     * The sentinel campaign identity used when the campaign id is absent: the
     * all-zero UUID.
     */
    public static UUID fallbackCampaignId() {
        return FALLBACK_CAMPAIGN_ID;
    }

    /** The sentinel mind identity used when the mind id is absent. */
    public static UUID fallbackMindId() {
        return FALLBACK_MIND_ID;
    }

    /** The all-zero campaign sentinel (see fallbackCampaignId). */
    private static final UUID FALLBACK_CAMPAIGN_ID = new UUID(0L, 0L);

    /** The mind sentinel (see fallbackMindId). */
    private static final UUID FALLBACK_MIND_ID = new UUID(0L, 1L);

    private static double clampUnit(double value) {
        if (!Double.isFinite(value)) {
            return 0.0D;
        }
        return Math.max(0.0D, Math.min(1.0D, value));
    }
}
