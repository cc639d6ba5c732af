/*
 * Runs the landing stage of a core raid: each advance call checks that the target core is still
 * valid, refreshes sensing, plans where raid units can arrive, and then spawns paid units in paced
 * batches. Planning state for each raid lives in SESSIONS, keyed by task id, and lasts until the
 * raid is cancelled, aborted or completed. PROBE collects block states for the positions a session
 * submits, and sample() feeds it blocks from the session's dimension. A probed raid therefore
 * needs several ticks: advance submits positions, sample fills them, and a later advance builds
 * routes, picks a squad and starts deploying. A precise scout can skip the probe when some
 * candidate can land directly beside the core.
 */
package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.EventHooks;

/**
 * Not instantiable; all landing state sits in the two static fields and is shared by every level.
 */
final class WarCoreRaidLandingRuntime {
    private WarCoreRaidLandingRuntime() {}

    /**
     * Terrain sampler keyed by task id; it receives positions from submit or resample and yields
     * samples once complete() reports true.
     */
    private static final WarCoreRaidTerrainProbe<BlockState> PROBE = new WarCoreRaidTerrainProbe<>();
    /**
     * Per-task planning state, one entry per raid in progress; entries are removed only through
     * cancel().
     */
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();
    /**
     * Keys written into every spawned unit's persistent data, linking it to its task, source mind
     * and target mind.
     */
    static final String MEMBER_TASK = "spore_ai_core_raid_member";
    static final String MEMBER_SOURCE = "spore_ai_core_raid_source";
    static final String MEMBER_TARGET = "spore_ai_core_raid_target";
    /**
     * Scout flag set once a session is stored; finding it set with no session means planning state
     * was lost, and the raid aborts instead of sampling again.
     */
    private static final String SAMPLED = "spore_ai_raid_sampled";
    /**
     * Scout flag that allows only one re-centring of the probe after the core moves.
     */
    private static final String RESAMPLED = "spore_ai_raid_resampled";

    /**
     * Drops all probe work and sessions; scouts keep SAMPLED, so their raids abort with
     * RESTORE_INCOMPLETE on their next advance.
     */
    static void clear() { PROBE.clear(); SESSIONS.clear(); }

    /**
     * Steps the probe for this tick; a task with no session reads nothing, and reads for the
     * others use the session's dimension, not the caller's level.
     */
    static void sample(MinecraftServer server, long tick) {
        PROBE.tick(tick, (id, pos) -> {
            Session session = SESSIONS.get(id);
            return session == null ? Optional.empty()
                    : WarCoreRaidTerrainRuntime.readLoaded(server, session.dimension, pos);
        });
    }

    /**
     * Drops both the probe work and the session for a task, so the next advance for it starts
     * planning again.
     */
    static void cancel(UUID id) {
        PROBE.cancel(id);
        SESSIONS.remove(id);
    }

