/*
 * Checks a player's request to send spore units against a rival mind's core mob, then lands those
 * units next to it in batches as the server ticks. requestDetailed runs a chain of checks on
 * authority, war state, range, loaded chunks, army cap and nutrients, plus a dry-run landing
 * probe, before storing a DEPLOYING raid record. tick takes that record back and cancels it once
 * it times out or stops being legal. Otherwise it re-aims the members and deploys new or existing
 * units until the requested count is reached. Both paths rank candidates through options, so each
 * batch is scored against the current member list. Nutrients are deducted per landed unit and
 * refunded whenever a landing is not accepted.
 */
package com.sx.sporeaimod;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class ManualDispatchService {
    private ManualDispatchService() {}

    /**
     * Boolean shortcut for callers that only need acceptance; the denial reason and its numbers
     * are dropped.
     */
    public static boolean request(ServerPlayer player, String mode, int count, BlockPos destination, Mob target) {
        return requestDetailed(player, mode, count, destination, target).accepted();
    }

    /**
     * Returns the first failed check as a denial, so the order of the checks decides which reason
     * the player sees when several apply.
     */
    public static WarDispatchResult requestDetailed(ServerPlayer player, String mode, int count, BlockPos destination, Mob target) {
        // Must run on the server thread because it reads entities and saved world data directly;
        // mode must be exactly "new" or "existing".
        if (player == null || !player.server.isSameThread() || target == null || destination == null
                || !"new".equals(mode) && !"existing".equals(mode)) {
            return WarDispatchResult.denied("invalid");
        }
        var actor = WarCommandServerGateway.context(player).actor();
        if (actor == null || actor.sourceMindId() == null) return WarDispatchResult.denied("not_connected");
        if (!actor.sourceLive() || actor.sourceArchived()) return WarDispatchResult.denied("source_unavailable");
        // Only an operator or the source mind's favored player may dispatch.
        if (!actor.operator() && !player.getUUID().equals(actor.favoredPlayerId())) return WarDispatchResult.denied("authority");

        MinecraftServer server = player.server;
        ServerLevel level = player.serverLevel();
        MultiMindWorldData state = MultiMindWorldData.get(server.overworld());
        HiveWorldData hive = HiveWorldData.get(server.overworld());
        UUID source = actor.sourceMindId();
        UUID owner = MindAffiliationManager.getAffiliatedMindId(target);
        WarCoreRaidConfig.Settings config = WarCoreRaidConfig.snapshot();
        long now = server.overworld().getGameTime();
        if (!config.enabled()) return WarDispatchResult.denied("disabled");
        if (count < 1 || count > config.maxUnits()) return WarDispatchResult.denied("count", count, config.maxUnits());
        if (owner == null) return WarDispatchResult.denied("owner");
        if (owner.equals(source)) return WarDispatchResult.denied("friendly");
        if (target.level() != level) return WarDispatchResult.denied("dimension");
        if (!target.isAlive() || !HiveBrain.isSporeEntity(target)) return WarDispatchResult.denied("target");
        // Squared distance from the target to the bottom center of the destination, compared
        // against 64 blocks. For example, a squared distance of 5000 gives sqrt ≈ 70.7, which is
        // reported as 71 against the limit of 64.
        double distance = target.distanceToSqr(Vec3.atBottomCenterOf(destination));
        if (distance > 64.0 * 64.0)
            return WarDispatchResult.denied("distance", (int) Math.ceil(Math.sqrt(distance)), 64);
        // The destination block plus 4 blocks on every side must be loaded, so the later landing
        // probes only read loaded terrain.
        if (!WarCoreRaidService.loadedBox(level, new AABB(destination).inflate(4.0)))
            return WarDispatchResult.denied("unloaded");
        if (!WarCoreRaidService.live(hive, state, source) || !WarCoreRaidService.live(hive, state, owner))
            return WarDispatchResult.denied("lifecycle");
        if (!WarCoreRaidService.conflict(state, source, owner)) return WarDispatchResult.denied("peace");
        if (WarCoreRaidService.protectedPair(hive, state, source, owner, now))
            return WarDispatchResult.denied("protection");

        var campaign = state.getWarCampaign(source, owner);
        if (campaign == null) return WarDispatchResult.denied("campaign");
        // Counts source units already loaded near the destination; reaching the cap exactly is
        // already a denial.
        int nearby = WarCoreRaidService.loadedArmy(level, source, destination);
        int cap = HiveConfig.WAR_MAX_LOADED_UNITS_PER_SIDE_PER_FRONT.get();
        if (nearby >= cap) return WarDispatchResult.denied("army", nearby, cap);
        // A refusal from the availability gate is passed back unchanged, with its own reason and
        // numbers.
        WarDispatchResult gate = WarDispatchFeedback.availability(state, source, now, config.maxConcurrent());
        if (!gate.accepted()) return gate;
        if (hive.getMindInfectionPoints(source) <= 0)
            return WarDispatchResult.denied("nutrients", hive.getMindInfectionPoints(source), 1);

        UUID task = UUID.randomUUID();
        // The record starts in DEPLOYING with an empty member list. Its deadline is 2400 ticks
        // after now, and its cooldown ends the configured number of ticks after now.
        WarCoreRaidRecord record = new WarCoreRaidRecord(task, source, owner,
                WarStrategyFactRules.campaignIdFor(source, owner), level.dimension().location().toString(),
                destination.asLong(), now, now + 2400L, now + config.cooldownTicks(),
                WarCoreRaidRules.Phase.DEPLOYING, task, target.getUUID(), now, List.of(), 0, false)
                .withDispatch(mode, count);
        List<Option> options = options(level, state, hive, record);
        if (options.isEmpty()) return WarDispatchResult.denied(mode.equals("existing") ? "no_troops" : "roster");
        // Dry run only: each ranked candidate is checked for a landing point, and nothing is
        // placed or charged here. requiredNutrients keeps the cheapest cost among candidates whose
        // unit could be obtained. If no unit could be created at all, it stays at MAX_VALUE and is
        // reported as 1.
        boolean landable = false;
        boolean affordable = false;
        int requiredNutrients = Integer.MAX_VALUE;
        for (Option option : options) {
            WarCoreRaidTerrainRules.Capability capability = option.capability();
            Mob unit = option.existing() != null ? option.existing()
                    : WarCoreRaidLandingRuntime.create(level, capability.unitId());
            if (unit == null) continue;
            requiredNutrients = Math.min(requiredNutrients, capability.cost());
            affordable |= capability.cost() <= hive.getMindInfectionPoints(source);
            // landable is overwritten each round, but the loop stops at the first true value.
            // After the loop it is true only if some option was both affordable and had a landing
            // point.
            landable = capability.cost() <= hive.getMindInfectionPoints(source)
                    && landing(level, unit, destination, capability.underwaterCombat()) != null;
            // Probe units created just for this check are discarded; existing mobs are left where
            // they are.
            if (option.existing() == null) unit.discard();
            if (landable) break;
        }
        // Affordability is tested before landing, so a source that cannot pay for any candidate
        // gets "nutrients" even when landing would also fail.
        if (!affordable)
            return WarDispatchResult.denied("nutrients", hive.getMindInfectionPoints(source),
                    requiredNutrients == Integer.MAX_VALUE ? 1 : requiredNutrients);
        if (!landable) return WarDispatchResult.denied("landing");
        // The concurrency cap is passed again so the state can refuse the insert; a refusal is
        // reported as "state".
        if (!state.startWarCoreRaid(record, now, config.maxConcurrent())) return WarDispatchResult.denied("state");
        return WarDispatchResult.success();
    }

    /**
     * A null existing means the candidate has to be spawned fresh from capability.unitId.
     */
    private record Option(WarCoreRaidTerrainRules.Capability capability, Mob existing) {}

    /**
     * In "new" mode, candidates come from the landing runtime. In "existing" mode, the whole level
     * is scanned for mobs of the source mind that are free to move. Both are ranked best-first.
     */
    private static List<Option> options(ServerLevel level, MultiMindWorldData state, HiveWorldData hive,
                                         WarCoreRaidRecord record) {
        ArrayList<Option> result = new ArrayList<>();
        if (record.dispatchMode().equals("new")) {
            for (var capability : WarCoreRaidLandingRuntime.candidates(level, state, hive, record)) {
                result.add(new Option(capability, null));
            }
        } else {
            for (Entity entity : level.getAllEntities()) {
                // Skips mobs that are dead, belong to another mind, are already members, ride or
                // carry or are leashed, are returning home, are helpers, are detached, are busy in
                // a live raid, or are wider than 2 or taller than 4.
                if (!(entity instanceof Mob mob)
                        || !mob.isAlive()
                        || !record.sourceMindId().equals(MindAffiliationManager.getAffiliatedMindId(mob))
                        || record.members().contains(mob.getUUID())
                        || mob.isPassenger() || mob.isVehicle() || mob.isLeashed()
                        || WarRepatriationRuntime.isReturning(mob)
                        || mob.getTags().contains("spore_helper")
                        || mob.getPersistentData().hasUUID("spore_ai_war_detachment")
                        || busy(mob, state, level.getServer().overworld().getGameTime())
                        || mob.getBbWidth() > 2.0F || mob.getBbHeight() > 4.0F) continue;
                String id = BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType()).toString();
                if (SporeUnitCatalog.raidCombatClass(id).isEmpty()) continue;
                int base = UnitNutrientCostService.cost(id);
                // Mobs with no positive base cost are never offered. With a positive base, the
                // quarter price works out as, for example, base 10 → ceil(2.5) = 3, and base 1 →
                // 1.
                if (base <= 0) continue;
                // Units already in the world cost a quarter of their base price to move.
                var capability = WarCoreRaidCapabilityCatalog.describe(mob, Math.max(1,
                        (int) Math.ceil(base * 0.25)));
                if (capability.verified()) result.add(new Option(capability, mob));
            }
        }
        // Sorts by adjusted assault value descending, then unit id, then mob UUID. Fresh
        // candidates all share the zero UUID, so ties between them keep the unit-id order.
        result.sort(Comparator.comparingDouble((Option option) -> -adjusted(option.capability(), record, level))
                .thenComparing(option -> option.capability().unitId())
                .thenComparing(option -> option.existing() == null ? new UUID(0L, 0L) : option.existing().getUUID()));
        return result;
    }

    /**
     * A mob is busy only if its raid-member tag names a raid that is neither cancelled nor past
     * its deadline. Stale tags from ended raids do not block reuse.
     */
    private static boolean busy(Mob mob, MultiMindWorldData state, long now) {
        var data = mob.getPersistentData();
        if (!data.hasUUID("spore_ai_core_raid_member")) return false;
        UUID task = data.getUUID("spore_ai_core_raid_member");
        return state.getWarCoreRaids().stream().anyMatch(r -> r.taskId().equals(task)
                && r.phase() != WarCoreRaidRules.Phase.CANCELLED && now < r.deadline());
    }

    /**
     * Only members currently loaded in this level count as duplicates. Example: assault value 10
     * with 2 loaded members of the same type gives 10 / (1 + 0.7) ≈ 5.88.
     */
    private static double adjusted(WarCoreRaidTerrainRules.Capability capability, WarCoreRaidRecord record,
                                    ServerLevel level) {
        long duplicates = record.members().stream().map(level::getEntity).filter(Objects::nonNull)
                .filter(entity -> BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).toString()
                        .equals(capability.unitId())).count();
        return capability.assaultValue() / (1.0 + duplicates * 0.35);
    }

    private static Vec3 landing(ServerLevel level, Mob mob, BlockPos destination, boolean wetTemplate) {
        return landing(level, mob, destination, wetTemplate, null);
    }

    /**
     * Returns the first offset around the destination where the mob's box, placed with its bottom
     * center on the block, passes every check; returns null if none does. Passing a target adds a
     * range check and a line-of-sight check.
     */
    static Vec3 landing(ServerLevel level, Mob mob, BlockPos destination, boolean wetTemplate, Mob target) {
        for (var offset : WarCoreRaidLandingOffsets.forTarget(target != null)) {
            BlockPos pos = destination.offset(offset.x(), offset.y(), offset.z());
            Vec3 point = Vec3.atBottomCenterOf(pos);
            AABB box = mob.getBoundingBox().move(point.subtract(mob.position()));
            // The box plus a 1-block margin must be loaded and free of block collisions.
            if (!WarCoreRaidService.loadedBox(level, box.inflate(1.0)) || !level.noCollision(mob, box)) continue;
            boolean liquid = level.getFluidState(pos).is(FluidTags.WATER);
            // Any liquid in the box rejects the spot, unless the unit fights underwater, the
            // landing block is water and no non-water fluid is in the box.
            if (level.containsAnyLiquid(box) && (!wetTemplate || !liquid
                    || level.getBlockStates(box).anyMatch(state -> !state.getFluidState().isEmpty()
                    && !state.getFluidState().is(FluidTags.WATER)))) continue;
            BlockState support = level.getBlockState(pos.below());
            // On dry land the block below needs a sturdy top face and must not be magma, cactus or
            // campfire. Fire, soul fire or powder snow inside the box rejects the spot in water
            // too.
            if (!liquid && (!support.isFaceSturdy(level, pos.below(), Direction.UP)
                    || support.is(Blocks.MAGMA_BLOCK) || support.is(Blocks.CACTUS)
                    || support.is(Blocks.CAMPFIRE)) || level.getBlockStates(box).anyMatch(state ->
                    state.is(Blocks.FIRE) || state.is(Blocks.SOUL_FIRE) || state.is(Blocks.POWDER_SNOW))) continue;
            // Any other living entity within a quarter block of the box blocks the spot.
            if (!level.getEntities(mob, box.inflate(0.25), entity -> entity.isAlive()).isEmpty()) continue;
            if (target != null) {
                AABB shot = new AABB(point.add(0.0, mob.getEyeHeight(), 0.0), target.getEyePosition()).inflate(0.01);
                if (!WarCoreRaidService.loadedBox(level, shot)) continue;
            }
            if (target != null) {
                Vec3 landingEye = point.add(0.0, mob.getEyeHeight(), 0.0);
                // The spot must be within 5 blocks of the target (25 squared), and the block ray
                // from the landing eye to the target's eye must hit nothing; fluids do not block
                // it.
                if (point.distanceToSqr(target.position()) > 25.0
                        || level.clip(new ClipContext(landingEye, target.getEyePosition(), ClipContext.Block.COLLIDER,
                        ClipContext.Fluid.NONE, mob)).getType() != HitResult.Type.MISS) continue;
            }
            return point;
        }
        return null;
    }

    /**
     * Per-tick driver for one raid record. Because task is a snapshot, it is replaced locally
     * after each accepted arrival so later batches see the new members.
     */
    static void tick(MinecraftServer server, WarCoreRaidRecord task, long now) {
        MultiMindWorldData state = MultiMindWorldData.get(server.overworld());
        HiveWorldData hive = HiveWorldData.get(server.overworld());
        // If the stored dimension does not resolve to a loaded level, the raid is cancelled as a
        // lifecycle change.
        ServerLevel level = server.getLevel(ResourceKey.create(Registries.DIMENSION,
                ResourceLocation.parse(task.dimension())));
        if (level == null) {
            state.cancelWarCoreRaidTask(task.taskId(), WarCoreRaidEndReason.LIFECYCLE_CHANGED);
            return;
        }
        Entity core = level.getEntity(task.coreId());
        boolean legal = WarCoreRaidService.live(hive, state, task.sourceMindId())
                && WarCoreRaidService.live(hive, state, task.targetMindId())
                && WarCoreRaidService.conflict(state, task.sourceMindId(), task.targetMindId())
                && !WarCoreRaidService.protectedPair(hive, state, task.sourceMindId(), task.targetMindId(), now)
                && state.getWarCampaignById(task.campaignId()) != null;
        // Ends the raid when it is cancelled, past its deadline, no longer legal, or when its core
        // is loaded but dead or owned by another mind. An unloaded core (null) does not end it.
        if (task.phase() == WarCoreRaidRules.Phase.CANCELLED || now >= task.deadline() || !legal
                || core != null && (!core.isAlive()
                || !task.targetMindId().equals(MindAffiliationManager.getAffiliatedMindId(core)))) {
            if (task.phase() != WarCoreRaidRules.Phase.CANCELLED) state.cancelWarCoreRaidTask(task.taskId(),
                    now >= task.deadline() ? WarCoreRaidEndReason.TIMED_OUT : WarCoreRaidEndReason.LIFECYCLE_CHANGED);
            // An already-cancelled record reports its stored reason. Otherwise a passed deadline
            // reports TIMED_OUT, and anything else reports LIFECYCLE_CHANGED.
            WarDispatchFeedback.ended(level, task, task.phase() == WarCoreRaidRules.Phase.CANCELLED
                    ? task.endReason() : now >= task.deadline()
                    ? WarCoreRaidEndReason.TIMED_OUT : WarCoreRaidEndReason.LIFECYCLE_CHANGED);
            for (UUID id : task.members())
                if (level.getEntity(id) instanceof Mob mob) WarCoreRaidLandingRuntime.retireMember(mob, state, task.taskId(),
                        task.sourceMindId(), task.targetMindId());
            return;
        }
        // With the core unloaded or not a mob, the raid waits without aiming or deploying.
        if (!(core instanceof Mob target)) return;
        // Every 10 ticks after the start, each loaded, living, still-affiliated and non-returning
        // member is re-aimed at the core's current position.
        for (UUID id : task.members()) {
            if (level.getEntity(id) instanceof Mob mob && mob.isAlive()
                    && task.sourceMindId().equals(MindAffiliationManager.getAffiliatedMindId(mob))
                    && !WarRepatriationRuntime.isReturning(mob)
                    && (now - task.startedAt()) % 10 == 0L)
                WarCombatObjectiveRuntime.apply(mob,
                        new WarCombatObjectiveRuntime.Objective(target, target.position()));
        }
        // Deployment runs only while the record is active, and only every 20 ticks after its
        // start.
        if (!task.active() || (now - task.startedAt()) % 20 != 0L) return;
        WarCoreRaidConfig.Settings config = WarCoreRaidConfig.snapshot();
        BlockPos destination = BlockPos.of(task.knownPosition());
        // Each batch lands at most one unit. Batches stop at the configured maximum, at the
        // requested count, or when the loaded army near the destination reaches the per-front cap.
        for (int batch = 0; batch < config.maxBatch() && task.members().size() < task.requestedUnits()
                && WarCoreRaidService.loadedArmy(level, task.sourceMindId(), destination)
                < HiveConfig.WAR_MAX_LOADED_UNITS_PER_SIDE_PER_FRONT.get(); batch++) {
            boolean arrived = false;
            boolean affordable = false;
            boolean landable = false;
            // Options are rebuilt each batch, so units that just joined drop out of existing mode
            // and lower the score of their own type.
            for (Option option : options(level, state, hive, task)) {
                var capability = option.capability();
                int cost = capability.cost();
                if (cost > hive.getMindInfectionPoints(task.sourceMindId())) continue;
                affordable = true;
                Mob spawned = option.existing() != null ? option.existing()
                        : WarCoreRaidLandingRuntime.create(level, capability.unitId());
                if (spawned == null) continue;
                Vec3 landingPoint = landing(level, spawned, destination, capability.underwaterCombat());
                if (landingPoint == null) {
                    if (option.existing() == null) spawned.discard();
                    continue;
                }
                landable = true;
                // Points are deducted before the unit is placed. If the deduction fails, the batch
                // stops with no arrival, and the raid is later ended as SPAWN_REJECTED unless no
                // options remain.
                if (!hive.tryDeductMindInfectionPoints(task.sourceMindId(), cost)) {
                    if (option.existing() == null) spawned.discard();
                    break;
                }
                // Position before the move, used to send an existing mob back if its arrival is
                // not accepted.
                Vec3 recoveryPoint = spawned.position();
                boolean accepted = false;
                try {
                    if (option.existing() == null) {
                            MindAffiliationManager.markDeployed(spawned, task.sourceMindId());
                            spawned.moveTo(landingPoint.x, landingPoint.y, landingPoint.z);
                            spawned.setPersistenceRequired();
                            accepted = level.addFreshEntity(spawned);
                    } else {
                        spawned.teleportTo(landingPoint.x, landingPoint.y, landingPoint.z);
                        // A teleport counts only if the mob ends within 0.1 blocks of the landing
                        // point (0.01 squared) and is still alive.
                        accepted = spawned.position().distanceToSqr(landingPoint) < 0.01 && spawned.isAlive();
                    }
                    WarCoreRaidRecord receipt = WarCoreRaidDeploymentRules.receipt(task, spawned.getUUID(),
                            cost, accepted);
                    // The arrival holds only if the deployment rules produced a new record and the
                    // state accepted replacing the old record with it.
                    accepted = accepted && receipt != task && state.updateWarCoreRaid(task, receipt);
                    if (accepted) {
                        spawned.getNavigation().stop();
                        spawned.fallDistance = 0.0F;
                        // These tags are what busy checks, keeping the unit out of other
                        // dispatches while this raid lives.
                        spawned.getPersistentData().putUUID("spore_ai_core_raid_member", task.taskId());
                        spawned.getPersistentData().putUUID("spore_ai_core_raid_source", task.sourceMindId());
                        spawned.getPersistentData().putUUID("spore_ai_core_raid_target", task.targetMindId());
                        task = receipt;
                        arrived = true;
                        WarCombatObjectiveRuntime.apply(spawned,
                                new WarCombatObjectiveRuntime.Objective(target, target.position()));
                    }
                } catch (RuntimeException ex) {
                    LogUtils.getLogger().warn("Manual dispatch arrival failed for task {}", task.taskId(), ex);
                } finally {
                    // Undo the deployment and refund the deducted nutrients.
                    if (!accepted) {
                        if (option.existing() == null) spawned.discard();
                        else spawned.teleportTo(recoveryPoint.x, recoveryPoint.y, recoveryPoint.z);
                        // The refund is added in long arithmetic and clamped, so a balance near
                        // Integer.MAX_VALUE cannot overflow.
                        hive.setMindInfectionPoints(task.sourceMindId(), (int) Math.min(Integer.MAX_VALUE,
                                (long) hive.getMindInfectionPoints(task.sourceMindId()) + cost));
                    }
                }
                if (arrived) break;
            }
            if (!arrived) {
                // With no arrival, the reason is chosen in order: no candidates left, then nothing
                // affordable, then nowhere to land, else the spawn or update was rejected.
                var reason = options(level, state, hive, task).isEmpty() ? WarCoreRaidEndReason.NO_SUITABLE_SQUAD
                        : !affordable ? WarCoreRaidEndReason.INSUFFICIENT_NUTRIENTS
                        : !landable ? WarCoreRaidEndReason.LANDING_BLOCKED
                        : WarCoreRaidEndReason.SPAWN_REJECTED;
                state.cancelWarCoreRaidTask(task.taskId(), reason);
                WarDispatchFeedback.ended(level, task, reason);
                break;
            }
        }
        // The phase moves to COMPLETE only when the member count exactly matches the requested
        // count.
        if (task.members().size() == task.requestedUnits())
            state.updateWarCoreRaid(task, WarCoreRaidLandingRuntime.phase(task, WarCoreRaidRules.Phase.COMPLETE));
    }
}
