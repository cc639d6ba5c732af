/*
 * Validates and launches core raids in which a source mind sends a Vigil scout toward a rival
 * mind's core, then drives every stored raid task once per server tick until it ends. Player
 * requests and autonomous decisions both pass through prepare, which checks lifecycle, conflict,
 * campaign, location, nutrients, concurrency and loaded army size in a fixed order. startDetailed
 * then builds, places and charges the scout and registers a WarCoreRaidRecord in the overworld's
 * MultiMindWorldData, refunding the cost if registration fails. tick revokes tasks whose
 * preconditions lapse, lets the scout scan for the core, and hands located tasks to
 * WarCoreRaidLandingRuntime. Entity join and leave handlers keep scouts and raid members
 * consistent with the stored tasks across reloads, and two static sets guard re-entry on the
 * server thread.
 */
package com.sx.sporeaimod;

import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.NeoForgeMod;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Validates, charges, and lifecycle-manages the Vigil scout of a core raid. */
@EventBusSubscriber(modid = "spore_ai")
public final class WarCoreRaidService {
    private WarCoreRaidService() {}
    /**
     * Source mind ids whose raid start is in progress; add returns false for a duplicate, so a
     * second start for the same source is refused as "pending", and every caller removes its entry
     * in a finally block.
     */
    private static final Set<UUID> STARTING = new HashSet<>();
    /**
     * UUIDs of scouts currently being added by startDetailed; onScoutJoin lets these through
     * because their task record is only stored after insertion succeeds.
     */
    private static final Set<UUID> INSERTING_SCOUTS = new HashSet<>();
    /**
     * Persistent-data key on the scout that holds whether it was placed with the precise offsets
     * at a live core's own position.
     */
    static final String PRECISE_SCOUT = "spore_ai_raid_precise_scout";

    /**
     * Clears the static runtime state when a server starts, so entries left by an earlier server
     * run in the same process are not carried into the new one.
     */
    @SubscribeEvent public static void started(ServerStartedEvent event) {
        STARTING.clear(); WarDispatchFeedback.clear();
        WarCoreRaidLandingRuntime.clear(); WarCoreRaidAutonomy.clear();
    }
    /**
     * Runs raid processing once per server tick, on the Post phase after the tick's other work.
     */
    @SubscribeEvent public static void serverTick(ServerTickEvent.Post event) {
        tick(event.getServer());
    }

    /** Starts a player-requested raid, at the given point or at a live target core in the player's level. */
    public static boolean request(ServerPlayer player, UUID target) {
        // Delegates with no exact point, so the region comes from a live core in the player's
        // level or, failing that, from recent observations.
        return request(player, target, null);
    }
    /**
     * Reduces the detailed result to whether the request was accepted.
     */
    public static boolean request(ServerPlayer player, UUID target,
            WarCoreRaidCoordinates.Point exact) {
        return requestDetailed(player, target, exact).accepted();
    }
    /**
     * Returns a denial with a reason key instead of throwing; the checks run in order and the
     * first failing one decides the key the player sees.
     */
    public static WarDispatchResult requestDetailed(ServerPlayer player, UUID target,
            WarCoreRaidCoordinates.Point exact) {
        // Only the server thread may proceed, since the method reads and writes world data and the
        // static STARTING set.
        if (player == null || target == null || !player.server.isSameThread())
            return WarDispatchResult.denied("invalid");
        WarDeclarationService.Actor actor = WarCommandServerGateway.context(player).actor();
        if (actor == null || actor.sourceMindId() == null)
            return WarDispatchResult.denied("not_connected");
        if (!actor.sourceLive() || actor.sourceArchived())
            return WarDispatchResult.denied("source_unavailable");
        // A non-operator may act only if they are the source mind's favored player.
        if (!actor.operator() && !player.getUUID().equals(actor.favoredPlayerId()))
            return WarDispatchResult.denied("authority");
        UUID source = actor.sourceMindId();
        // Claims the source for the length of this call; removed in the finally block even when
        // the start throws.
        if (!STARTING.add(source)) return WarDispatchResult.denied("pending");
        try {
            // An exact point uses the two-argument constructor, so its region is not precise and
            // later placement uses the ordinary offset list.
            SearchRegion manual = exact == null ? null : new SearchRegion(player.serverLevel()
                    .dimension().location().toString(),
                    new BlockPos(exact.x(), exact.y(), exact.z()));
            // Without an exact point, scans every entity in the player's level for a live core mob
            // with the target's mind id and takes the first match as a precise region; if none is
            // found, manual stays null and prepare falls back to observation intelligence.
            if (exact == null) for (Entity entity : player.serverLevel().getAllEntities())
                if (entity instanceof Mob core && core.isAlive()
                        && target.equals(MindIdentityManager.peekMindId(core))
                        && WarCombatObjectiveRuntime.isCore(core)) {
                    manual = new SearchRegion(player.serverLevel().dimension().location().toString(),
                            core.blockPosition(), true);
                    break;
                }
            // Player requests are explicit, and the decision tick is the current overworld game
            // time.
            return startDetailed(player.server, source, target, true,
                    player.server.overworld().getGameTime(), manual);
        } finally { STARTING.remove(source); }
    }
    /**
     * Returns how many raids were cancelled, or 0 when the caller is off-thread, unconnected, has
     * an unavailable source or lacks authority.
     */
    public static int cancelOwn(ServerPlayer player) {
        if (player == null || !player.server.isSameThread()) return 0;
        WarDeclarationService.Actor actor = WarCommandServerGateway.context(player).actor();
        if (actor == null || actor.sourceMindId() == null || !actor.sourceLive()
                || actor.sourceArchived()
                || (!actor.operator() && !player.getUUID().equals(actor.favoredPlayerId())))
            return 0;
        // Informs the autonomy gate about the source at the current tick before the raids it
        // started are cancelled in world data.
        WarCoreRaidAutonomy.invalidateSource(actor.sourceMindId(),
                player.server.overworld().getGameTime());
        return MultiMindWorldData.get(player.server.overworld())
                .cancelWarCoreRaidsStartedBy(actor.sourceMindId());
    }