    /**
     * One step of a raid per call; record is reassigned after each accepted update so that later
     * updateWarCoreRaid calls pass the latest stored version. When an update is refused, only the
     * local session is cancelled and the record is left as it is.
     */
    static void advance(MinecraftServer server, ServerLevel level, MultiMindWorldData state,
                        HiveWorldData hive, WarCoreRaidRecord record, Mob scout, long tick) {
        // One snapshot per step keeps every setting consistent within this call.
        WarCoreRaidConfig.Settings settings = WarCoreRaidConfig.snapshot();
        // A missing, dead, non-core or re-owned core returns silently; nothing is aborted and any
        // session is kept.
        if (!(level.getEntity(record.coreId()) instanceof Mob core)
                || !core.isAlive() || !WarCombatObjectiveRuntime.isCore(core)
                || !record.targetMindId().equals(MindIdentityManager.peekMindId(core))) {
            return;
        }
        // Rescans run every scanIntervalTicks counted from startedAt (interval 20, start 100:
        // ticks 100, 120, 140); the interval must be nonzero or the modulo throws.
        if ((tick - record.startedAt()) % settings.scanIntervalTicks() == 0L) {
            // With detectionRadius 32 the scout must be within 1024 squared blocks, still
            // affiliated with the source mind, and the core's chunk must be loaded.
            boolean inRange = scout.isAlive()
                    && record.sourceMindId().equals(MindAffiliationManager.getAffiliatedMindId(scout))
                    && level.hasChunkAt(core.blockPosition())
                    && scout.distanceToSqr(core) <= (double) settings.detectionRadius() * settings.detectionRadius();
            // observe returns the same instance when nothing changed, so the identity test below
            // detects a change.
            WarCoreRaidRecord sensed = WarCoreRaidDeploymentRules.observe(
                    record, core.getUUID(), MindIdentityManager.peekMindId(core), tick, inRange);
            if (sensed != record) {
                if (!state.updateWarCoreRaid(record, sensed)) {
                    cancel(record.taskId());
                    return;
                }
                record = sensed;
            }
        }
        // Sensing window: with detectedAt 1000, tick 1200 continues and tick 1201 aborts; a
        // detectedAt later than the current tick also aborts.
        if (tick < record.detectedAt() || tick - record.detectedAt() > 200L) {
            abort(level, state, record, WarCoreRaidEndReason.SENSING_EXPIRED);
            return;
        }
        Session session = SESSIONS.get(record.taskId());
        if (session == null) {
            // A sampled scout or a DEPLOYING record with no session means its routes and squad are
            // gone and cannot be rebuilt.
            if (scout.getPersistentData().getBoolean(SAMPLED)
                    || record.phase() == WarCoreRaidRules.Phase.DEPLOYING) {
                abort(level, state, record, WarCoreRaidEndReason.RESTORE_INCOMPLETE);
                return;
            }
            // The new session centres on the recorded known position and counts members already
            // present as paid before this plan.
            session = new Session(record);
            if (scout.getPersistentData().getBoolean("spore_ai_raid_precise_scout")) {
                List<WarCoreRaidTerrainRules.Capability> probeCapabilities = new ArrayList<>();
                // Each candidate is created as a temporary mob, never added to the level, only to
                // test a landing spot beside the core, and is discarded afterwards.
                for (WarCoreRaidTerrainRules.Capability capability : candidates(level, state, hive, record)) {
                    Mob probe = create(level, capability.unitId());
                    if (probe == null) continue;
                    if (ManualDispatchService.landing(level, probe, core.blockPosition(),
                            capability.underwaterCombat(), core) != null) {
                        probeCapabilities.add(capability);
                    }
                    probe.discard();
                }
                // Only whether the core stands in water is measured here; the other terrain fields
                // are fixed values.
                WarCoreRaidTerrainRules.Terrain terrain = new WarCoreRaidTerrainRules.Terrain(
                        level.getFluidState(core.blockPosition()).is(FluidTags.WATER),
                        false, 0.0D, false, true);
                // Budget is maxUnits minus members already paid, floored at zero: maxUnits 6 with
                // 2 members leaves 4.
                List<WarCoreRaidTerrainRules.Capability> direct = WarCoreRaidTerrainRules.select(
                        terrain, probeCapabilities, hive.getMindInfectionPoints(record.sourceMindId()),
                        Math.max(0, settings.maxUnits() - session.paidBeforePlan));
                // Direct mode: routes is set to an empty list rather than null, so the route
                // planning block is skipped, and the raid moves straight to DEPLOYING.
                if (!direct.isEmpty()) {
                    session.direct = true;
                    session.routes = List.of();
                    session.squad = direct;
                    scout.getPersistentData().putBoolean(SAMPLED, true);
                    SESSIONS.put(record.taskId(), session);
                    WarCoreRaidRecord deploying = phase(record, WarCoreRaidRules.Phase.DEPLOYING);
                    if (!state.updateWarCoreRaid(record, deploying)) cancel(record.taskId());
                    return;
                }
            }
            // Without a direct squad the corridor positions are submitted in insertion order; a
            // refused submission ends the raid as PROBE_BUSY.
            if (!PROBE.submit(record.taskId(), List.copyOf(session.positions.keySet()))) {
                abort(level, state, record, WarCoreRaidEndReason.PROBE_BUSY);
                return;
            }
            // SAMPLED is set only after the probe accepted the positions, so a refused submission
            // does not mark the scout.
            scout.getPersistentData().putBoolean(SAMPLED, true);
            SESSIONS.put(record.taskId(), session);
            return;
        }
        // A direct raid has no terrain to re-sample, so a core that leaves the detection radius of
        // the scout ends it.
        if (session.direct && core.distanceToSqr(scout)
                > (double) settings.detectionRadius() * settings.detectionRadius()) {
            abort(level, state, record, WarCoreRaidEndReason.TARGET_MOVED);
            return;
        }
        // A probed raid re-centres once when the core is more than 4 blocks (16 squared) from the
        // bottom centre of the known block.
        if (!session.direct
                && core.position().distanceToSqr(Vec3.atBottomCenterOf(BlockPos.of(record.knownPosition()))) > 16.0D) {
            // A second move, or a core out of the scout's range, aborts instead of re-sampling.
            if (scout.getPersistentData().getBoolean(RESAMPLED)
                    || core.distanceToSqr(scout) > (double) settings.detectionRadius() * settings.detectionRadius()) {
                abort(level, state, record, WarCoreRaidEndReason.TARGET_MOVED);
                return;
            }
            // Same raid with the core's current block as the known position and this tick as the
            // detection time.
            WarCoreRaidRecord changed = new WarCoreRaidRecord(record.taskId(), record.sourceMindId(),
                    record.targetMindId(), record.campaignId(), record.dimension(), core.blockPosition().asLong(),
                    record.startedAt(), record.deadline(), record.cooldownUntil(), record.phase(),
                    record.scoutId(), record.coreId(), tick, record.members(), record.charged(),
                    record.announced());
            // The replacement recomputes positions around the new centre and keeps the arrival
            // pacing of the old session.
            Session replacement = new Session(changed);
            replacement.nextArrival = session.nextArrival;
            // Resampling comes before the record update so that a refused resample aborts against
            // the still-stored old record.
            if (!PROBE.resample(record.taskId(), List.copyOf(replacement.positions.keySet()))) {
                abort(level, state, record, WarCoreRaidEndReason.TARGET_MOVED);
                return;
            }
            if (!state.updateWarCoreRaid(record, changed)) {
                cancel(record.taskId());
                return;
            }
            scout.getPersistentData().putBoolean(RESAMPLED, true);
            SESSIONS.put(record.taskId(), replacement);
            return;
        }
        // Probed raids wait here until every submitted position has been sampled.
        if (!session.direct && !PROBE.complete(record.taskId())) return;
        // A null routes field means the plan has not been built yet; this block runs at most once
        // per session.
        if (session.routes == null) {
            List<WarCoreRaidTerrainRules.Capability> available = candidates(level, state, hive, record);
            // A sample mob used only for the griefing checks in cell(); if it cannot be created,
            // no cell is marked breakable.
            Mob typical = create(level, "spore:hvindicator");
            Map<WarCoreRaidCorridorRules.Point, WarCoreRaidCorridorRules.Cell> cells = new HashMap<>();
            // Each sampled block is mapped back to its corridor point through the packed position
            // key.
            for (WarCoreRaidTerrainProbe.Sample<BlockState> sample : PROBE.samples(record.taskId())) {
                cells.put(session.positions.get(sample.position()),
                        cell(level, BlockPos.of(sample.position()), sample.value(), typical));
            }
            if (typical != null) typical.discard();
            session.routes = WarCoreRaidCorridorRules.routes(cells);
            if (session.routes.isEmpty()) {
                abort(level, state, record, WarCoreRaidEndReason.NO_SAFE_ROUTE);
                return;
            }
            // Routes are kept only if every already-paid member can use them; one dead or unloaded
            // member drops all routes and ends with NO_SUITABLE_SQUAD.
            List<WarCoreRaidCorridorRules.Route> compatibleRoutes = new ArrayList<>();
            for (WarCoreRaidCorridorRules.Route route : session.routes) {
                if (paidMembersFit(level, record, route.terrain())) compatibleRoutes.add(route);
            }
            session.routes = List.copyOf(compatibleRoutes);
            session.squad = List.of();
            // Routes are tried in order and the first one with a non-empty selection sets the
            // squad.
            for (WarCoreRaidCorridorRules.Route route : session.routes) {
                List<WarCoreRaidTerrainRules.Capability> selected = WarCoreRaidTerrainRules.select(
                        route.terrain(), available,
                        hive.getMindInfectionPoints(record.sourceMindId()),
                        Math.max(0, settings.maxUnits() - session.paidBeforePlan));
                if (!selected.isEmpty()) { session.squad = selected; break; }
            }
            if (session.squad.isEmpty()) {
                abort(level, state, record, WarCoreRaidEndReason.NO_SUITABLE_SQUAD);
                return;
            }
            WarCoreRaidRecord deploying = phase(record, WarCoreRaidRules.Phase.DEPLOYING);
            if (!state.updateWarCoreRaid(record, deploying)) {
                cancel(record.taskId());
                return;
            }
            record = deploying;
        }
        // Arrivals are paced: a batch at tick 500 means the next can come no earlier than tick
        // 520; nextArrival starts at 0, so the first batch is immediate.
        if (tick < session.nextArrival) return;
        session.nextArrival = tick + 20L;
        // Up to maxBatch units per call until members reach paidBeforePlan plus squad size; 1 paid
        // with a squad of 3 stops at 4 members.
        for (int count = 0;
             count < settings.maxBatch()
                     && record.members().size() < session.paidBeforePlan + session.squad.size();
             count++) {
            // Lifecycle, conflict and protection are checked again before every unit, since any of
            // them can change between spawns.
            if (!WarCoreRaidDeploymentRules.mayDeploy(record, core.getUUID(),
                    MindIdentityManager.peekMindId(core), tick, core.isAlive(), scout.isAlive(),
                    WarCoreRaidService.conflict(state, record.sourceMindId(), record.targetMindId()),
                    WarCoreRaidService.protectedPair(hive, state, record.sourceMindId(),
                            record.targetMindId(), tick), settings.maxUnits())) {
                abort(level, state, record, WarCoreRaidEndReason.LIFECYCLE_CHANGED);
                return;
            }
            // The per-side, per-front cap on loaded units aborts the raid instead of exceeding it.
            if (WarCoreRaidService.loadedArmy(level, record.sourceMindId(), core.blockPosition())
                    >= HiveConfig.WAR_MAX_LOADED_UNITS_PER_SIDE_PER_FRONT.get()) {
                abort(level, state, record, WarCoreRaidEndReason.ARMY_LIMIT);
                return;
            }
            // Squad index is members minus paidBeforePlan: with 1 paid and 2 members the next unit
            // is squad entry 1.
            WarCoreRaidTerrainRules.Capability capability =
                    session.squad.get(record.members().size() - session.paidBeforePlan);
            // Points are only checked here; they are deducted after placement, so a failed
            // placement costs nothing.
            if (hive.getMindInfectionPoints(record.sourceMindId()) < capability.cost()) {
                abort(level, state, record, WarCoreRaidEndReason.INSUFFICIENT_NUTRIENTS);
                return;
            }
            // The exact capability, including its cost, must still be offered, so a changed
            // allowlist, policy or multiplier ends the raid.
            if (candidates(level, state, hive, record).stream().noneMatch(capability::equals)) {
                abort(level, state, record, WarCoreRaidEndReason.CANDIDATES_CHANGED);
                return;
            }
            Mob unit = create(level, capability.unitId());
            // In direct mode a blocked landing only waits for the next arrival slot, already set
            // 20 ticks ahead; probed raids abort.
            if (unit == null || !place(level, session, unit, capability, core)) {
                if (unit != null) unit.discard();
                if (session.direct) return;
                abort(level, state, record, WarCoreRaidEndReason.LANDING_BLOCKED);
                return;
            }
            int cost = capability.cost();
            if (!hive.tryDeductMindInfectionPoints(record.sourceMindId(), cost)) {
                unit.discard();
                abort(level, state, record, WarCoreRaidEndReason.INSUFFICIENT_NUTRIENTS);
                return;
            }
            // The unit is tagged to the source mind and task before it joins the level, and marked
            // persistent.
            MindAffiliationManager.markDeployed(unit, record.sourceMindId());
            unit.getPersistentData().putUUID(MEMBER_TASK, record.taskId());
            unit.getPersistentData().putUUID(MEMBER_SOURCE, record.sourceMindId());
            unit.getPersistentData().putUUID(MEMBER_TARGET, record.targetMindId());
            unit.setPersistenceRequired();
            boolean added = level.addFreshEntity(unit);
            // receipt returns the unchanged record when the unit is not accepted, which is treated
            // as a failure below.
            WarCoreRaidRecord receipt = WarCoreRaidDeploymentRules.receipt(
                    record, unit.getUUID(), cost, added);
            // Any of the three failures discards the unit and refunds its cost before aborting.
            if (!added || receipt == record
                    || !state.updateWarCoreRaid(record, receipt)) {
                // Refund the deducted cost, capped at the int range.
                unit.discard();
                hive.setMindInfectionPoints(record.sourceMindId(), (int) Math.min(Integer.MAX_VALUE,
                        (long) hive.getMindInfectionPoints(record.sourceMindId()) + cost));
                abort(level, state, record, WarCoreRaidEndReason.SPAWN_REJECTED);
                return;
            }
            // Each spawned unit is given the core and its current position as its combat
            // objective.
            WarCombatObjectiveRuntime.apply(unit,
                    new WarCombatObjectiveRuntime.Objective(core, core.position()));
            // The message goes to players within 64 blocks of the core (4096 squared).
            if (WarCoreRaidDeploymentRules.shouldAnnounce(record, receipt)) {
                Component message = Component
                        .translatableWithFallback("spore_ai.core_raid.found", "%s: Found you, %s.",
                                hive.getMindName(record.sourceMindId()),
                                hive.getMindName(record.targetMindId()));
                for (ServerPlayer player : level.players()) {
                    if (player.distanceToSqr(core) <= 64.0 * 64.0) player.sendSystemMessage(message);
                }
            }
            // Moving to the receipt lets the loop bound and the squad index see the new member.
            record = receipt;
        }
        // Once every planned unit exists the raid is marked COMPLETE, the scout is retired and the
        // session is dropped; the update's result is not checked here.
        if (record.members().size() >= session.paidBeforePlan + session.squad.size()) {
            state.updateWarCoreRaid(record, phase(record, WarCoreRaidRules.Phase.COMPLETE));
            WarCoreRaidScoutLifecycle.retire(scout, record.startedAt(), true);
            cancel(record.taskId());
        }
    }

