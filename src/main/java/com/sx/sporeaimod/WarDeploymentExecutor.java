/*
 * Turns war campaign decisions into units placed in the world, and also offers war-tier calamity
 * deployment and detachment materialization at territory nodes. execute resolves both live mind
 * entities, rechecks their conflict, resolves a combat objective, and filters the configured units
 * through the deployment policy. It then orders the units with a seeded weighted sort and spawns
 * up to a batch size, deducting nutrients per unit. calamityAvailable and executeCalamityStrategy
 * share calamityContext and objective resolution: the first only checks whether a calamity could
 * be deployed, while the second deploys the alphabetically first eligible one. Successful
 * deployments, apart from the reconstructor calamity, are appended to one static bounded fact log
 * that groundedFacts exposes as a snapshot.
 */
package com.sx.sporeaimod;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * Spawns real military units only in live entity positions, charging nutrients per unit.
 */
public final class WarDeploymentExecutor {
    /**
     * Upper bound on retained facts; publishGroundedFact drops the oldest entries once this is
     * exceeded.
     */
    private static final int MAX_FACTS = 128;
    /**
     * Static, so it is shared by every caller and every level for the life of the class; only
     * clearFacts and the trimming in publishGroundedFact remove entries.
     */
    private static final Deque<DeploymentFact> GROUNDED_FACTS = new ArrayDeque<>();

    /**
     * Holds only static helpers and is never instantiated.
     */
    private WarDeploymentExecutor() {
    }

    /**
     * One successful deployment of a unit by a source mind against a target mind.
     */
    public record DeploymentFact(UUID sourceMindId,
                                 UUID targetMindId,
                                 String unitId,
                                 int count,
                                 long gameTime) {
    }

    /**
     * spawnedCount also counts reconstructor calamity deployments, which add no fact, so it can be
     * larger than facts.size().
     */
    public record Result(int spawnedCount, List<DeploymentFact> facts) {
        public boolean success() {
            return spawnedCount > 0;
        }

        /**
         * Shared empty outcome returned by every rejection path in execute.
         */
        public static Result none() {
            return new Result(0, List.of());
        }
    }

    /**
     * Live source and target resolved for a war-tier calamity strategy.
     */
    private record CalamityContext(ServerLevel level,
                                   Entity sourceMind,
                                   LivingEntity targetMind,
                                   UUID targetMindId) {
    }