    /** Starts an autonomous raid once the autonomy gate is ready for this decision. */
    public static boolean requestAutonomous(MinecraftServer server, UUID source, UUID target,
            long decisionTick) {
        // The autonomy gate is checked here and again inside prepare, so a gate that is not ready
        // costs no further work.
        if (!WarCoreRaidAutonomy.ready(server, source, target, decisionTick)) return false;
        if (!STARTING.add(source)) return false;
        // Autonomous starts are not explicit and pass no manual region, so the region can only
        // come from a recent core observation.
        try { return start(server, source, target, false, decisionTick); }
        finally { STARTING.remove(source); }
    }

    /**
     * Dimension id string and centre block of the search; precise is true only for a region
     * centred on a live core found by requestDetailed.
     */
    private record SearchRegion(String dimension, BlockPos center, boolean precise) {
        SearchRegion(String dimension, BlockPos center) { this(dimension, center, false); }
    }
    /**
     * Bundles the values prepare validated so startDetailed can use them without recomputing them.
     */
    private record Prepared(ServerLevel level, SearchRegion region,
                            WarCoreRaidConfig.Settings settings,
                            WarCoreRaidRules.StartFacts facts) {}

    /**
     * Dry run of prepare with rejection reasons discarded; it creates no scout and deducts no
     * nutrients itself.
     */
    public static boolean canOfferAutonomous(MinecraftServer server, UUID source,
            UUID target, long decisionTick) {
        return server != null && server.isSameThread() && source != null && target != null
                && prepare(server, source, target, false, decisionTick) != null;
    }

    private static Prepared prepare(MinecraftServer server, UUID source, UUID target,
                                    boolean explicit, long decisionTick) {
        return prepare(server, source, target, explicit, decisionTick, null);
    }

    private static Prepared prepare(MinecraftServer server, UUID source, UUID target,
                                    boolean explicit, long decisionTick,
                                    SearchRegion manual) {
        // This overload ignores rejection reasons.
        return prepare(server, source, target, explicit, decisionTick, manual, result -> {});
    }

    /**
     * Reports the reason and returns null so a check can reject and exit in a single return
     * statement.
     */
    private static Prepared rejected(Consumer<WarDispatchResult> rejected, String reason,
                                     Object... arguments) {
        rejected.accept(WarDispatchResult.denied(reason, arguments));
        return null;
    }