    /**
     * Every current member must be loaded, alive, still with the source mind and verified, and
     * able to fight underwater on a submerged route; a raid with no members always fits.
     */
    private static boolean paidMembersFit(ServerLevel level, WarCoreRaidRecord record,
                                          WarCoreRaidTerrainRules.Terrain terrain) {
        for (UUID id : record.members()) {
            if (!(level.getEntity(id) instanceof Mob unit) || !unit.isAlive()
                    || !record.sourceMindId().equals(MindAffiliationManager.getAffiliatedMindId(unit))) {
                return false;
            }
            WarCoreRaidTerrainRules.Capability capability =
                    WarCoreRaidCapabilityCatalog.describe(unit, 1);
            if (!capability.verified()
                    || terrain.submerged() && !capability.underwaterCombat()) return false;
        }
        return true;
    }

    /**
     * Candidates are catalog units with a raid combat class that are allowlisted and allowed by
     * the war policy, are at most 2 wide and 4 tall, have a positive base cost and a verified
     * capability. The result is sorted by effective tactical role ordinal, highest first, then by
     * unit id. Each call creates and discards one temporary mob per passing id.
     */
    static List<WarCoreRaidTerrainRules.Capability> candidates(
            ServerLevel level, MultiMindWorldData state, HiveWorldData hive, WarCoreRaidRecord record) {
        Set<String> allowlist = Set.copyOf(WarDeploymentExecutor.configuredWarUnitIds(
                HiveConfig.ALLOWED_SUMMONS.get()));
        List<WarCoreRaidTerrainRules.Capability> result = new ArrayList<>();
        for (String id : WarCoreRaidCapabilityCatalog.IDS) {
            if (SporeUnitCatalog.raidCombatClass(id).isEmpty() || !allowlist.contains(id)
                    || !WarDeploymentPolicy.evaluate(
                    DeploymentPurpose.WAR, state.getWarCampaignById(record.campaignId()),
                    hive.getMindInfectionPoints(record.sourceMindId()),
                    new WarDeploymentPolicy.Candidate(id, true), allowlist,
                    WarTuning.fromConfig()).allowed()) continue;
            Mob typical = create(level, id);
            if (typical == null) continue;
            int base = UnitNutrientCostService.cost(id);
            if (base > 0 && typical.getBbWidth() <= 2.0F && typical.getBbHeight() <= 4.0F) {
                WarCoreRaidTerrainRules.Capability capability =
                        WarCoreRaidCapabilityCatalog.describe(typical,
                                WarCoreRaidRules.unitCost(base, WarCoreRaidConfig.snapshot().costMultiplier()));
                if (capability.verified()) result.add(capability);
            }
            typical.discard();
        }
        result.sort(Comparator
                .comparingInt((WarCoreRaidTerrainRules.Capability capability) ->
                        -UnitTacticalRoleResolver.effectiveRole(capability.unitId(),
                                HiveConfig.UNIT_TACTICAL_ROLE_OVERRIDES.get()).ordinal())
                .thenComparing(WarCoreRaidTerrainRules.Capability::unitId));
        return List.copyOf(result);
    }

