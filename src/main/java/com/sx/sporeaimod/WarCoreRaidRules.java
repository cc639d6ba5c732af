/*
 * Stateless rules for a core raid: whether one may start, which observed proto near a scout counts
 * as the enemy core, how the phase may move forward, and how unit prices and nutrient payments are
 * computed. Callers gather world facts into the records here and apply the results themselves;
 * nothing here reads or changes game state.
 */
package com.sx.sporeaimod;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

/** Pure policy for discovering and later moving against the enemy core. */
public final class WarCoreRaidRules {
    private WarCoreRaidRules() {
    }

    /**
     * Phases move forward one step at a time from SCOUTING through LOCATED and DEPLOYING to
     * COMPLETE; any non-terminal phase can go to CANCELLED.
     */
    public enum Phase { SCOUTING, LOCATED, DEPLOYING, COMPLETE, CANCELLED }

    /** A concrete proto observation, not the enemy mind itself. */
    public record CoreFact(UUID entityId, UUID mindId, String dimension,
                           double x, double y, double z, boolean trackedProto, boolean alive) {
    }

    /** No match or several distinct matches yield empty; coordinates are never blended. */
    public static Optional<CoreFact> detect(UUID expectedMind, String dimension,
                                            double scoutX, double scoutY, double scoutZ,
                                            double radius, List<CoreFact> observations) {
        // The radius must lie in (0, 128], and non-finite scout coordinates refuse detection
        // outright.
        if (expectedMind == null || dimension == null || observations == null
                || !Double.isFinite(radius) || radius <= 0 || radius > 128
                || !Double.isFinite(scoutX) || !Double.isFinite(scoutY) || !Double.isFinite(scoutZ)) {
            return Optional.empty();
        }
        CoreFact found = null;
        for (CoreFact fact : observations) {
            // Observations from other minds or dimensions, untracked ones and dead ones are
            // skipped.
            if (fact == null || fact.entityId() == null || !expectedMind.equals(fact.mindId())
                    || !dimension.equals(fact.dimension()) || !fact.trackedProto() || !fact.alive()) {
                continue;
            }
            double dx = fact.x() - scoutX;
            double dy = fact.y() - scoutY;
            double dz = fact.z() - scoutZ;
            // Compares squared distances and never takes a square root. For a scout at the origin
            // with radius 10, a fact at (6, 0, 8) gives 36 + 64 = 100, which is inside. An
            // overflow to infinity is skipped.
            double squared = dx * dx + dy * dy + dz * dz;
            if (!Double.isFinite(squared) || squared > radius * radius) continue;
            // A repeat of an equal observation counts as the same match, but any differing second
            // match makes the result ambiguous and empty.
            if (found != null && !found.equals(fact)) return Optional.empty();
            found = fact;
        }
        return Optional.ofNullable(found);
    }

    public record Tuning(boolean enabled, int scoutCost, int weakNutrients, int weakStrength,
                         long weaknessStableTicks, int maxConcurrent) {
        public Tuning {
            if (scoutCost < 1 || weakNutrients < 0 || weakStrength < 0
                    || weaknessStableTicks < 1 || maxConcurrent < 1 || maxConcurrent > 16) {
                throw new IllegalArgumentException("invalid raid tuning");
            }
        }

        public static Tuning defaults() {
            // Defaults: enabled, scout cost 100, weak at or below 200 nutrients and strength 6,
            // weak for 200 ticks, at most 4 concurrent raids.
            return new Tuning(true, 100, 200, 6, 200, 4);
        }
    }

    public record StartFacts(UUID source, UUID target, UUID campaign, boolean live,
                             boolean conflict, boolean recoveryProtected,
                             boolean knownLoadedRegion, int sourceNutrients,
                             boolean playerOrder, boolean playerAuthorized,
                             boolean strengthComplete, int enemyStrength,
                             int enemyNutrients, long weakForTicks,
                             boolean pending, int activeTasks,
                             long now, long cooldownUntil) {
    }

    /** A player order bypasses the weakness checks, but not the other preconditions. */
    public static boolean canStart(StartFacts facts, Tuning tuning) {
        // These checks apply to every start, ordered or not. With maxConcurrent 4, a fifth raid is
        // refused when activeTasks is 4, and a start is refused while now is before cooldownUntil.
        if (facts == null || tuning == null || !tuning.enabled()
                || facts.source() == null || facts.target() == null
                || facts.source().equals(facts.target())
                || !WarStrategyFactRules.campaignIdFor(facts.source(), facts.target())
                .equals(facts.campaign())
                || !facts.live() || !facts.conflict() || facts.recoveryProtected()
                || !facts.knownLoadedRegion()
                || facts.sourceNutrients() < tuning.scoutCost() || facts.pending()
                || facts.activeTasks() < 0 || facts.activeTasks() >= tuning.maxConcurrent()
                || facts.now() < 0 || facts.now() < facts.cooldownUntil()) return false;
        // A player order skips the weakness checks, and its result then depends only on
        // authorization.
        if (facts.playerOrder()) return facts.playerAuthorized();
        // An automatic start needs complete strength data and an enemy at or below both thresholds
        // for long enough. With the defaults, strength 6, 200 nutrients and 200 weak ticks pass;
        // strength 7 fails.
        return facts.strengthComplete()
                && facts.enemyStrength() >= 0
                && facts.enemyStrength() <= tuning.weakStrength()
                && facts.enemyNutrients() >= 0
                && facts.enemyNutrients() <= tuning.weakNutrients()
                && facts.weakForTicks() >= tuning.weaknessStableTicks();
    }

    /**
     * Moves forward at most one step. A skipped or backward request leaves the phase unchanged, so
     * SCOUTING asked for DEPLOYING stays SCOUTING.
     */
    public static Phase advance(Phase current, Phase requested) {
        if (current == null || requested == null) throw new IllegalArgumentException("missing phase");
        // Terminal phases absorb every request, including CANCELLED.
        if (current == Phase.COMPLETE || current == Phase.CANCELLED) return current;
        if (requested == Phase.CANCELLED) return requested;
        return switch (current) {
            case SCOUTING -> requested == Phase.LOCATED ? requested : current;
            case LOCATED -> requested == Phase.DEPLOYING ? requested : current;
            case DEPLOYING -> requested == Phase.COMPLETE ? requested : current;
            default -> current;
        };
    }

    public static int unitCost(int base, double multiplier) {
        if (base < 1 || !Double.isFinite(multiplier) || multiplier < 1) {
            throw new IllegalArgumentException("invalid unit price");
        }
        // The product is computed as a double, rounded up and clamped to int range; base 10 with
        // multiplier 1.25 gives 12.5, which rounds up to 13.
        return (int) Math.min(Integer.MAX_VALUE, Math.ceil(base * multiplier));
    }

    /**
     * The cost is checked even when nothing spawned. With 150 nutrients and cost 100, a spawn
     * leaves 50 and no spawn leaves 150.
     */
    public static int settle(int nutrients, int cost, boolean spawned) {
        if (nutrients < 0 || cost < 1 || spawned && cost > nutrients) {
            throw new IllegalArgumentException("invalid settlement");
        }
        return spawned ? nutrients - cost : nutrients;
    }
}
