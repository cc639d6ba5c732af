/*
 * Builds a pursuit deployment plan from a nutrient pool, a player snapshot and candidate units.
 * threatTier rates the player from 0 to 4, and a provocation trigger raises that by one, up to 4.
 * tierPercent then turns the tier into a 5 to 25 percent share of nutrients as the budget. plan
 * fills up to remainingSlots greedily: for each slot it takes the highest-scoring affordable
 * candidate, and score weighs counter-roles, gaps in the leased units, repeat penalties and a
 * small seeded jitter.
 */
package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Proto 追击部署的纯函数组合策略：按玩家威胁档位划出养分预算，再在剩余槽位内贪心挑选候选单位。
 */
public final class ProtoPursuitCompositionPolicy {

    /**
     * 触发来源；挑衅会提升威胁档位，并偏好追击与重型单位。
     */
    public enum Trigger {
        NORMAL,
        PROVOCATION
    }

    /**
     * 规划所需的玩家战术读数。
     */
    public record PlayerSnapshot(double health,
                                 double maxHealth,
                                 double absorption,
                                 int armor,
                                 boolean sprinting,
                                 double movementSpeed,
                                 boolean inWater,
                                 boolean inCombat,
                                 double distance) {
    }

    /** 候选单位及其养分成本。 */
    public record Candidate(String entityId, int cost, UnitCombatProfile profile) {
    }

    /** 已租借的单位，用于鼓励补空缺角色而非重复主力。 */
    public record ExistingUnit(String entityId, UnitCombatProfile profile) {
    }

    private ProtoPursuitCompositionPolicy() {
    }

    /**
     * 输出有限贪心计划：预算、槽位或合法候选不足时返回空计划。
     */
    public static ProtoPursuitPlan plan(UUID mindId,
                                        PlayerSnapshot player,
                                        int nutrients,
                                        List<Candidate> candidates,
                                        List<ExistingUnit> leased,
                                        int remainingSlots,
                                        Trigger trigger,
                                        long seed) {
        // Negative nutrients or slots count as zero. A null player becomes a snapshot with 0 of 20
        // health and every flag off, which rates tier 0, or tier 1 under provocation.
        int safeNutrients = Math.max(0, nutrients);
        int safeSlots = Math.max(0, remainingSlots);
        PlayerSnapshot safePlayer = player == null
                ? new PlayerSnapshot(0.0D, 20.0D, 0.0D, 0, false, 0.0D, false, false, 0.0D)
                : player;
        Trigger safeTrigger = trigger == null ? Trigger.NORMAL : trigger;
        int tier = threatTier(safePlayer);
        if (safeTrigger == Trigger.PROVOCATION) {
            tier = Math.min(4, tier + 1);
        }
        // Example: 400 nutrients at tier 3 take 18 percent, a budget of 72; with provocation the
        // tier becomes 4 and the budget 100. Below 20 nutrients, a tier-0 budget floors to 0.
        int budget = Math.min(safeNutrients, percentage(safeNutrients, tierPercent(tier)));

        if (budget <= 0 || safeSlots <= 0 || candidates == null || candidates.isEmpty()) {
            return new ProtoPursuitPlan(budget, 0, List.of());
        }

        // Drops null candidates, those without a profile and those costing 0 or less, so every
        // pick consumes budget; the kept copies carry the normalized id.
        List<Candidate> legal = new ArrayList<>();
        for (Candidate candidate : candidates) {
            if (candidate != null && candidate.profile() != null && candidate.cost() > 0) {
                String entityId = normalizeSporeId(candidate.entityId());
                if (entityId != null) {
                    legal.add(new Candidate(entityId, candidate.cost(), candidate.profile()));
                }
            }
        }
        if (legal.isEmpty()) {
            return new ProtoPursuitPlan(budget, 0, List.of());
        }

        ExistingShape existing = ExistingShape.from(leased);
        List<ProtoPursuitPlan.PlannedUnit> units = new ArrayList<>();
        // Counts of picks per entity and per role within this plan, updated after each slot and
        // read by score as repeat penalties.
        Map<String, Integer> entityPicks = new HashMap<>();
        Map<UnitCombatProfile.Role, Integer> rolePicks = new HashMap<>();
        int spent = 0;

        // Each slot rescans every legal candidate, so the same entity can be picked again if its
        // penalised score still wins.
        for (int slot = 0; slot < safeSlots; slot++) {
            Candidate best = null;
            double bestScore = Double.NEGATIVE_INFINITY;
            int remainingBudget = budget - spent;
            for (Candidate candidate : legal) {
                if (candidate.cost() > remainingBudget) {
                    continue;
                }
                double score = score(safePlayer, candidate, existing, entityPicks, rolePicks,
                        safeTrigger, seed, mindId, slot, budget);
                // Because && binds tighter than ||, an equal score wins only with a
                // lexicographically smaller id, so ties resolve the same way whatever the list
                // order.
                if (best == null
                        || score > bestScore
                        || Double.compare(score, bestScore) == 0
                        && candidate.entityId().compareTo(best.entityId()) < 0) {
                    best = candidate;
                    bestScore = score;
                }
            }
            // Nothing fits the remaining budget, so the plan ends with fewer units than slots.
            if (best == null) {
                break;
            }
            units.add(new ProtoPursuitPlan.PlannedUnit(best.entityId(), best.cost()));
            spent += best.cost();
            entityPicks.merge(best.entityId(), 1, Integer::sum);
            rolePicks.merge(best.profile().role(), 1, Integer::sum);
        }

        return new ProtoPursuitPlan(budget, spent, units);
    }