    /**
     * Returns null after calling rejected exactly once on any refusal; the order of checks fixes
     * which reason wins when several conditions fail.
     */
    private static Prepared prepare(MinecraftServer server, UUID source, UUID target,
            boolean explicit, long decisionTick, SearchRegion manual,
            Consumer<WarDispatchResult> rejected) {
        MultiMindWorldData state = MultiMindWorldData.get(server.overworld());
        HiveWorldData hive = HiveWorldData.get(server.overworld());
        long now = server.overworld().getGameTime();
        // The source's anchor entity must be loaded, alive and in a server level, and that level,
        // not the requesting player's, is where the raid happens.
        Entity anchor = MindIdentityManager.findMindEntity(server, source);
        if (anchor == null || !anchor.isAlive() || !(anchor.level() instanceof ServerLevel level))
            return rejected(rejected, "source_unloaded");
        // Without a manual region, picks the source's newest CORE observation of the target in the
        // anchor's dimension, seen no later than now and at most 2400 ticks ago, with
        // observationId breaking ties; for example at now 10000 a sighting at 7700 (age 2300)
        // qualifies and one at 7500 (age 2500) does not.
        WarObservationRecord intelligence = manual != null ? null
                : state.getWarObservations().stream().filter(record -> source.equals(record.observerMindId())
                    && target.equals(record.subjectMindId())
                    && record.kind() == WarObservationKind.CORE
                    && record.dimension().equals(level.dimension().location().toString())
                    && now >= record.lastSeenTick()
                    && now - record.lastSeenTick() <= 2_400L)
                .max(Comparator.comparingLong(WarObservationRecord::lastSeenTick)
                    .thenComparing(WarObservationRecord::observationId)).orElse(null);
        // A war campaign between the pair is required for manual and autonomous starts alike.
        if (state.getWarCampaign(source, target) == null) return rejected(rejected, "campaign");
        // Manual regions are accepted only for explicit requests.
        if (manual != null && !explicit) return rejected(rejected, "invalid");
        SearchRegion region = manual != null ? manual : intelligence == null ? null
                : new SearchRegion(intelligence.dimension(),
                    BlockPos.of(intelligence.packedPosition()));
        if (region == null) return rejected(rejected, "intelligence");
        // The region must lie in the anchor's dimension, so a player standing in another dimension
        // than the anchor is refused here.
        if (!level.dimension().location().toString().equals(region.dimension()))
            return rejected(rejected, "dimension");
        if (level.isOutsideBuildHeight(region.center())
                || !level.getWorldBorder().isWithinBounds(region.center()))
            return rejected(rejected, "bounds");
        // The region's centre chunk must already be loaded; nothing here loads it.
        if (!level.hasChunkAt(region.center())) return rejected(rejected, "unloaded");
        // The first stored raid of this source supplies whether it still has an active raid and
        // the cooldown tick it left behind.
        WarCoreRaidRecord previous = state.getWarCoreRaids().stream()
            .filter(record -> source.equals(record.sourceMindId())).findFirst().orElse(null);
        // Config is snapshotted once so every check in this call uses the same values.
        WarCoreRaidConfig.Settings settings = WarCoreRaidConfig.snapshot();
        WarCoreRaidRules.Tuning tuning = settings.startTuning();
        if (!explicit && !WarCoreRaidAutonomy.ready(server, source, target, decisionTick))
            return rejected(rejected, "autonomy");
        // Explicit requests skip the army census and use zero strength marked incomplete;
        // autonomous ones read the target's current strength.
        MindArmyStrength.Snapshot strength = explicit ? new MindArmyStrength.Snapshot(0, false)
            : MindArmyCensusData.get(server.overworld()).strength(target, state);
        // explicit fills two positional flags and zeroes the required stable-weakness ticks; the
        // active count covers active raids of every mind, not only this source.
        WarCoreRaidRules.StartFacts facts = new WarCoreRaidRules.StartFacts(source, target,
            WarStrategyFactRules.campaignIdFor(source, target),
            live(hive, state, source) && live(hive, state, target),
            conflict(state, source, target),
            protectedPair(hive, state, source, target, now),
            level.hasChunkAt(region.center()), hive.getMindInfectionPoints(source), explicit,
            explicit, strength.complete(), strength.strength(),
            hive.getMindInfectionPoints(target), explicit ? 0 : tuning.weaknessStableTicks(),
            previous != null && previous.active(), (int) state.getWarCoreRaids().stream()
                .filter(WarCoreRaidRecord::active).count(), now,
            previous == null ? 0 : previous.cooldownUntil());
        // Simple gates run before the rules engine so each refusal keeps its own reason key.
        if (!settings.enabled()) return rejected(rejected, "disabled");
        if (source.equals(target)) return rejected(rejected, "friendly");
        if (!facts.live()) return rejected(rejected, "lifecycle");
        if (!facts.conflict()) return rejected(rejected, "peace");
        if (facts.recoveryProtected()) return rejected(rejected, "protection");
        // The reason carries the current points and the cost, e.g. 30 points against a cost of 50
        // is refused as "nutrients" with 30 and 50.
        if (facts.sourceNutrients() < settings.scoutCost())
            return rejected(rejected, "nutrients", facts.sourceNutrients(),
                settings.scoutCost());
        // The availability result is passed through unchanged so its own reason and arguments
        // reach the caller.
        WarDispatchResult availability = WarDispatchFeedback.availability(state, source,
            now, settings.maxConcurrent());
        if (!availability.accepted()) {
            rejected.accept(availability);
            return null;
        }
        // Final decision by the rules engine from the collected facts and tuning; a refusal here
        // is also reported as "autonomy".
        if (!WarCoreRaidRules.canStart(facts, tuning)) return rejected(rejected, "autonomy");
        // Counts this source's loaded units around the region centre; reaching the cap refuses,
        // e.g. 40 units against a cap of 40.
        int army = loadedArmy(level, source, region.center());
        int cap = HiveConfig.WAR_MAX_LOADED_UNITS_PER_SIDE_PER_FRONT.get();
        if (army >= cap) return rejected(rejected, "army", army, cap);
        return new Prepared(level, region, settings, facts);
    }