    /**
     * Air and water are open cells; only the listed natural blocks can be breakable, and only with
     * positive hardness and when every griefing and destroy check passes for the sample mob.
     * Bedrock's hardness is negative, so it is never breakable. Other solid blocks get hardness -1
     * and the fourth flag set.
     */
    private static WarCoreRaidCorridorRules.Cell cell(
            ServerLevel level, BlockPos pos, BlockState state, Mob typical) {
        if (state.isAir()) return new WarCoreRaidCorridorRules.Cell(true, false, false, false, 0.0D, false);
        if (state.is(Blocks.WATER)) return new WarCoreRaidCorridorRules.Cell(true, true, false, false, 0.0D, false);
        boolean natural = state.is(Blocks.STONE) || state.is(Blocks.DEEPSLATE) || state.is(Blocks.DIRT)
                || state.is(Blocks.GRASS_BLOCK) || state.is(Blocks.ANDESITE) || state.is(Blocks.DIORITE)
                || state.is(Blocks.GRANITE) || state.is(Blocks.NETHERRACK) || state.is(Blocks.TUFF)
                || state.is(Blocks.SANDSTONE) || state.is(Blocks.BEDROCK);
        double hardness = natural ? state.getDestroySpeed(EmptyBlockGetter.INSTANCE, pos) : -1.0D;
        boolean allowed = natural && hardness > 0.0D && typical != null
                && EventHooks.canEntityGrief(level, typical) && state.canEntityDestroy(level, pos, typical)
                && EventHooks.onEntityDestroyBlock(typical, pos, state);
        return new WarCoreRaidCorridorRules.Cell(
                false, false, natural, !natural, hardness, allowed);
    }