    /** 根据生命、吸收、护甲与机动、战斗状态估算 0 到 4 的威胁档位。 */
    private static int threatTier(PlayerSnapshot player) {
        // A max health of zero or less falls back to 20 so the ratio stays defined.
        double maxHealth = player.maxHealth() > 0.0D ? player.maxHealth() : 20.0D;
        double healthRatio = clamp(player.health() / maxHealth, 0.0D, 1.5D);
        // Health ratio weighs up to 3, absorption up to 1.5 and armor up to 2.5; with the four
        // one-point flags the score ranges from 0 to 11.
        double score = healthRatio * 2.0D
                + clamp(player.absorption() / 10.0D, 0.0D, 1.5D)
                + clamp(player.armor() / 10.0D, 0.0D, 2.5D);
        if (player.sprinting()) {
            score += 1.0D;
        }
        if (player.movementSpeed() >= 0.20D) {
            score += 1.0D;
        }
        if (player.inCombat()) {
            score += 1.0D;
        }
        if (player.distance() >= 20.0D) {
            score += 1.0D;
        }
        // Example: full health (2.0), 10 armor (1.0), sprinting and in combat score 5.0, which is
        // tier 3; adding a distance of 20 makes 6.0, which is tier 4.
        if (score <= 1.0D) {
            return 0;
        }
        if (score <= 2.0D) {
            return 1;
        }
        if (score <= 3.5D) {
            return 2;
        }
        if (score <= 5.0D) {
            return 3;
        }
        return 4;
    }

    private static int tierPercent(int tier) {
        return switch (Math.max(0, Math.min(4, tier))) {
            case 0 -> 5;
            case 1 -> 8;
            case 2 -> 12;
            case 3 -> 18;
            default -> 25;
        };
    }

    private static int percentage(int value, int percent) {
        if (value <= 0 || percent <= 0) {
            return 0;
        }
        // The product is taken in long so large nutrient values cannot overflow before the
        // division, which floors: 50 at 5 percent gives 2.
        long scaled = (long) value * percent;
        return (int) Math.min(Integer.MAX_VALUE, scaled / 100L);
    }