    private static boolean start(MinecraftServer server, UUID source, UUID target,
                                 boolean explicit, long decisionTick) {
        return start(server, source, target, explicit, decisionTick, null);
    }

    private static boolean start(MinecraftServer server, UUID source, UUID target,
            boolean explicit, long decisionTick, SearchRegion manual) {
        return startDetailed(server, source, target, explicit, decisionTick, manual)
            .accepted();
    }

    private static WarDispatchResult startDetailed(MinecraftServer server, UUID source,
            UUID target, boolean explicit, long decisionTick, SearchRegion manual) {
        // A one-element array lets the lambda store the rejection; the "state" default is returned
        // only if prepare yields null without reporting a reason.
        WarDispatchResult[] failure = { WarDispatchResult.denied("state") };
        Prepared preparedScout = prepare(server, source, target, explicit, decisionTick,
            manual, result -> failure[0] = result);
        if (preparedScout == null) return failure[0];
        ServerLevel level = preparedScout.level();
        SearchRegion region = preparedScout.region();
        WarCoreRaidConfig.Settings settings = preparedScout.settings();
        WarCoreRaidRules.StartFacts facts = preparedScout.facts();
        WarCoreRaidRules.Tuning tuning = settings.startTuning();
        HiveWorldData hive = HiveWorldData.get(server.overworld());
        MultiMindWorldData state = MultiMindWorldData.get(server.overworld());
        long now = server.overworld().getGameTime();
        // The scout is the entity type registered as spore:vigil; it must create a Mob, otherwise
        // the start is refused before anything is spent.
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(
            ResourceLocation.parse("spore:vigil"));
        if (!(type.create(level) instanceof Mob scout))
            return WarDispatchResult.denied("scout_type");
        // The fresh task id stored in the scout's persistent data ties the entity to its task
        // across saves, and onScoutJoin and onScoutRemoved read it back.
        UUID taskId = UUID.randomUUID();
        scout.getPersistentData().putUUID("spore_ai_core_raid_task", taskId);
        scout.getPersistentData().putBoolean(PRECISE_SCOUT, region.precise());
        // No AI and required persistence keep the scout from moving or despawning on its own.
        scout.setNoAi(true);
        scout.setPersistenceRequired();
        // Placement and the lifecycle entry both happen before charging, so a failure there only
        // discards the unspawned scout.
        if (!placeScout(level, scout, region.center(), region.precise())) {
            scout.discard();
            return WarDispatchResult.denied("scout_landing");
        }
        if (!WarCoreRaidScoutLifecycle.enter(scout)) {
            scout.discard();
            return WarDispatchResult.denied("scout_animation");
        }
        // The affiliation is set before insertion, so the scout already belongs to the source when
        // it joins the level and when tick checks it.
        MindAffiliationManager.markDeployed(scout, source);
        // The deduction is the last gate before insertion; if it fails, the reason reports the
        // points the source actually has.
        if (!hive.tryDeductMindInfectionPoints(source, tuning.scoutCost())) {
            scout.discard();
            return WarDispatchResult.denied("nutrients",
                hive.getMindInfectionPoints(source), tuning.scoutCost());
        }
        // addFreshEntity fires the join event during the call, and onScoutJoin would otherwise
        // discard this scout because its task record does not exist yet.
        INSERTING_SCOUTS.add(scout.getUUID());
        boolean inserted;
        try { inserted = level.addFreshEntity(scout); }
        finally { INSERTING_SCOUTS.remove(scout.getUUID()); }
        // The new task starts in SCOUTING with no core, no members and the charged cost; e.g. at
        // now 1000 with lifetime 6000 and cooldown 12000, the deadline is 7000 and the cooldown
        // ends at 13000.
        WarCoreRaidRecord task = new WarCoreRaidRecord(taskId, source, target,
            facts.campaign(), region.dimension(), region.center().asLong(),
            now, now + settings.lifetimeTicks(), now + settings.cooldownTicks(),
            WarCoreRaidRules.Phase.SCOUTING, scout.getUUID(), null, 0,
            List.of(), tuning.scoutCost(), false);
        // World data applies the concurrency limit again at registration time.
        if (!inserted || !state.startWarCoreRaid(task, now, tuning.maxConcurrent())) {
            // Refund the scout cost when the scout or the task could not be registered.
            scout.discard();
            // The refund is added in long arithmetic and capped at Integer.MAX_VALUE, so a balance
            // near the maximum cannot wrap to a negative value.
            hive.setMindInfectionPoints(source, (int) java.lang.Math.min(
                Integer.MAX_VALUE, (long) hive.getMindInfectionPoints(source)
                    + tuning.scoutCost()));
            // "state" means the entity was added but the task was refused; "spawn" means the level
            // refused the entity.
            return WarDispatchResult.denied(inserted ? "state" : "spawn");
        }
        return WarDispatchResult.success();
    }

