/*
 * Decides whether a Mind may deploy a calamity and carries the deployment out. normalize and
 * isKnownCalamityId turn loose ids into canonical namespaced ids checked against a fixed list.
 * Runtime.deploy chooses an anchor and an objective; paid WAR or PERSONAL deployments start a
 * managed womb when the womb entity type is registered, and otherwise cooldown and nutrients are
 * checked, the calamity is spawned on the surface, charged, and the purpose's cooldown started.
 * Nutrients and cooldowns live in the overworld's HiveWorldData whatever level the deployment
 * happens in.
 */
package com.sx.sporeaimod;

import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/** Calamity deployment: a paid calamity womb when the Spore womb exists, otherwise an instant calamity. */
public final class CalamityDeploymentService {
    /**
     * Whether this id is in the entity registry decides between the womb path and the instant
     * spawn.
     */
    static final String WOMB_ID = "spore:reconstructor";
    static final String REQUESTER_TAG = "SporeAIWombRequester";
    /**
     * Compared after normalize, so entries must be in canonical lowercase namespace:path form to
     * match.
     */
    private static final Set<String> CALAMITY_IDS = Set.of(
            "spore:howitzer", "spore:hindenburg", "spore:sieger", "spore:gazenbreacher", "spore:hohlfresser",
            "spore:kraken", "spore:stahl", "spore:leviathan", "spore:verfall", "spore:umagi", "spore:illager_sieger");

    private CalamityDeploymentService() {
    }

    public static boolean isKnownCalamityId(String unitId) {
        String normalized = normalize(unitId);
        return !normalized.isEmpty() && CALAMITY_IDS.contains(normalized);
    }

    /** WAR deployments use the war cooldown, every other purpose the normal calamity cooldown. */
    public static boolean cooldownReady(DeploymentPurpose purpose, long now, long calamityCooldownUntil,
                                        long warCalamityCooldownUntil) {
        // With now at 1200, the war cooldown until 1000 and the normal one until 5000, only WAR is
        // ready.
        long until = purpose == DeploymentPurpose.WAR ? warCalamityCooldownUntil : calamityCooldownUntil;
        return now >= until;
    }

    /**
     * Trims, lowercases with the root locale and adds the spore namespace when none is given, so "
     * Kraken " reaches the catalog as "spore:kraken"; null or blank gives "".
     */
    static String normalize(String unitId) {
        if (unitId == null || unitId.isBlank()) {
            return "";
        }
        String id = unitId.trim().toLowerCase(Locale.ROOT);
        if (!id.contains(":")) {
            id = "spore:" + id;
        }
        return SporeUnitCatalog.canonicalizeId(id);
    }

    public static final class Runtime {
        private static final double MAX_WAR_REACH = 256.0D;

        private Runtime() {
        }

        /**
         * Null ids become "" and negative costs 0. cost is 0 when ignoreCost is set; for a womb it
         * reports COST_CALAMITY_BASE, which this class does not deduct itself.
         */
        public record Result(boolean success, String unitId, int cost) {
            public Result {
                unitId = unitId == null ? "" : unitId;
                cost = Math.max(0, cost);
            }

            public static Result none() {
                return new Result(false, "", 0);
            }
        }

        public static boolean canDeployWar(ServerLevel level, UUID sourceMind, String unitId, Vec3 sourcePos,
                                           Vec3 objectivePos, WarPhase phase, WarTuning tuning) {
            // Checks go from cheapest to most involved: inputs and the war toggle, then the unit's
            // tier, which must exist and not exceed the phase's tier, then registration, a reach
            // of at most 256 blocks and a loaded objective chunk.
            if (level == null || sourceMind == null || sourcePos == null || objectivePos == null
                    || tuning == null || !tuning.warCalamitiesEnabled() || !isKnownCalamityId(unitId)) {
                return false;
            }
            String id = normalize(unitId);
            WarMilitaryTier unitTier = WarUnitTierCatalog.tierFor(id, tuning);
            if (unitTier == WarMilitaryTier.NONE
                    || unitTier.level() > WarMilitaryTierRules.phaseTier(phase).level()) {
                return false;
            }
            if (entityType(id) == null || sourcePos.distanceTo(objectivePos) > MAX_WAR_REACH
                    || !level.hasChunkAt(BlockPos.containing(objectivePos))) {
                return false;
            }
            // With a womb available the managed runtime decides; without one the Mind must afford
            // an instant spawn now, judged on overworld data.
            if (entityType(WOMB_ID) != null) {
                return CalamityCultivationRuntime.canStartManaged(level, sourceMind, DeploymentPurpose.WAR);
            }
            HiveWorldData hive = HiveWorldData.get(level.getServer().overworld());
            return instantAffordable(hive, sourceMind, DeploymentPurpose.WAR, level.getGameTime());
        }