    /**
     * Determines whether the live mind has at least one authoritative war-tier calamity candidate ready to deploy.
     */
    public static boolean calamityAvailable(MinecraftServer server,
                                            MultiMindWorldData state,
                                            WarCampaignRecord campaign,
                                            UUID sourceMindId,
                                            long now) {
        // A null context covers null arguments, a source outside the campaign, a non-conflict
        // relation, and dead, non-living, cross-level or unloaded minds.
        CalamityContext context = calamityContext(server, state, campaign, sourceMindId);
        if (context == null) {
            return false;
        }
        // The objective is resolved from the source mind's current position; without one there is
        // nothing to aim a calamity at.
        WarCombatObjectiveRuntime.Objective objective = WarCombatObjectiveRuntime.resolve(
                context.level(),
                state,
                sourceMindId,
                context.targetMindId(),
                context.sourceMind().position());
        if (objective == null) {
            return false;
        }
        WarTuning tuning = WarTuning.fromConfig();
        // Stops at the first configured id that is a known calamity and passes canDeployWar; the
        // order does not matter because only existence is reported.
        for (String unitId : configuredWarUnitIds(HiveConfig.ALLOWED_SUMMONS.get())) {
            if (CalamityDeploymentService.isKnownCalamityId(unitId)
                    && CalamityDeploymentService.Runtime.canDeployWar(
                    context.level(),
                    sourceMindId,
                    unitId,
                    context.sourceMind().position(),
                    objective.position(),
                    campaign.phase(),
                    tuning)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Resolves authoritative context and executes one accepted war-tier calamity through canonical deployment rules.
     */
    public static boolean executeCalamityStrategy(MinecraftServer server,
                                                  MultiMindWorldData state,
                                                  WarCampaignRecord campaign,
                                                  UUID sourceMindId,
                                                  long now) {
        CalamityContext context = calamityContext(server, state, campaign, sourceMindId);
        if (context == null) {
            return false;
        }
        WarCombatObjectiveRuntime.Objective objective = WarCombatObjectiveRuntime.resolve(
                context.level(),
                state,
                sourceMindId,
                context.targetMindId(),
                context.sourceMind().position());
        if (objective == null) {
            return false;
        }
        WarTuning tuning = WarTuning.fromConfig();
        // Sorting makes the choice deterministic: if "spore:b" and "spore:a" both qualify,
        // calamities.get(0) is "spore:a".
        List<String> calamities = configuredWarUnitIds(HiveConfig.ALLOWED_SUMMONS.get()).stream()
                .filter(CalamityDeploymentService::isKnownCalamityId)
                .filter(unitId -> CalamityDeploymentService.Runtime.canDeployWar(context.level(), sourceMindId, unitId,
                        context.sourceMind().position(), objective.position(), campaign.phase(), tuning))
                .sorted()
                .toList();
        if (calamities.isEmpty()) {
            return false;
        }
        String unitId = calamities.get(0);
        CalamityDeploymentService.Runtime.Result result = CalamityDeploymentService.Runtime.deploy(
                DeploymentPurpose.WAR,
                context.level(),
                null,
                sourceMindId,
                context.sourceMind(),
                objective.target(),
                unitId,
                objective.position(),
                false,
                campaign.phase(),
                tuning);
        // A failed deploy returns false without recording a fact or an achievement.
        if (!result.success()) {
            return false;
        }
        // A successful reconstructor deployment still reports true but publishes no fact and
        // triggers no achievement.
        if ("spore:reconstructor".equals(result.unitId())) {
            return true;
        }
        // The count is 1 because this path deploys exactly one calamity per call.
        DeploymentFact fact = new DeploymentFact(sourceMindId, context.targetMindId(), unitId, 1, now);
        publishGroundedFact(fact);
        MindWarAchievementManager.onWarDeploymentSucceeded(
                context.level(),
                campaign,
                sourceMindId,
                context.targetMindId(),
                result.cost(),
                1,
                now);
        return true;
    }

    private static CalamityContext calamityContext(MinecraftServer server,
                                                   MultiMindWorldData state,
                                                   WarCampaignRecord campaign,
                                                   UUID sourceMindId) {
        if (server == null || state == null || campaign == null || sourceMindId == null) {
            return null;
        }
        // The target is the other participant: a source equal to firstMindId targets secondMindId
        // and the reverse, while a source in neither slot yields null and ends the lookup.
        UUID targetMindId = sourceMindId.equals(campaign.firstMindId())
                ? campaign.secondMindId()
                : sourceMindId.equals(campaign.secondMindId()) ? campaign.firstMindId() : null;
        if (targetMindId == null) {
            return null;
        }
        // The stored relation must currently be CONFLICT; any other state, or no record, blocks
        // the calamity.
        MindRelationRecord relation = state.getRelation(sourceMindId, targetMindId);
        if (relation == null || relation.state() != MindRelationState.CONFLICT) {
            return null;
        }
        Entity source = MindIdentityManager.findMindEntity(server, sourceMindId);
        Entity target = MindIdentityManager.findMindEntity(server, targetMindId);
        // The source must be alive, the target must be an alive LivingEntity, both must be in the
        // same ServerLevel, and both anchor chunks must be loaded.
        if (source == null || !source.isAlive() || !(target instanceof LivingEntity living) || !living.isAlive()
                || !(source.level() instanceof ServerLevel level) || target.level() != level
                || !level.hasChunkAt(source.blockPosition()) || !level.hasChunkAt(target.blockPosition())) {
            return null;
        }
        return new CalamityContext(level, source, living, targetMindId);
    }

    /**
     * Validates both live anchors, re-checks the conflict, spends exact unit cost per spawn, and attaches combat objectives.
     */
    public static Result execute(MinecraftServer server,
                                 WarDeploymentScheduler.DeploymentAttempt attempt,
                                 long now) {
        if (server == null || attempt == null || attempt.campaign() == null) {
            return Result.none();
        }
        UUID sourceMindId = attempt.sourceMindId();
        UUID targetMindId = attempt.targetMindId();
        // Self-targeting is rejected along with missing ids.
        if (sourceMindId == null || targetMindId == null || sourceMindId.equals(targetMindId)) {
            return Result.none();
        }

        Entity sourceMind = MindIdentityManager.findMindEntity(server, sourceMindId);
        Entity targetMind = MindIdentityManager.findMindEntity(server, targetMindId);
        if (sourceMind == null || targetMind == null || !sourceMind.isAlive() || !targetMind.isAlive()) {
            return Result.none();
        }
        if (!(sourceMind.level() instanceof ServerLevel level) || targetMind.level() != level) {
            return Result.none();
        }
        // Both authoritative anchor chunks must be loaded before combat entities are created.
        if (!level.hasChunkAt(sourceMind.blockPosition()) || !level.hasChunkAt(targetMind.blockPosition())) {
            return Result.none();
        }
        // A target that is not a LivingEntity is rejected even after the liveness and chunk checks
        // have passed.
        if (!(targetMind instanceof LivingEntity targetLiving)) {
            return Result.none();
        }

        // Relation and strategy data are always read from the overworld's saved data, whichever
        // level the minds are in.
        MultiMindWorldData multi = MultiMindWorldData.get(server.overworld());
        MindRelationRecord relation = multi.getRelation(sourceMindId, targetMindId);
        if (relation == null || relation.state() != MindRelationState.CONFLICT) {
            return Result.none();
        }
        // This is a second gate after the CONFLICT check, because the conflict rules can still
        // refuse the attack.
        if (!MindConflictRules.canAttack(sourceMindId, targetMindId, relation.state(), false)) {
            return Result.none();
        }

        WarCombatObjectiveRuntime.Objective objective = WarCombatObjectiveRuntime.resolve(level, multi,
                sourceMindId, targetMindId, sourceMind.position());
        if (objective == null) {
            return Result.none();
        }
        // The staging anchor is used both for the environment check of each unit and as the base
        // for every spawn position in the batch.
        Vec3 staging = WarCombatObjectiveRuntime.stagingAnchor(level, sourceMindId, sourceMind, objective.position());
        UUID campaignId = WarStrategyFactRules.campaignIdFor(attempt.campaign().firstMindId(),
                attempt.campaign().secondMindId());
        // With no accepted plan, acceptedStrategy stays null and is passed as-is to
        // allowsCalamityForStrategy.
        WarStrategyPlan acceptedPlan = multi.getWarStrategyPlan(campaignId, sourceMindId);
        WarStrategyAction acceptedStrategy = acceptedPlan == null ? null : acceptedPlan.action();
        HiveWorldData hive = HiveWorldData.get(server.overworld());
        // Negative stored points are clamped to zero, so a mind with zero or fewer points spawns
        // nothing.
        int nutrients = Math.max(0, hive.getMindInfectionPoints(sourceMindId));
        if (nutrients <= 0) {
            return Result.none();
        }

        WarTuning tuning = WarTuning.fromConfig();
        // Apply the campaign ceiling and authoritative allow list before any spawn-cost comparison.
        List<String> configuredWarUnits = configuredWarUnitIds(HiveConfig.ALLOWED_SUMMONS.get());
        // The list is already distinct, so the set holds the same ids and is only used for
        // membership checks by the policy.
        Set<String> authoritativeAllowList = Set.copyOf(configuredWarUnits);
        // Compatibility is probed once at the staging block, not at each unit's final spawn
        // position.
        List<WarDeploymentPolicy.Candidate> raw = configuredWarUnits.stream()
                .map(unitId -> new WarDeploymentPolicy.Candidate(
                        unitId,
                        isEnvironmentCompatible(level, unitId, BlockPos.containing(staging))))
                .toList();
        List<WarDeploymentPolicy.Candidate> legal = WarDeploymentPolicy.filterCandidates(
                DeploymentPurpose.WAR, attempt.campaign(), nutrients, raw, authoritativeAllowList, tuning);
        if (legal.isEmpty()) {
            return Result.none();
        }

        // Non-calamity units pass the second filter automatically, while calamities must also
        // satisfy canDeployWar against the current phase and tuning.
        List<WarDeploymentPolicy.Candidate> deployable = legal.stream()
                .filter(candidate -> WarDeploymentPolicy.allowsCalamityForStrategy(candidate.unitId(), acceptedStrategy))
                .filter(candidate -> !CalamityDeploymentService.isKnownCalamityId(candidate.unitId())
                        || CalamityDeploymentService.Runtime.canDeployWar(level, sourceMindId, candidate.unitId(),
                                sourceMind.position(), objective.position(), attempt.campaign().phase(), tuning))
                .toList();
        if (deployable.isEmpty()) {
            return Result.none();
        }
        List<? extends String> tacticalRoleOverrides = HiveConfig.UNIT_TACTICAL_ROLE_OVERRIDES.get();
        List<WarDeploymentPolicy.Candidate> ordered = deterministicWeightedOrder(
                deployable, sourceMindId, targetMindId, attempt, now, tuning, tacticalRoleOverrides);
        // A zero batch size ends the attempt; a negative size would also run the loop zero times
        // and yield none.
        int maxCount = WarDeploymentScheduler.batchSize(attempt);
        if (maxCount == 0) {
            return Result.none();
        }

        List<DeploymentFact> facts = new ArrayList<>();
        int spawned = 0;
        for (int index = 0; index < maxCount; index++) {
            // The index cycles through the ordered list: with candidates A, B and C and a batch of
            // 5, the slots deploy A, B, C, A, B.
            WarDeploymentPolicy.Candidate candidate = ordered.get(index % ordered.size());
            String unitId = candidate.unitId();
            // Tier-5 calamities bypass the nutrient check below and go through the calamity
            // service, whose reported cost feeds the achievement; continue keeps the index
            // advancing so later slots still get distinct offsets.
            if (WarUnitTierCatalog.tierFor(unitId, tuning) == WarMilitaryTier.TIER_5
                    && CalamityDeploymentService.isKnownCalamityId(unitId)) {
                CalamityDeploymentService.Runtime.Result calamity = CalamityDeploymentService.Runtime.deploy(
                        DeploymentPurpose.WAR, level, null, sourceMindId, sourceMind, objective.target(), unitId,
                        objective.position(), false, attempt.campaign().phase(), tuning);
                if (calamity.success()) {
                    if ("spore:reconstructor".equals(calamity.unitId())) {
                        spawned++;
                    } else {
                        spawned++;
                        DeploymentFact fact = new DeploymentFact(sourceMindId, targetMindId, unitId, 1, now);
                        facts.add(fact);
                        publishGroundedFact(fact);
                        MindWarAchievementManager.onWarDeploymentSucceeded(
                                level, attempt.campaign(), sourceMindId, targetMindId, calamity.cost(), 1, now);
                    }
                }
                continue;
            }
            int cost = UnitNutrientCostService.cost(unitId);
            // Break rather than continue: an unpriced unit, or one the mind cannot afford, ends
            // the whole batch even if later slots are cheaper.
            if (cost <= 0 || hive.getMindInfectionPoints(sourceMindId) < cost) {
                break;
            }
            // A null unit only skips this slot; nothing has been charged yet.
            Mob unit = createUnit(level, unitId);
            if (unit == null) {
                continue;
            }
            // The slot index decides the unit's lateral offset, so units in one batch do not stack
            // on the same block.
            Vec3 deployment = deploymentPosition(level, staging, objective.position(), index);
            if (deployment == null) {
                // The created entity was never added to the level, so it is discarded before
                // moving to the next slot.
                unit.discard();
                continue;
            }
            unit.moveTo(deployment.x, deployment.y, deployment.z, targetMind.getYRot(), 0.0f);
            // Points are deducted only after a position is found, and before the entity joins the
            // world; a failed deduction ends the batch.
            if (!hive.tryDeductMindInfectionPoints(sourceMindId, cost)) {
                unit.discard();
                break;
            }
            // Affiliation and objective are set before addFreshEntity, so the unit enters the
            // world already marked and tasked.
            MindAffiliationManager.markDeployed(unit, sourceMindId);
            WarCombatObjectiveRuntime.apply(unit, objective);
            if (!level.addFreshEntity(unit)) {
                // Refunds by writing back current points plus cost, so a rejected add leaves the
                // balance as it was before this slot.
                hive.setMindInfectionPoints(sourceMindId, hive.getMindInfectionPoints(sourceMindId) + cost);
                unit.discard();
                continue;
            }
            spawned++;
            DeploymentFact fact = new DeploymentFact(sourceMindId, targetMindId, unitId, 1, now);
            facts.add(fact);
            publishGroundedFact(fact);
            MindWarAchievementManager.onWarDeploymentSucceeded(
                    level, attempt.campaign(), sourceMindId, targetMindId, cost, 1, now);
        }
        // facts is copied so the returned Result cannot be changed through the working list.
        return spawned == 0 ? Result.none()
                : new Result(spawned, List.copyOf(facts));
    }

    /**
     * Normalizes operator input to legal unique deployable ids while preserving first-seen order.
     */
    static List<String> configuredWarUnitIds(List<? extends String> configuredUnits) {
        // Example: " Spore:Foo " is trimmed and lowercased to "spore:foo" and then canonicalized;
        // null, blank and non-deployable entries are dropped, and duplicates are removed after
        // canonicalizing, keeping the first.
        if (configuredUnits == null || configuredUnits.isEmpty()) {
            return List.of();
        }
        return configuredUnits.stream()
                .filter(Objects::nonNull)
                .map(String::trim)
                .filter(unitId -> !unitId.isEmpty())
                .map(unitId -> unitId.toLowerCase(Locale.ROOT))
                .map(SporeUnitCatalog::canonicalizeId)
                .filter(SporeUnitCatalog::isDeployableUnit)
                .distinct()
                .toList();
    }

    /**
     * Requires a loaded target chunk and a unit id registered as an entity type.
     */
    private static boolean isEnvironmentCompatible(ServerLevel level, String unitId, BlockPos targetPos) {
        // A null position, a null level or an unloaded chunk makes every unit incompatible at that
        // spot.
        if (level == null || targetPos == null || !level.hasChunkAt(targetPos)) {
            return false;
        }
        // An unparsable id or one missing from the entity type registry is incompatible.
        ResourceLocation id = ResourceLocation.tryParse(unitId);
        return id != null && BuiltInRegistries.ENTITY_TYPE.containsKey(id);
    }

    /**
     * Spawns a detachment at its origin node once it is materializable and the origin chunk is loaded.
     */
    public static boolean materializeDetachment(MinecraftServer server,
                                                MultiMindWorldData state,
                                                WarDetachmentRecord detachment,
                                                String unitId,
                                                long now) {
        // Returns false without spawning on null inputs or when the detachment's origin node is
        // not among the stored territory nodes.
        if (server == null || state == null || detachment == null) {
            return false;
        }
        List<TerritoryNodeRecord> nodes = state.getTerritoryNodes();
        TerritoryNodeRecord origin = nodeById(nodes, detachment.originNodeId());
        if (origin == null) {
            return false;
        }
        // The front may be absent, in which case null is passed on to the materialization rules.
        WarFrontRecord front = frontById(state.getWarFronts(), detachment.frontId());
        // The link predicate accepts every pair, so supply is decided by link distance alone
        // within the origin's dimension.
        Set<UUID> suppliedOriginNodeIds = WarSupplyGraph.suppliedNodeIds(
                nodes, detachment.sourceMindId(), origin.dimension(),
                WarTheaterConfig.snapshot().supplyLinkDistance(), (from, to) -> true);
        // The probe maps a dimension string and a packed position to a loaded-chunk check; an
        // unknown dimension counts as not loaded.
        WarFrontLoadRules.ChunkProbe chunkLoaded = (candidateDimension, packedPosition) -> {
            ServerLevel candidateLevel = dimensionLevel(server, candidateDimension);
            return candidateLevel != null && candidateLevel.hasChunkAt(BlockPos.of(packedPosition));
        };
        if (!WarDetachmentMaterializationRules.isMaterializable(
                detachment, front, nodes, suppliedOriginNodeIds, chunkLoaded)) {
            return false;
        }
        ServerLevel level = dimensionLevel(server, origin.dimension());
        if (level == null) {
            return false;
        }
        // The spawn point is the origin node's own packed position, rechecked for a loaded chunk
        // in the resolved level.
        BlockPos spawnPos = BlockPos.of(origin.packedPosition());
        if (!level.hasChunkAt(spawnPos)) {
            return false;
        }
        return WarDetachmentRuntime.materialize(level, detachment, unitId, spawnPos, now);
    }

    /**
     * Returns null for blank or unparsable dimension strings, and otherwise whatever
     * server.getLevel gives for the derived key.
     */
    private static ServerLevel dimensionLevel(MinecraftServer server, String dimension) {
        if (server == null || dimension == null || dimension.isBlank()) {
            return null;
        }
        ResourceLocation id = ResourceLocation.tryParse(dimension);
        if (id == null) {
            return null;
        }
        ResourceKey<Level> key = ResourceKey.create(Registries.DIMENSION, id);
        return server.getLevel(key);
    }

    /**
     * Linear scan that returns the first node with a matching id, or null for a null id or no
     * match.
     */
    private static TerritoryNodeRecord nodeById(List<TerritoryNodeRecord> nodes, UUID nodeId) {
        if (nodeId == null) {
            return null;
        }
        for (TerritoryNodeRecord node : nodes) {
            if (nodeId.equals(node.nodeId())) {
                return node;
            }
        }
        return null;
    }

    /**
     * Same first-match linear scan as nodeById, applied to fronts.
     */
    private static WarFrontRecord frontById(List<WarFrontRecord> fronts, UUID frontId) {
        if (frontId == null) {
            return null;
        }
        for (WarFrontRecord front : fronts) {
            if (frontId.equals(front.frontId())) {
                return front;
            }
        }
        return null;
    }

    /**
     * Returns null unless the id is deployable, registered and creates a Mob; a created entity
     * that is not a Mob is returned as null.
     */
    static Mob createUnit(ServerLevel level, String unitId) {
        if (!SporeUnitCatalog.isDeployableUnit(unitId)) {
            return null;
        }
        ResourceLocation id = ResourceLocation.tryParse(unitId);
        if (id == null || !BuiltInRegistries.ENTITY_TYPE.containsKey(id)) {
            return null;
        }
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(id);
        Entity entity = type.create(level);
        return entity instanceof Mob mob ? mob : null;
    }

    /**
     * Units are placed 4 blocks past staging toward the objective, then offset sideways; with
     * direction (1,0,0) the perpendicular is (0,0,1), so index 0 is z+2, index 1 is z-2, index 2
     * is z+4 and index 3 is z-4.
     */
    private static Vec3 deploymentPosition(ServerLevel level, Vec3 staging, Vec3 objective, int index) {
        Vec3 delta = objective.subtract(staging);
        // A coincident anchor still needs a defined staging direction instead of amplifying a zero vector.
        Vec3 direction = delta.lengthSqr() < 1.0E-6
                ? new Vec3(1.0, 0.0, 0.0)
                : delta.normalize();
        // Even indices go to one side and odd indices to the other.
        double lateralSign = (index & 1) == 0 ? 1.0 : -1.0;
        // Integer division pairs the slots, so the distance grows by 2 every two indices: 2, 2, 4,
        // 4, 6, 6.
        double lateralDistance = 2.0 + (index / 2) * 2.0;
        Vec3 lateral = new Vec3(-direction.z, 0.0, direction.x).scale(lateralSign * lateralDistance);
        Vec3 anchor = staging.add(direction.scale(4.0)).add(lateral);
        BlockPos approximate = BlockPos.containing(anchor);
        if (!level.hasChunkAt(approximate)) {
            return null;
        }
        // The surface height ignores leaves, and the spawn block is one above it; either chunk
        // being unloaded returns null.
        int surfaceY = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                approximate.getX(), approximate.getZ());
        BlockPos spawn = new BlockPos(approximate.getX(), surfaceY + 1, approximate.getZ());
        if (!level.hasChunkAt(spawn)) {
            return null;
        }
        return Vec3.atBottomCenterOf(spawn);
    }

    private static List<WarDeploymentPolicy.Candidate> deterministicWeightedOrder(List<WarDeploymentPolicy.Candidate> legal,
                                                                                  UUID sourceMindId,
                                                                                  UUID targetMindId,
                                                                                  WarDeploymentScheduler.DeploymentAttempt attempt,
                                                                                  long now,
                                                                                  WarTuning tuning,
                                                                                  List<? extends String> tacticalRoleOverrides) {
        // The seed mixes both mind ids and the wave number, so one attempt and wave always yield
        // the same order, and a new wave reorders the list.
        long wave = WarDeploymentScheduler.waveNumber(attempt, now);
        long seed = sourceMindId.getMostSignificantBits() ^ sourceMindId.getLeastSignificantBits()
                ^ Long.rotateLeft(targetMindId.getMostSignificantBits(), 13)
                ^ Long.rotateLeft(targetMindId.getLeastSignificantBits(), 29)
                ^ wave;
        List<WarDeploymentPolicy.Candidate> ordered = new ArrayList<>(legal);
        // Candidates with equal keys are ordered by unit id, so the result never depends on the
        // input order.
        ordered.sort(Comparator
                .comparingLong((WarDeploymentPolicy.Candidate candidate) -> weightedKey(candidate, seed, tuning, tacticalRoleOverrides))
                .thenComparing(WarDeploymentPolicy.Candidate::unitId));
        return ordered;
    }

    private static long weightedKey(WarDeploymentPolicy.Candidate candidate,
                                    long seed,
                                    WarTuning tuning,
                                    List<? extends String> tacticalRoleOverrides) {
        UnitTacticalRole effectiveRole = UnitTacticalRoleResolver.effectiveRole(candidate.unitId(), tacticalRoleOverrides);
        UnitTacticalRole builtInRole = SporeUnitCatalog.builtInTacticalRoleFor(candidate.unitId());
        WarMilitaryTier tier = WarUnitTierCatalog.tierFor(candidate.unitId(), tuning);
        // Dividing by the weight makes heavier units sort earlier: a mixed value of 1000 gives key
        // 250 at weight 4 but 1000 at weight 1. The weight must be nonzero.
        int weight = WarTacticalRolePolicy.selectionWeight(effectiveRole, builtInRole, tier);
        // The unit id hash is multiplied and then folded with shifts so that similar ids and seeds
        // spread into unrelated keys.
        long mixed = seed ^ ((long) candidate.unitId().hashCode() * 0x9E3779B97F4A7C15L);
        mixed ^= mixed >>> 33;
        mixed *= 0xFF51AFD7ED558CCDL;
        mixed ^= mixed >>> 33;
        // Clearing the sign bit keeps every key nonnegative before the division.
        long positive = mixed & Long.MAX_VALUE;
        return positive / weight;
    }

    private static void publishGroundedFact(DeploymentFact fact) {
        if (fact == null) {
            return;
        }
        // Appends the newest fact and then trims from the front, so at most MAX_FACTS facts
        // remain, oldest removed first.
        GROUNDED_FACTS.addLast(fact);
        while (GROUNDED_FACTS.size() > MAX_FACTS) {
            GROUNDED_FACTS.removeFirst();
        }
    }

    public static List<DeploymentFact> groundedFacts() {
        // Returns an unmodifiable snapshot ordered oldest to newest, unaffected by later
        // publishes.
        return List.copyOf(GROUNDED_FACTS);
    }

    /**
     * Package-private reset that empties the shared log.
     */
    static void clearFacts() {
        GROUNDED_FACTS.clear();
    }
}