    /** Tries each placement offset until the scout stands on sturdy, loaded support. */
    private static boolean placeScout(ServerLevel level, Mob scout, BlockPos top,
                                      boolean precise) {
        // The first offset that passes every test wins and the scout is left at that position;
        // precise regions use their own offset list.
        for (WarCoreRaidScoutPlacement.Offset offset : precise
                ? WarCoreRaidScoutPlacement.preciseOffsets()
                : WarCoreRaidScoutPlacement.offsets()) {
            BlockPos feet = top.offset(offset.x(), offset.y(), offset.z());
            // The feet block is centred horizontally so the bounding box sits over the support
            // block.
            scout.moveTo(feet.getX() + 0.5D, feet.getY(), feet.getZ() + 0.5D);
            // The box widened by one block must be inside the build height, loaded chunks and the
            // world border, otherwise the offset is skipped.
            if (!loadedBox(level, scout.getBoundingBox().inflate(1.0D))) continue;
            // The support block is read through the terrain runtime by dimension and packed
            // position; an empty result skips the offset.
            Optional<BlockState> support = WarCoreRaidTerrainRuntime
                .readLoaded(level.getServer(),
                    level.dimension().location().toString(), feet.below().asLong());
            // The support needs a sturdy top face and a destroy speed from 0 to 4, which excludes
            // unbreakable blocks with a negative speed; the spot must also be collision-free and
            // fluid-safe, and for precise placement no other living entity may be within 0.25
            // blocks.
            if (support.isPresent()
                    && support.get().isFaceSturdy(level, feet.below(), Direction.UP)
                    && support.get().getDestroySpeed(level, feet.below()) >= 0.0F
                    && support.get().getDestroySpeed(level, feet.below()) <= 4.0F
                    && level.noCollision(scout) && safeScoutFluid(level, scout)
                    && (!precise
                        || level.getEntities(scout, scout.getBoundingBox().inflate(0.25),
                            Entity::isAlive).isEmpty())) return true;
        }
        return false;
    }
    /** Allows liquid around the scout only if it is water and the scout cannot drown in it. */
    private static boolean safeScoutFluid(ServerLevel level, Mob scout) {
        // A box with no liquid at all is accepted at once.
        if (!level.containsAnyLiquid(scout.getBoundingBox())) return true;
        // A scout that can drown in water is refused in any liquid.
        if (scout.canDrownInFluidType(NeoForgeMod.WATER_TYPE.value())) return false;
        // Otherwise every block state in the box must hold no fluid or water, so lava or any other
        // fluid refuses the spot.
        return level.getBlockStates(scout.getBoundingBox()).allMatch(state ->
            state.getFluidState().isEmpty() || state.getFluidState().is(FluidTags.WATER));
    }
    /** Rejects boxes outside the build height, in unloaded chunks, or outside the world border. */
    static boolean loadedBox(ServerLevel level, AABB box) {
        // The top edge is compared with >= because the maximum build height itself is outside the
        // world.
        if (box.minY < level.getMinBuildHeight() || box.maxY >= level.getMaxBuildHeight())
            return false;
        // Chunk coordinates come from floored block coordinates shifted by 4; a box from x -0.5 to
        // 1.5 floors to -1 and 1, giving chunk columns -1 and 0.
        for (int x = (int) Math.floor(box.minX) >> 4; x <= (int) Math.floor(box.maxX) >> 4; x++)
            for (int z = (int) Math.floor(box.minZ) >> 4; z <= (int) Math.floor(box.maxZ) >> 4; z++)
                if (!level.hasChunk(x, z)) return false;
        return level.getWorldBorder().isWithinBounds(box);
    }
    /**
     * Counts live, non-mind mobs affiliated with the mind inside a sphere of the configured
     * detection radius around the block centre; the box query is narrowed by squared distance, and
     * the config is read afresh on each call.
     */
    static int loadedArmy(ServerLevel level, UUID mind, BlockPos center) {
        double radius = WarCoreRaidConfig.snapshot().detectionRadius();
        Vec3 point = Vec3.atCenterOf(center);
        return level.getEntitiesOfClass(Mob.class, new AABB(center).inflate(radius),
            mob -> mob.isAlive() && !MindIdentityManager.isMindEntity(mob)
                && mind.equals(MindAffiliationManager.getAffiliatedMindId(mob))
                && mob.position().distanceToSqr(point) <= radius * radius).size();
    }
    /**
     * A mind counts as live only if it is known, not archived, not permanently dead, not in native
     * recovery and has no pending respawn tick above zero.
     */
    static boolean live(HiveWorldData hive, MultiMindWorldData state, UUID mind) {
        return hive.getKnownMindIds().contains(mind) && !state.isArchived(mind)
            && !hive.isPermanentlyDead(mind) && !hive.isNativeRecoveryActive(mind)
            && hive.getRespawnAt(mind) <= 0L;
    }
    /**
     * A missing relation counts as no conflict.
     */
    static boolean conflict(MultiMindWorldData state, UUID source, UUID target) {
        MindRelationRecord relation = state.getRelation(source, target);
        return relation != null && relation.state() == MindRelationState.CONFLICT;
    }
    /**
     * Only CONFLICT or NEUTRAL is passed on as the relation state, together with both minds'
     * recovery flags and protection end ticks.
     */
    static boolean protectedPair(HiveWorldData hive, MultiMindWorldData state,
            UUID source, UUID target, long now) {
        return WarRecoveryProtectionRules.isPairProtected(
            conflict(state, source, target) ? MindRelationState.CONFLICT
                : MindRelationState.NEUTRAL,
            hive.isNativeRecoveryActive(source), hive.getRecoveryProtectionUntil(source),
            hive.isNativeRecoveryActive(target), hive.getRecoveryProtectionUntil(target),
            now);
    }