    private static double score(PlayerSnapshot player,
                                Candidate candidate,
                                ExistingShape existing,
                                Map<String, Integer> entityPicks,
                                Map<UnitCombatProfile.Role, Integer> rolePicks,
                                Trigger trigger,
                                long seed,
                                UUID mindId,
                                int slot,
                                int budget) {
        UnitCombatProfile profile = candidate.profile();
        UnitCombatProfile.Role role = profile.role();
        double score = 0.0D;

        if (player.sprinting() || player.movementSpeed() >= 0.20D || player.distance() >= 20.0D) {
            if (role == UnitCombatProfile.Role.PURSUER) {
                score += 7.0D;
            }
            if (profile.tags().contains(UnitCombatProfile.Tag.MOBILITY)) {
                score += 2.0D;
            }
        }

        double maxHealth = player.maxHealth() > 0.0D ? player.maxHealth() : 20.0D;
        double effectiveHealth = Math.max(0.0D, player.health()) + Math.max(0.0D, player.absorption());
        // Example: max health 20, health 20 and absorption 8 give 28, which is at least 27, so the
        // target counts as durable even with no armor.
        boolean durableTarget = player.armor() >= 12 || effectiveHealth >= maxHealth * 1.35D;
        if (durableTarget) {
            if (role == UnitCombatProfile.Role.HEAVY) {
                score += 8.0D;
            }
            if (role == UnitCombatProfile.Role.SUPPRESSION) {
                score += 6.0D;
            }
        }
        if (player.inCombat()) {
            if (role == UnitCombatProfile.Role.RANGED) {
                score += 3.0D;
            }
            if (role == UnitCombatProfile.Role.SUPPRESSION) {
                score += 2.0D;
            }
        }
        if (player.inWater() && profile.tags().contains(UnitCombatProfile.Tag.AQUATIC)) {
            score += 5.0D;
        }
        // With two or more heavy or melee-tagged units already leased, ranged roles and
        // mobility-tagged units gain strongly.
        if (existing.meleeHeavyCount >= 2) {
            if (role == UnitCombatProfile.Role.RANGED) {
                score += 9.0D;
            }
            if (profile.tags().contains(UnitCombatProfile.Tag.MOBILITY)) {
                score += 7.0D;
            }
        }
        if (existing.roleCounts.getOrDefault(role, 0) == 0) {
            score += 1.5D;
        }

        int sameEntity = entityPicks.getOrDefault(candidate.entityId(), 0);
        int sameRole = rolePicks.getOrDefault(role, 0);
        // Example: an entity picked once before, in a role picked once before, loses 13 in the
        // next slot.
        score -= sameEntity * 10.0D;
        score -= sameRole * 3.0D;

        // 性价比加分有上限，避免全部预算都偏向最便宜的单位。
        if (budget > 0) {
            // Example: budget 72 and cost 12 give 6 × 0.15 = 0.9; cost 3 gives 3.6, which is
            // capped at 3.0.
            double efficiency = (double) budget / Math.max(1, candidate.cost());
            score += Math.min(3.0D, efficiency * 0.15D);
        }
        if (trigger == Trigger.PROVOCATION && (role == UnitCombatProfile.Role.PURSUER || role == UnitCombatProfile.Role.HEAVY)) {
            score += 1.5D;
        }
        score += jitter(seed, mindId, candidate.entityId(), slot);
        return score;
    }

    /**
     * Mixes the seed, both halves of the mind id, the id hash and the slot with xors, shifts and a
     * multiply, then maps the low 16 bits into 0 to 0.25. Equal inputs give equal values; a null
     * mindId only drops its term.
     */
    private static double jitter(long seed, UUID mindId, String entityId, int slot) {
        long mixed = seed;
        if (mindId != null) {
            mixed ^= mindId.getMostSignificantBits() ^ Long.rotateLeft(mindId.getLeastSignificantBits(), 17);
        }
        mixed ^= entityId.hashCode() * 0x9E3779B97F4A7C15L;
        mixed ^= slot * 0xD1B54A32D192ED03L;
        mixed ^= mixed >>> 33;
        mixed *= 0xFF51AFD7ED558CCDL;
        mixed ^= mixed >>> 33;
        return ((mixed & 0xFFFFL) / 65535.0D) * 0.25D;
    }

    /**
     * Trims and lowercases the id and keeps it only with the spore: prefix and something after it:
     * " SPORE:Brot " gives "spore:brot", while "spore:" or "minecraft:zombie" give null.
     */
    private static String normalizeSporeId(String entityId) {
        if (entityId == null) {
            return null;
        }
        String normalized = entityId.trim().toLowerCase(Locale.ROOT);
        return !normalized.startsWith("spore:") || normalized.length() <= "spore:".length() ? null : normalized;
    }

    /**
     * NaN and infinities map to min, so a bad reading adds nothing to the threat score.
     */
    private static double clamp(double value, double min, double max) {
        if (!Double.isFinite(value)) {
            return min;
        }
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Summary of the leased units that score reads: how many hold each role, and how many are
     * heavy or melee-tagged.
     */
    private static final class ExistingShape {
        private final Map<UnitCombatProfile.Role, Integer> roleCounts;
        private final int meleeHeavyCount;

        private ExistingShape(Map<UnitCombatProfile.Role, Integer> roleCounts, int meleeHeavyCount) {
            this.roleCounts = roleCounts;
            this.meleeHeavyCount = meleeHeavyCount;
        }

        private static ExistingShape from(List<ExistingUnit> leased) {
            Map<UnitCombatProfile.Role, Integer> roles = new HashMap<>();
            int meleeHeavy = 0;
            // A null list or entry, or an entry without a profile, adds nothing; a unit that is
            // both HEAVY and MELEE counts once.
            if (leased != null) {
                for (ExistingUnit existing : leased) {
                    if (existing == null || existing.profile() == null) {
                        continue;
                    }
                    UnitCombatProfile profile = existing.profile();
                    roles.merge(profile.role(), 1, Integer::sum);
                    if (profile.role() == UnitCombatProfile.Role.HEAVY
                            || profile.tags().contains(UnitCombatProfile.Tag.MELEE)) {
                        meleeHeavy++;
                    }
                }
            }
            return new ExistingShape(roles, meleeHeavy);
        }
    }
}