    /**
     * Direct sessions use the dispatcher's landing beside the core; probed sessions try routes in
     * order and skip submerged ones for units that cannot fight underwater. Breach routes are
     * skipped when the first squad member's breakable hardness is below the route's obstruction
     * hardness.
     */
    private static boolean place(ServerLevel level, Session session, Mob unit,
                                 WarCoreRaidTerrainRules.Capability capability, Mob core) {
        if (session.direct) {
            Vec3 direct = ManualDispatchService.landing(level, unit, core.blockPosition(),
                    capability.underwaterCombat(), core);
            if (direct == null) return false;
            unit.moveTo(direct.x, direct.y, direct.z);
            return true;
        }
        for (WarCoreRaidCorridorRules.Route route : session.routes) {
            WarCoreRaidTerrainRules.Terrain terrain = route.terrain();
            if (terrain.submerged() && !capability.underwaterCombat()) continue;
            if (terrain.needsBreach() && session.squad.get(0).breakableHardness()
                    < terrain.obstructionHardness()) continue;
            // Landing offsets are relative to the session centre; the unit stands at the block's
            // horizontal centre.
            BlockPos pos = session.center.offset(route.landing().x(), route.landing().y(),
                    route.landing().z());
            unit.moveTo(pos.getX() + 0.5D, pos.getY(), pos.getZ() + 0.5D);
            // A spot is accepted when the area one block around it is loaded, there is no block
            // collision, no liquid unless the unit fights underwater, and no live mob within a
            // quarter block. On failure the unit stays at the last route it tried.
            if (WarCoreRaidService.loadedBox(level, unit.getBoundingBox().inflate(1.0D))
                    && level.noCollision(unit)
                    && (capability.underwaterCombat() || !level.containsAnyLiquid(unit.getBoundingBox()))
                    && level.getEntities(unit, unit.getBoundingBox().inflate(0.25D),
                    entity -> entity instanceof Mob && entity.isAlive()).isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null for an unparsable id, an unregistered type or a non-mob entity; the created mob
     * is not added to the level.
     */
    static Mob create(ServerLevel level, String id) {
        ResourceLocation key = ResourceLocation.tryParse(id);
        if (key == null || !BuiltInRegistries.ENTITY_TYPE.containsKey(key)) return null;
        return BuiltInRegistries.ENTITY_TYPE.get(key).create(level) instanceof Mob mob ? mob : null;
    }

    /**
     * Planning state of one raid, built from the record at the time planning starts or the core
     * moves.
     */
    private static final class Session {
        final String dimension;
        final BlockPos center;
        /**
         * Keyed by packed block position; insertion order keeps corridor points in the order they
         * were defined when they are submitted.
         */
        final Map<Long, WarCoreRaidCorridorRules.Point> positions = new LinkedHashMap<>();
        /**
         * Both lists stay null until planning finishes or a direct squad is chosen.
         */
        List<WarCoreRaidCorridorRules.Route> routes;
        List<WarCoreRaidTerrainRules.Capability> squad;
        long nextArrival;
        boolean direct;
        /**
         * Members already present when the session was built; squad indices and the completion
         * target are counted on top of it.
         */
        final int paidBeforePlan;

        Session(WarCoreRaidRecord record) {
            this.dimension = record.dimension();
            this.center = BlockPos.of(record.knownPosition());
            this.paidBeforePlan = record.members().size();
            for (WarCoreRaidCorridorRules.Point point : WarCoreRaidCorridorRules.positions()) {
                positions.put(center.offset(point.x(), point.y(), point.z()).asLong(), point);
            }
        }
    }

    /**
     * Copy of the record with only the phase replaced.
     */
    static WarCoreRaidRecord phase(WarCoreRaidRecord record, WarCoreRaidRules.Phase phase) {
        return new WarCoreRaidRecord(record.taskId(), record.sourceMindId(), record.targetMindId(),
                record.campaignId(), record.dimension(), record.knownPosition(), record.startedAt(),
                record.deadline(), record.cooldownUntil(), phase, record.scoutId(), record.coreId(),
                record.detectedAt(), record.members(), record.charged(), record.announced(),
                record.endReason(), record.dispatchMode(), record.requestedUnits());
    }

    static void abort(ServerLevel level, MultiMindWorldData state, WarCoreRaidRecord record) {
        abort(level, state, record, WarCoreRaidEndReason.UNKNOWN);
    }

    /**
     * An inactive record keeps its stored end reason and skips the revoke; an active one is
     * cleaned up only if the revoke update is accepted, otherwise nothing happens. Cleanup sends
     * feedback, drops the session, retires the scout and retires every loaded member.
     */
    static void abort(ServerLevel level, MultiMindWorldData state, WarCoreRaidRecord record,
                      WarCoreRaidEndReason reason) {
        if (!record.active()) reason = record.endReason();
        if (!record.active() || state.updateWarCoreRaid(record, record.revoke(reason))) {
            WarDispatchFeedback.ended(level, record, reason);
            cancel(record.taskId());
            Entity scout = level.getEntity(record.scoutId());
            if (scout != null) WarCoreRaidScoutLifecycle.retireAfterFailure(
                    scout, record.startedAt(), reason);
            for (UUID id : record.members()) {
                if (level.getEntity(id) instanceof Mob unit) {
                    retireMember(unit, state, record.taskId(), record.sourceMindId(),
                            record.targetMindId());
                }
            }
        }
    }

    /**
     * Only units still affiliated with the source mind are retired, and each at most once per
     * task: the task id is stored under the marker key after repatriation begins.
     */
    static void retireMember(Mob unit, MultiMindWorldData state, UUID taskId,
                             UUID source, UUID target) {
        if (!source.equals(MindAffiliationManager.getAffiliatedMindId(unit))) return;
        CompoundTag persistentData = unit.getPersistentData();
        String key = "spore_ai_raid_cancel_handled";
        if (persistentData.hasUUID(key)
                && taskId.equals(persistentData.getUUID(key))) {
            return;
        }
        unit.setTarget(null);
        unit.getNavigation().stop();
        WarRepatriationRuntime.begin(unit, state, target);
        persistentData.putUUID(key, taskId);
    }
}