    public static void tick(MinecraftServer server) {
        if (server == null || !server.isSameThread()) return;
        MultiMindWorldData state = MultiMindWorldData.get(server.overworld());
        HiveWorldData hive = HiveWorldData.get(server.overworld());
        long now = server.overworld().getGameTime();
        WarCoreRaidConfig.Settings settings = WarCoreRaidConfig.snapshot();
        // Keeps dispatch feedback in line with the current task list before tasks are processed.
        WarDispatchFeedback.retain(state.getWarCoreRaids());
        WarCoreRaidAutonomy.tick(server);
        WarCoreRaidLandingRuntime.sample(server, now);
        for (WarCoreRaidRecord task : state.getWarCoreRaids()) {
            // Manual-dispatch tasks are driven entirely by ManualDispatchService and skip the rest
            // of this loop.
            if (task.manualDispatch()) {
                ManualDispatchService.tick(server, task, now); continue;
            }
            // The task's stored dimension id is parsed back to a level; level is null when the
            // server has no such level, and then no scout can be found.
            ServerLevel level = server.getLevel(ResourceKey.create(Registries.DIMENSION,
                ResourceLocation.parse(task.dimension())));
            // A null scout means it is not loaded here, which is not treated as lost; only a
            // loaded dead or reaffiliated scout ends the task.
            Entity scout = level == null ? null : level.getEntity(task.scoutId());
            // Inactive tasks are cleaned up on every tick while their record remains: cancelled
            // ones are aborted through the landing runtime, any other ended task retires a loaded
            // scout and drops its landing state.
            if (!task.active()) {
                if (task.phase() == WarCoreRaidRules.Phase.CANCELLED && level != null) {
                    WarCoreRaidLandingRuntime.abort(level, state, task);
                } else {
                    if (scout != null) WarCoreRaidScoutLifecycle
                        .retire(scout, task.startedAt(), true);
                    WarCoreRaidLandingRuntime.cancel(task.taskId());
                }
                continue;
            }
            // An active task is revoked once its deadline passes, either mind stops being live,
            // the conflict ends, recovery protection covers the pair, the campaign disappears, or
            // a loaded scout is dead or affiliated elsewhere.
            if (now >= task.deadline() || !live(hive, state, task.sourceMindId())
                    || !live(hive, state, task.targetMindId())
                    || !conflict(state, task.sourceMindId(), task.targetMindId())
                    || protectedPair(hive, state, task.sourceMindId(), task.targetMindId(), now)
                    || state.getWarCampaignById(task.campaignId()) == null
                    || scout != null && (!scout.isAlive() || !task.sourceMindId().equals(
                        MindAffiliationManager.getAffiliatedMindId(scout)))) {
                // Reasons are picked by precedence: a passed deadline gives NOT_FOUND while still
                // scouting and TIMED_OUT otherwise, then recovery protection, then a dead scout,
                // and every other cause becomes LIFECYCLE_CHANGED.
                WarCoreRaidEndReason reason = now >= task.deadline()
                    ? task.phase() == WarCoreRaidRules.Phase.SCOUTING
                        ? WarCoreRaidEndReason.NOT_FOUND : WarCoreRaidEndReason.TIMED_OUT
                    : protectedPair(hive, state, task.sourceMindId(), task.targetMindId(), now)
                        ? WarCoreRaidEndReason.RECOVERY_PROTECTED
                    : scout != null && !scout.isAlive() ? WarCoreRaidEndReason.SCOUT_LOST
                        : WarCoreRaidEndReason.LIFECYCLE_CHANGED;
                // With a loaded level the landing runtime aborts the task; without one the record
                // is revoked directly and only the landing state is dropped.
                if (level != null) WarCoreRaidLandingRuntime.abort(level, state, task, reason);
                else {
                    state.updateWarCoreRaid(task, task.revoke(reason));
                    WarCoreRaidLandingRuntime.cancel(task.taskId());
                }
                continue;
            }
            // Scans run only when elapsed ticks are a multiple of the scan interval; with an
            // interval of 20 and a start at tick 1000, scans happen at 1000, 1020, 1040 and so on.
            if (scout != null && task.phase() == WarCoreRaidRules.Phase.SCOUTING
                    && (now - task.startedAt()) % settings.scanIntervalTicks() == 0L) {
                // Candidates are every mob near the scout with the target's mind id, including
                // dead or non-core ones, because detect applies the core, alive and distance
                // rules.
                List<WarCoreRaidRules.CoreFact> candidates = level.getEntitiesOfClass(Mob.class,
                    scout.getBoundingBox().inflate(settings.detectionRadius())).stream()
                    .filter(mob -> task.targetMindId().equals(MindIdentityManager.peekMindId(mob)))
                    .map(mob -> new WarCoreRaidRules.CoreFact(mob.getUUID(),
                        MindIdentityManager.peekMindId(mob), task.dimension(),
                        mob.getX(), mob.getY(), mob.getZ(), WarCombatObjectiveRuntime.isCore(mob),
                        mob.isAlive())).toList();
                Optional<WarCoreRaidRules.CoreFact> found = WarCoreRaidRules.detect(
                    task.targetMindId(), task.dimension(), scout.getX(), scout.getY(), scout.getZ(),
                    settings.detectionRadius(), candidates);
                if (found.isPresent()) {
                    WarCoreRaidRules.CoreFact core = found.get();
                    // On detection the stored position becomes the core's block, the phase becomes
                    // LOCATED and the core's entity id and the current tick are recorded, while
                    // every other field is copied.
                    state.updateWarCoreRaid(task, new WarCoreRaidRecord(task.taskId(),
                        task.sourceMindId(), task.targetMindId(), task.campaignId(), task.dimension(),
                        BlockPos.containing(core.x(), core.y(), core.z()).asLong(), task.startedAt(),
                        task.deadline(), task.cooldownUntil(), WarCoreRaidRules.Phase.LOCATED,
                        task.scoutId(), core.entityId(), now, task.members(), task.charged(),
                        task.announced()));
                }
            }
            // task still holds the record read before any update in this pass, so a raid located
            // this tick starts advancing on the next tick.
            if (scout instanceof Mob deployedScout && (task.phase() == WarCoreRaidRules.Phase.LOCATED
                    || task.phase() == WarCoreRaidRules.Phase.DEPLOYING))
                WarCoreRaidLandingRuntime.advance(server, level, state, hive, task, deployedScout, now);
        }
    }
    /**
     * Allows a unit to attack a core only in the same level, while both minds are live, in
     * conflict, unprotected and in a campaign, and when some stored raid authorises this unit
     * against this core at the current tick.
     */
    public static boolean mayAttack(Mob unit, LivingEntity core) {
        if (!(unit.level() instanceof ServerLevel level) || core.level() != level || !core.isAlive())
            return false;
        UUID source = MindAffiliationManager.getAffiliatedMindId(unit);
        UUID target = MindIdentityManager.peekMindId(core);
        // Units without an affiliation or on their way home never qualify.
        if (source == null || target == null || WarRepatriationRuntime.isReturning(unit)) return false;
        MultiMindWorldData state = MultiMindWorldData.get(level.getServer().overworld());
        HiveWorldData hive = HiveWorldData.get(level.getServer().overworld());
        long now = level.getServer().overworld().getGameTime();
        if (!live(hive, state, source) || !live(hive, state, target) || !conflict(state, source, target)
                || protectedPair(hive, state, source, target, now)
                || state.getWarCampaign(source, target) == null) return false;
        return state.getWarCoreRaids().stream().anyMatch(task ->
            WarCoreRaidDeploymentRules.authorized(task, unit.getUUID(), source,
                core.getUUID(), target, now));
    }
    /**
     * Lowest priority lets other handlers see the join first; raid members are retired when their
     * task is gone or cancelled.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onMemberJoin(EntityJoinLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)
                || !(event.getEntity() instanceof Mob unit)) return;
        CompoundTag data = unit.getPersistentData();
        if (!data.hasUUID("spore_ai_core_raid_member")) return;
        UUID task = data.getUUID("spore_ai_core_raid_member");
        MultiMindWorldData state = MultiMindWorldData.get(level.getServer().overworld());
        WarCoreRaidRecord record = state.getWarCoreRaids().stream()
            .filter(found -> found.taskId().equals(task)).findFirst().orElse(null);
        // With no record left, the member can be retired only if both source and target tags
        // survive on it; otherwise nothing is done.
        if (record == null) {
            if (data.hasUUID("spore_ai_core_raid_source")
                    && data.hasUUID("spore_ai_core_raid_target"))
                WarCoreRaidLandingRuntime.retireMember(unit, state, task,
                    data.getUUID("spore_ai_core_raid_source"),
                    data.getUUID("spore_ai_core_raid_target"));
            return;
        }
        // A cancelled task retires only units listed among its members.
        if (record.phase() == WarCoreRaidRules.Phase.CANCELLED
                && record.members().contains(unit.getUUID()))
            WarCoreRaidLandingRuntime.retireMember(unit, state, task, record.sourceMindId(),
                record.targetMindId());
    }

    /**
     * Ends a task as SCOUT_LOST when its scout is destroyed; removals that do not destroy the
     * entity, such as chunk unloading, are ignored.
     */
    @SubscribeEvent
    public static void onScoutRemoved(EntityLeaveLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        Entity entity = event.getEntity();
        Entity.RemovalReason reason = entity.getRemovalReason();
        if (reason == null || !reason.shouldDestroy()) return;
        CompoundTag data = entity.getPersistentData();
        if (!data.hasUUID("spore_ai_core_raid_task")) return;
        UUID task = data.getUUID("spore_ai_core_raid_task");
        MultiMindWorldData state = MultiMindWorldData.get(level.getServer().overworld());
        // Only an active record matching the task id, the scout's UUID and this dimension is
        // aborted, and the search stops at the first match.
        for (WarCoreRaidRecord record : state.getWarCoreRaids()) {
            if (!record.active() || !record.taskId().equals(task)
                    || !record.scoutId().equals(entity.getUUID())
                    || !record.dimension().equals(level.dimension().location().toString()))
                continue;
            WarCoreRaidLandingRuntime.abort(level, state, record,
                WarCoreRaidEndReason.SCOUT_LOST);
            return;
        }
    }