        public static Result deploy(DeploymentPurpose purpose, ServerLevel level, ServerPlayer requester,
                                    UUID sourceMind, Entity sourceMindEntity, LivingEntity target, String unitId,
                                    Vec3 position, boolean ignoreCost, WarPhase phase, WarTuning tuning) {
            if (purpose == null || level == null || sourceMind == null || !isKnownCalamityId(unitId)) {
                return Result.none();
            }
            String id = normalize(unitId);
            // A personal wish grows beside the requester; a war calamity on the mind's own side.
            Vec3 anchor = purpose != DeploymentPurpose.WAR && requester != null ? requester.position()
                    : sourceMindEntity != null && sourceMindEntity.level() == level ? sourceMindEntity.position()
                    : requester != null ? requester.position() : position;
            // The anchor above falls back from the requester (non-WAR) to the Mind entity in this
            // level, then the requester, then the explicit position; the objective uses the
            // explicit position, then the target, then the anchor.
            Vec3 objective = position != null ? position : target != null ? target.position() : anchor;
            if (anchor == null || objective == null || entityType(id) == null) {
                return Result.none();
            }
            // A paid war deployment re-runs the full war check with the anchor as source, so
            // callers of deploy cannot skip tier or reach rules.
            if (purpose == DeploymentPurpose.WAR && !ignoreCost
                    && !canDeployWar(level, sourceMind, id, anchor, objective, phase, tuning)) {
                return Result.none();
            }
            HiveWorldData hive = HiveWorldData.get(level.getServer().overworld());
            long now = level.getGameTime();
            // Only paid WAR and PERSONAL deployments grow a womb; any other purpose, and every
            // ignoreCost call, spawns the calamity at once.
            boolean wombPurpose = purpose == DeploymentPurpose.WAR || purpose == DeploymentPurpose.PERSONAL;
            if (!ignoreCost && wombPurpose && entityType(WOMB_ID) != null) {
                return startWomb(level, requester, sourceMind, anchor, objective, purpose);
            }
            if (!ignoreCost && !instantAffordable(hive, sourceMind, purpose, now)) {
                return Result.none();
            }
            return spawnInstant(purpose, level, requester, sourceMind, target, id, objective, ignoreCost, hive, now);
        }

        private static Result startWomb(ServerLevel level, ServerPlayer requester, UUID sourceMind, Vec3 anchor,
                                        Vec3 objective, DeploymentPurpose purpose) {
            if (!CalamityCultivationRuntime.canStartManaged(level, sourceMind, purpose)) {
                return Result.none();
            }
            // The womb grows on the mind's own side, a few blocks toward the objective.
            Vec3 toward = objective.subtract(anchor);
            // Puts the womb three blocks from the anchor toward the objective; when both coincide,
            // normalizing a zero vector is avoided with a fixed +X offset. Anchor (0,64,0) and
            // objective (10,64,0) give offset (3,0,0).
            Vec3 offset = toward.lengthSqr() < 1.0E-6 ? new Vec3(3.0, 0.0, 0.0) : toward.normalize().scale(3.0);
            Vec3 spot = surface(level, anchor.add(offset));
            Mob womb = WarCoreRaidLandingRuntime.create(level, WOMB_ID);
            if (spot == null || womb == null) {
                return Result.none();
            }
            womb.moveTo(spot.x, spot.y, spot.z, 0.0f, 0.0f);
            if (requester != null && purpose == DeploymentPurpose.PERSONAL) {
                // The wisher is told apart at birth: requested_calamity_support counts the calamity, not the womb.
                womb.getPersistentData().putUUID(REQUESTER_TAG, requester.getUUID());
            }
            if (!CalamityCultivationRuntime.insertManaged(level, sourceMind, womb, purpose)) {
                return Result.none();
            }
            return new Result(true, WOMB_ID, Math.max(0, HiveConfig.COST_CALAMITY_BASE.get()));
        }