    /**
     * Highest priority lets this handler cancel a stale scout before other handlers react to its
     * join.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onScoutJoin(EntityJoinLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        Entity entity = event.getEntity();
        CompoundTag data = entity.getPersistentData();
        if (!data.hasUUID("spore_ai_core_raid_task")
                || INSERTING_SCOUTS.contains(entity.getUUID())) return;
        UUID task = data.getUUID("spore_ai_core_raid_task");
        long now = level.getServer().overworld().getGameTime();
        MultiMindWorldData state = MultiMindWorldData.get(level.getServer().overworld());
        // A reloaded scout is kept only if an active, unexpired task in this dimension names it,
        // its affiliation matches the task's source and the task's campaign still exists.
        boolean success = state.getWarCoreRaids().stream().anyMatch(record ->
            record.taskId().equals(task) && record.scoutId().equals(entity.getUUID())
                && record.active() && now < record.deadline()
                && record.dimension().equals(level.dimension().location().toString())
                && record.sourceMindId().equals(MindAffiliationManager.getAffiliatedMindId(entity))
                && state.getWarCampaignById(record.campaignId()) != null);
        // Scouts that are already on their way out may still rejoin for a short time.
        boolean retiring = data.contains("spore_ai_raid_scout_exit_at")
            && data.getLong("spore_ai_raid_scout_exit_at") >= 0
            && data.getLong("spore_ai_raid_scout_exit_at") <= now + 400L;
        // Scouts whose exit tick lies from zero up to 400 ticks ahead are also kept; e.g. at now
        // 5000 an exit at 5300 is kept, while 5500 or a negative value is discarded along with the
        // join.
        if (!success && !retiring) {
            event.setCanceled(true);
            entity.discard();
        }
    }
}