        /**
         * Steps run in a fixed order: create, deduct, position and mark, set the target, add to
         * the level, then start the cooldown. A failed deduction discards the unspawned mob; a
         * failed add refunds the cost, summed in long and capped at Integer.MAX_VALUE so a large
         * balance cannot wrap.
         */
        private static Result spawnInstant(DeploymentPurpose purpose, ServerLevel level, ServerPlayer requester,
                                           UUID sourceMind, LivingEntity target, String id, Vec3 objective,
                                           boolean ignoreCost, HiveWorldData hive, long now) {
            Vec3 spot = surface(level, objective);
            Mob calamity = WarCoreRaidLandingRuntime.create(level, id);
            if (spot == null || calamity == null) {
                return Result.none();
            }
            int cost = ignoreCost ? 0 : Math.max(0, HiveConfig.COST_CALAMITY_BASE.get());
            if (cost > 0 && !hive.tryDeductMindInfectionPoints(sourceMind, cost)) {
                calamity.discard();
                return Result.none();
            }
            calamity.moveTo(spot.x, spot.y, spot.z, 0.0f, 0.0f);
            MindAffiliationManager.markDeployed(calamity, sourceMind);
            if (requester != null && purpose != DeploymentPurpose.WAR) {
                MindIdentityManager.markHelperForMind(calamity, sourceMind, requester.getUUID());
            }
            if (target != null && target.isAlive()) {
                // War calamities get a combined target-and-position objective; other purposes just
                // set the target.
                if (purpose == DeploymentPurpose.WAR) {
                    WarCombatObjectiveRuntime.apply(calamity, new WarCombatObjectiveRuntime.Objective(target, objective));
                } else {
                    calamity.setTarget(target);
                }
            }
            if (!level.addFreshEntity(calamity)) {
                if (cost > 0) {
                    hive.setMindInfectionPoints(sourceMind,
                            (int) Math.min(Integer.MAX_VALUE, (long) hive.getMindInfectionPoints(sourceMind) + cost));
                }
                calamity.discard();
                return Result.none();
            }
            // The cooldown starts only once the calamity is in the level and only for paid
            // deployments.
            if (!ignoreCost) {
                startCooldown(hive, sourceMind, purpose, now);
            }
            return new Result(true, id, cost);
        }

        private static boolean instantAffordable(HiveWorldData hive, UUID mindId, DeploymentPurpose purpose, long now) {
            int cost = Math.max(0, HiveConfig.COST_CALAMITY_BASE.get());
            int minimum = Math.max(0, HiveConfig.CALAMITY_WOMB_MINIMUM_NUTRIENTS.get());
            // The balance must cover the larger of cost and minimum: with defaults 500 and 1000 a
            // Mind needs 1000 nutrients, though only 500 are deducted.
            return cooldownReady(purpose, now, hive.getCalamityCooldownUntil(mindId),
                    hive.getWarCalamityCooldownUntil(mindId))
                    && hive.getMindInfectionPoints(mindId) >= Math.max(cost, minimum);
        }

        private static void startCooldown(HiveWorldData hive, UUID mindId, DeploymentPurpose purpose, long now) {
            if (purpose == DeploymentPurpose.WAR) {
                // Minutes become ticks at 60 × 20 in long arithmetic: the default 10 war minutes
                // add 12000 ticks, the 30 normal minutes 36000.
                hive.setWarCalamityCooldownUntil(mindId, now + HiveConfig.WAR_CALAMITY_COOLDOWN_MINUTES.get() * 60L * 20L);
            } else {
                hive.setCalamityCooldownUntil(mindId, now + HiveConfig.CALAMITY_COOLDOWN_MINUTES.get() * 60L * 20L);
            }
        }

        private static EntityType<?> entityType(String id) {
            ResourceLocation key = ResourceLocation.tryParse(id);
            // containsKey is checked first because the entity registry is a defaulted registry
            // that returns its default entry, not null, for unknown keys.
            return key == null || !BuiltInRegistries.ENTITY_TYPE.containsKey(key)
                    ? null : BuiltInRegistries.ENTITY_TYPE.get(key);
        }

        private static Vec3 surface(ServerLevel level, Vec3 near) {
            BlockPos column = BlockPos.containing(near);
            if (!level.hasChunkAt(column)) {
                return null;
            }
            // Null when the column's chunk is not loaded. The heightmap gives the first free y
            // above the highest motion-blocking non-leaf block, so with that block at 63 it
            // returns 64 and the spot is the bottom centre of y = 65.
            int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, column.getX(), column.getZ());
            return Vec3.atBottomCenterOf(new BlockPos(column.getX(), y + 1, column.getZ()));
        }
    }
}
