/*
 * Once a second of server ticks, decides whether each unhatched proto mind sends spawned hostile
 * units after its favored player, and keeps those units' pursuit leases current.
 * requestProvocation queues (mind, player) keys in a static in-memory set. onServerTick then works
 * out which minds still hold lease authority, refreshes or clears every tagged hunter through
 * maintainHunterLeases, and plans each mind's pursuit with ProtoHostilePursuitPolicy. It trims
 * surplus hunters, checks a cooldown kept in both world data and the proto's persistent data, asks
 * ProtoPursuitCompositionPolicy for new units, and deploys them for infection points before
 * sending an action-bar warning. Lease state lives only on each hunter, as PURSUIT_TAG plus four
 * persistent-data keys that clearLease removes together.
 */
package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "spore_ai")
public final class ProtoHostilePursuitService {
    /**
     * Marks a mob that currently holds a pursuit lease; maintainHunterLeases finds hunters only by
     * this tag, and clearLease removes it.
     */
    static final String PURSUIT_TAG = "spore_ai_proto_pursuit";

    /**
     * The four keys below are written onto each hunter by deployHunters, and clearLease removes
     * them all, so a hunter holds either a full lease or none.
     */
    private static final String MIND_KEY = "spore_ai_proto_pursuit_mind";
    private static final String PLAYER_KEY = "spore_ai_proto_pursuit_player";
    private static final String TRIGGER_KEY = "spore_ai_proto_pursuit_trigger";
    private static final String LEASE_EXPIRES_KEY = "spore_ai_proto_pursuit_expires";
    /**
     * Stored on the proto entity: the game time before which a normal pursuit may not start; the
     * same value is mirrored in HiveWorldData.
     */
    private static final String NEXT_PURSUIT_KEY = "spore_ai_next_proto_pursuit";
    /**
     * Pending provocations, held in memory only; being a set, repeated requests for the same mind
     * and player collapse into one entry, and each pass prunes entries whose mind lost lease
     * authority or whose player is no longer favored.
     */
    private static final Set<LeaseKey> PENDING_PROVOCATIONS = new HashSet<>();

    /**
     * Stored by name in the hunter's TRIGGER_KEY; readTrigger maps a missing or unknown name back
     * to NORMAL.
     */
    private enum PursuitTrigger {
        NORMAL,
        PROVOCATION
    }

    private ProtoHostilePursuitService() {
    }

    /**
     * 外部挑衅入口只负责为受青睐的玩家排队；是否真正发动追猎由服务端 tick 决定。
     */
    public static void requestProvocation(ServerPlayer player, UUID mindId) {
        // A provocation is queued only if the player could be chased under the provocation rules
        // right now; anything else is dropped without trace.
        if (player == null || mindId == null || !isProvocationEligibleTarget(player, mindId)) {
            return;
        }
        ServerLevel level = player.serverLevel();
        HiveWorldData data = HiveWorldData.get(level.getServer().overworld());
        // Mind state is read from overworld world data but checked against the game time of the
        // player's own level; a mind with no tracked proto cannot be provoked.
        if (!isUnhatchedPursuitMind(data, mindId, level.getGameTime()) || !data.hasTrackedProto(mindId)) {
            return;
        }
        // Only the mind's favored player can queue a provocation, so provoking by any other player
        // has no effect.
        ServerPlayer favored = HivemindAIController.getFavoredPlayer(level, mindId);
        if (favored != null && favored.getUUID().equals(player.getUUID())) {
            PENDING_PROVOCATIONS.add(new LeaseKey(mindId, player.getUUID()));
        }
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // Runs on one tick in every 20, which is once a second at the normal tick rate.
        if (server == null || server.getTickCount() % 20 != 0) {
            return;
        }
        // Runs before the pending set below is read and pruned.
        ProtoProvocationSemanticBridge.drain(server);
        Map<UUID, Entity> activeProtos = collectActiveProtos(server);
        HiveWorldData worldData = HiveWorldData.get(server.overworld());
        long worldTime = server.overworld().getGameTime();
        // Copies the known ids into a new set, so adding live protos and pending minds does not
        // change the world data's own set.
        Set<UUID> knownMindIds = new HashSet<>(worldData.getKnownMindIds());
        knownMindIds.addAll(activeProtos.keySet());
        for (LeaseKey pending : PENDING_PROVOCATIONS) {
            if (worldData.hasTrackedProto(pending.mindId())) {
                knownMindIds.add(pending.mindId());
            }
        }
        // A mind holds lease authority when its proto is live or tracked and the mind is still
        // unhatched; hunters of any other mind lose their lease this pass.
        Set<UUID> leaseAuthorityMindIds = new HashSet<>();
        for (UUID mindId : knownMindIds) {
            boolean protoExists = activeProtos.containsKey(mindId) || worldData.hasTrackedProto(mindId);
            if (protoExists && isUnhatchedPursuitMind(worldData, mindId, worldTime)) {
                leaseAuthorityMindIds.add(mindId);
            }
        }
        // Pending provocations for minds without authority are discarded, not kept for later.
        PENDING_PROVOCATIONS.removeIf(key -> !leaseAuthorityMindIds.contains(key.mindId()));
        // Leases are refreshed before planning so that the hunter counts below reflect only
        // hunters that are still valid.
        Map<LeaseKey, List<Mob>> hunters = maintainHunterLeases(server, leaseAuthorityMindIds);

        // Minds with a pending provocation are added even without a loaded proto, so a provocation
        // can launch a pursuit while the proto itself is unloaded.
        Set<UUID> pursuitMindIds = new HashSet<>(activeProtos.keySet());
        for (LeaseKey pending : PENDING_PROVOCATIONS) {
            if (leaseAuthorityMindIds.contains(pending.mindId())) {
                pursuitMindIds.add(pending.mindId());
            }
        }
        for (UUID mindId : pursuitMindIds) {
            Entity proto = activeProtos.get(mindId);
            ServerPlayer player = HivemindAIController.getFavoredPlayer(server.overworld(), mindId);
            if (player == null) {
                continue;
            }

            LeaseKey key = new LeaseKey(mindId, player.getUUID());
            // Favor can change between requests, so any pending entry for this mind that names
            // another player is dropped.
            PENDING_PROVOCATIONS.removeIf(pending -> pending.mindId().equals(mindId)
                    && !pending.playerId().equals(player.getUUID()));
            boolean requestedProvocation = PENDING_PROVOCATIONS.contains(key);
            // Config or affection may have changed since the request was queued; a request that is
            // no longer valid falls back to the normal trigger.
            if (requestedProvocation && !isProvocationEligibleTarget(player, mindId)) {
                PENDING_PROVOCATIONS.remove(key);
                requestedProvocation = false;
            }
            PursuitTrigger trigger = requestedProvocation ? PursuitTrigger.PROVOCATION : PursuitTrigger.NORMAL;
            // A normal pursuit needs a loaded proto; only a provocation may proceed while proto is
            // null.
            if (trigger == PursuitTrigger.NORMAL && proto == null) {
                continue;
            }
            if (trigger == PursuitTrigger.NORMAL && !isEligibleTarget(player, mindId)) {
                continue;
            }
            if (trigger == PursuitTrigger.PROVOCATION && !isProvocationEligibleTarget(player, mindId)) {
                PENDING_PROVOCATIONS.remove(key);
                continue;
            }
            double affection = HivemindAIController.getAffection(player, mindId);
            // A provocation is planned under its own enable flag instead of the
            // hostile-below-threshold flag; both plans share the threshold, unit cap and interval
            // settings.
            ProtoHostilePursuitPolicy.Plan plan = trigger == PursuitTrigger.PROVOCATION
                    ? ProtoHostilePursuitPolicy.planProvocation(
                            affection,
                            HiveConfig.YANDERE_AFFECTION_THRESHOLD.get(),
                            HiveConfig.PROTO_PROVOCATION_PURSUIT_ENABLED.get(),
                            HiveConfig.PROTO_PURSUIT_MAX_UNITS.get(),
                            HiveConfig.PROTO_PURSUIT_INTERVAL_SECONDS.get())
                    : ProtoHostilePursuitPolicy.plan(
                            affection,
                            HiveConfig.YANDERE_AFFECTION_THRESHOLD.get(),
                            HiveConfig.PROTO_HOSTILE_BELOW_THRESHOLD.get(),
                            HiveConfig.PROTO_PURSUIT_MAX_UNITS.get(),
                            HiveConfig.PROTO_PURSUIT_INTERVAL_SECONDS.get());
            // With a non-hostile plan, existing hunters are left alone here and lose their leases
            // only through expiry or the checks in maintainHunterLeases.
            if (!plan.hostile()) {
                continue;
            }

            // Sorting by UUID string makes trimming repeatable: with three leased and a cap of
            // two, the hunter whose UUID string sorts last is released.
            List<Mob> leased = new ArrayList<>(hunters.getOrDefault(key, List.of()));
            leased.sort(Comparator.comparing(mob -> mob.getUUID().toString()));
            while (leased.size() > plan.maxHunters()) {
                clearLease(leased.removeLast());
            }

            // A provocation skips the cooldown but is still limited by free hunter slots.
            boolean bypassCooldown = trigger == PursuitTrigger.PROVOCATION;
            ServerLevel level = player.serverLevel();
            long now = level.getGameTime();
            // The later of the two stored cooldowns wins. If the entity holds 1200 and world data
            // holds 1000, the next pursuit waits for 1200, and world data is raised to 1200 so the
            // value survives the proto being unloaded.
            long savedCooldown = worldData.getProtoPursuitCooldownUntil(mindId);
            long entityCooldown = proto == null ? 0L : proto.getPersistentData().getLong(NEXT_PURSUIT_KEY);
            long nextPursuit = Math.max(savedCooldown, entityCooldown);
            if (entityCooldown > savedCooldown) {
                worldData.setProtoPursuitCooldownUntil(mindId, entityCooldown);
            }
            // Units are added only to fill free slots, so an existing pack is topped up rather
            // than replaced.
            if (leased.size() < plan.maxHunters() && (bypassCooldown || now >= nextPursuit)) {
                ProtoPursuitPlan composition = ProtoPursuitCompositionPolicy.plan(
                        mindId,
                        snapshotPlayer(player, proto),
                        worldData.getMindInfectionPoints(mindId),
                        pursuitCandidates(),
                        existingComposition(leased),
                        plan.maxHunters() - leased.size(),
                        compositionTrigger(trigger),
                        compositionSeed(now, mindId, player.getUUID(), trigger));
                // An empty composition spawns nothing and a pending provocation stays queued, so
                // it is retried on the next pass.
                if (composition.units().isEmpty()) {
                    continue;
                }
                // A lease lasts half the interval in ticks (interval times 10, at 20 ticks a
                // second), with a floor of 20 ticks. An interval of 30 gives a 300-tick lease
                // against a 600-tick cooldown, and an interval of 1 gives 10, which is raised to
                // 20. Leases are never extended, so hunters are released when they expire.
                long leaseExpiresAt = now + Math.max(20L, plan.intervalSeconds() * 10L);
                int spawned = deployHunters(level, player, mindId, composition, leaseExpiresAt, trigger);
                // The cooldown, the use of the provocation and the warning all wait for at least
                // one unit to spawn; otherwise the provocation stays pending.
                if (spawned > 0) {
                    long cooldownUntil = now + plan.intervalSeconds() * 20L;
                    worldData.setProtoPursuitCooldownUntil(mindId, cooldownUntil);
                    if (proto != null) {
                        proto.getPersistentData().putLong(NEXT_PURSUIT_KEY, cooldownUntil);
                    }
                    if (trigger == PursuitTrigger.PROVOCATION) {
                        PENDING_PROVOCATIONS.remove(key);
                    }
                    sendPursuitWarning(player, mindId, trigger, plan, spawned);
                }
            }
        }
    }

    /**
     * Scans every level for live spore:proto entities that have a mind id and pass the same state
     * checks as isUnhatchedPursuitMind, using that level's game time. If one mind has several
     * protos, putIfAbsent keeps the first found in level iteration order.
     */
    private static Map<UUID, Entity> collectActiveProtos(MinecraftServer server) {
        Map<UUID, Entity> protos = new HashMap<>();
        HiveWorldData data = HiveWorldData.get(server.overworld());
        for (ServerLevel level : server.getAllLevels()) {
            for (Entity proto : level.getAllEntities()) {
                ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(proto.getType());
                if (proto.isAlive() && id != null && "spore:proto".equals(id.toString())) {
                    UUID mindId = MindIdentityManager.peekMindId(proto);
                    if (mindId != null
                            && !data.isPermanentlyDead(mindId)
                            && !data.isMindGirlDormant(mindId)
                            && data.getMetaState(mindId) != MetamorphosisManager.STATE_HUMAN
                            && level.getGameTime() >= data.getHibernationUntil(mindId)) {
                        protos.putIfAbsent(mindId, proto);
                    }
                }
            }
        }
        return protos;
    }

    /**
     * Walks every tagged mob in every level and keeps its lease only while the mind has authority,
     * the stored player is online and still eligible under the stored trigger, both share a level,
     * and the lease has not expired. Surviving hunters are grouped by mind and player for the
     * planning step.
     */
    private static Map<LeaseKey, List<Mob>> maintainHunterLeases(MinecraftServer server, Set<UUID> leaseAuthorityMindIds) {
        Map<LeaseKey, List<Mob>> hunters = new HashMap<>();
        for (ServerLevel level : server.getAllLevels()) {
            for (Entity entity : level.getAllEntities()) {
                if (!(entity instanceof Mob hunter) || !hunter.getTags().contains(PURSUIT_TAG)) {
                    continue;
                }
                UUID mindId = readUuid(hunter, MIND_KEY);
                UUID playerId = readUuid(hunter, PLAYER_KEY);
                ServerPlayer player = playerId == null ? null : server.getPlayerList().getPlayer(playerId);
                PursuitTrigger trigger = readTrigger(hunter);
                // An offline player is null, and both eligibility checks reject null, so the
                // short-circuit below never calls player.level() on a null player.
                boolean validTarget = trigger == PursuitTrigger.PROVOCATION
                        ? isProvocationEligibleTarget(player, mindId)
                        : isEligibleTarget(player, mindId);
                if (mindId == null
                        || !leaseAuthorityMindIds.contains(mindId)
                        || !validTarget
                        || player.level() != hunter.level()
                        || level.getGameTime() >= hunter.getPersistentData().getLong(LEASE_EXPIRES_KEY)) {
                    clearLease(hunter);
                    continue;
                }

                // Sets the target again on every pass, so a hunter that switched targets on its
                // own is pointed back at the leased player.
                hunter.setTarget(player);
                // playerId is non-null here, because a non-null player could only have been looked
                // up from it.
                hunters.computeIfAbsent(new LeaseKey(mindId, playerId), ignored -> new ArrayList<>()).add(hunter);
            }
        }
        return hunters;
    }

    /**
     * Normal pursuit requires the hostile-below-threshold flag, a positive threshold, a living
     * player who is not in creative or spectator mode, affection below the threshold and no
     * protective bond. A threshold of zero or less disables it.
     */
    private static boolean isEligibleTarget(ServerPlayer player, UUID mindId) {
        int threshold = HiveConfig.YANDERE_AFFECTION_THRESHOLD.get();
        return HiveConfig.PROTO_HOSTILE_BELOW_THRESHOLD.get()
                && threshold > 0
                && player != null
                && player.isAlive()
                && !player.isCreative()
                && !player.isSpectator()
                && HivemindAIController.getAffection(player, mindId) < threshold
                && !HivemindAIController.hasProtectiveBond(player, mindId);
    }

    /**
     * Differs from isEligibleTarget in two ways: it is gated by the provocation flag, and it
     * ignores a protective bond. A bonded player with affection 10 under a threshold of 50 can be
     * chased after provoking, but not otherwise.
     */
    private static boolean isProvocationEligibleTarget(ServerPlayer player, UUID mindId) {
        int threshold = HiveConfig.YANDERE_AFFECTION_THRESHOLD.get();
        return HiveConfig.PROTO_PROVOCATION_PURSUIT_ENABLED.get()
                && threshold > 0
                && mindId != null
                && player != null
                && player.isAlive()
                && !player.isCreative()
                && !player.isSpectator()
                && HivemindAIController.getAffection(player, mindId) < threshold;
    }

    /**
     * A mind counts as unhatched when it is not permanently dead, not dormant, not in the human
     * metamorphosis state, and past its hibernation time; null data or a null id fails.
     */
    private static boolean isUnhatchedPursuitMind(HiveWorldData data, UUID mindId, long now) {
        return data != null
                && mindId != null
                && !data.isPermanentlyDead(mindId)
                && !data.isMindGirlDormant(mindId)
                && data.getMetaState(mindId) != MetamorphosisManager.STATE_HUMAN
                && now >= data.getHibernationUntil(mindId);
    }

    private static ProtoPursuitCompositionPolicy.PlayerSnapshot snapshotPlayer(ServerPlayer player, Entity proto) {
        // Distance is reported as 0 when the proto is unloaded or in another level, since no real
        // distance exists then.
        double distance = proto == null || proto.level() != player.level() ? 0.0D : player.distanceTo(proto);
        return new ProtoPursuitCompositionPolicy.PlayerSnapshot(
                player.getHealth(),
                player.getMaxHealth(),
                player.getAbsorptionAmount(),
                player.getArmorValue(),
                player.isSprinting(),
                player.getDeltaMovement().horizontalDistance(),
                player.isInWater(),
                player.hurtTime > 0,
                distance);
    }

    /**
     * Reads the configured unit list, then trims, lowercases and canonicalizes each entry. It
     * keeps only ids in the spore namespace that are deployable and registered, and keeps config
     * order. Because the check runs after canonicalizing, two spellings of the same unit count
     * once.
     */
    private static List<ProtoPursuitCompositionPolicy.Candidate> pursuitCandidates() {
        List<ProtoPursuitCompositionPolicy.Candidate> candidates = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (String configured : HiveConfig.PROTO_PURSUIT_UNITS.get()) {
            if (configured == null) {
                continue;
            }
            String candidate = SporeUnitCatalog.canonicalizeId(configured.trim().toLowerCase(Locale.ROOT));
            ResourceLocation parsed = ResourceLocation.tryParse(candidate);
            // seen.add is the last test, so only entries that pass every other check are recorded
            // as seen.
            if (parsed == null
                    || !"spore".equals(parsed.getNamespace())
                    || !SporeUnitCatalog.isDeployableUnit(candidate)
                    || !BuiltInRegistries.ENTITY_TYPE.containsKey(parsed)
                    || !seen.add(candidate)) {
                continue;
            }
            candidates.add(new ProtoPursuitCompositionPolicy.Candidate(
                    candidate,
                    UnitNutrientCostService.cost(candidate),
                    SporeUnitCatalog.profile(candidate)));
        }
        return candidates;
    }

    /**
     * Describes the current pack to the composition policy. Only spore-namespace mobs are listed,
     * while every leased mob still counts against the free slot count.
     */
    private static List<ProtoPursuitCompositionPolicy.ExistingUnit> existingComposition(List<Mob> leased) {
        List<ProtoPursuitCompositionPolicy.ExistingUnit> existing = new ArrayList<>();
        if (leased == null) {
            return existing;
        }
        for (Mob hunter : leased) {
            if (hunter == null) {
                continue;
            }
            ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(hunter.getType());
            if (id != null && "spore".equals(id.getNamespace())) {
                String entityId = id.toString();
                existing.add(new ProtoPursuitCompositionPolicy.ExistingUnit(entityId, SporeUnitCatalog.profile(entityId)));
            }
        }
        return existing;
    }

    private static ProtoPursuitCompositionPolicy.Trigger compositionTrigger(PursuitTrigger trigger) {
        return trigger == PursuitTrigger.PROVOCATION
                ? ProtoPursuitCompositionPolicy.Trigger.PROVOCATION
                : ProtoPursuitCompositionPolicy.Trigger.NORMAL;
    }

    /**
     * Mixes the tick, mind and player bits into a seed that repeats for the same inputs. The
     * rotations keep the mind and player halves from cancelling out when the two UUIDs are equal,
     * and the extra XOR for a provocation keeps its seed different from a normal pursuit's.
     */
    private static long compositionSeed(long now, UUID mindId, UUID playerId, PursuitTrigger trigger) {
        long seed = now;
        seed ^= mindId.getMostSignificantBits();
        seed ^= Long.rotateLeft(mindId.getLeastSignificantBits(), 13);
        seed ^= Long.rotateLeft(playerId.getMostSignificantBits(), 29);
        seed ^= playerId.getLeastSignificantBits();
        if (trigger == PursuitTrigger.PROVOCATION) {
            seed ^= 0xD1B54A32D192ED03L;
        }
        return seed;
    }

    /**
     * Goes through the planned units in order and returns how many entered the world. A unit with
     * non-positive cost is skipped, and a unit with no position is discarded. When points cannot
     * be deducted, the loop stops, so no later unit is tried.
     */
    private static int deployHunters(ServerLevel level, ServerPlayer player, UUID mindId, ProtoPursuitPlan composition, long leaseExpiresAt, PursuitTrigger trigger) {
        if (composition == null || composition.units().isEmpty()) {
            return 0;
        }
        HiveWorldData hive = HiveWorldData.get(level.getServer().overworld());
        int spawned = 0;
        for (int index = 0; index < composition.units().size(); index++) {
            ProtoPursuitPlan.PlannedUnit plannedUnit = composition.units().get(index);
            String unitId = plannedUnit.entityId();
            int cost = plannedUnit.cost();
            if (cost <= 0) {
                continue;
            }
            Mob unit = createUnit(level, unitId);
            // The ring slot comes from the unit's index in the plan, not from the spawn count, so
            // a skipped unit leaves its slot empty.
            Vec3 position = unit == null ? null : deploymentPosition(level, player, index);
            if (unit == null || position == null) {
                if (unit != null) {
                    unit.discard();
                }
                continue;
            }
            unit.moveTo(position.x, position.y, position.z, player.getYRot(), 0.0F);
            // Points are paid only after the unit is created and positioned, so failing to create
            // or place a unit costs nothing.
            if (!hive.tryDeductMindInfectionPoints(mindId, cost)) {
                unit.discard();
                break;
            }
            MindAffiliationManager.markDeployed(unit, mindId);
            // All lease data is written before addFreshEntity, so the mob enters the world already
            // leased.
            unit.addTag(PURSUIT_TAG);
            unit.getPersistentData().putUUID(MIND_KEY, mindId);
            unit.getPersistentData().putUUID(PLAYER_KEY, player.getUUID());
            unit.getPersistentData().putString(TRIGGER_KEY, trigger.name());
            unit.getPersistentData().putLong(LEASE_EXPIRES_KEY, leaseExpiresAt);
            unit.setTarget(player);
            if (level.addFreshEntity(unit)) {
                spawned++;
            } else {
                // When the level refuses the entity, the cost is refunded by adding it back to the
                // current balance.
                hive.setMindInfectionPoints(mindId, hive.getMindInfectionPoints(mindId) + cost);
                unit.discard();
            }
        }
        return spawned;
    }

    /**
     * Returns null when the id does not parse, is not registered, or creates something that is not
     * a Mob; the instanceof test is also false for a null result.
     */
    private static Mob createUnit(ServerLevel level, String unitId) {
        ResourceLocation id = ResourceLocation.tryParse(unitId);
        if (id != null && BuiltInRegistries.ENTITY_TYPE.containsKey(id)) {
            EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(id);
            return type.create(level) instanceof Mob mob ? mob : null;
        }
        return null;
    }

    /**
     * Places units 10 blocks from the player, at the player's yaw plus 135 degrees plus 90 per
     * index, so indices 0 to 3 take four points a quarter-turn apart and index 4 reuses index 0's
     * spot. With yaw 0 and index 0, the angle is 135 degrees, giving an offset of about -7.07 on x
     * and +7.07 on z.
     */
    private static Vec3 deploymentPosition(ServerLevel level, ServerPlayer player, int index) {
        double angle = (player.getYRot() + 135.0D + index * 90.0D) * Math.PI / 180.0D;
        int x = (int) Math.floor(player.getX() + Math.cos(angle) * 10.0D);
        int z = (int) Math.floor(player.getZ() + Math.sin(angle) * 10.0D);
        BlockPos horizontal = new BlockPos(x, player.getBlockY(), z);
        // The chunk is checked before the heightmap is read, so no unloaded chunk is sampled;
        // either failed check yields null, and the unit is skipped.
        if (!level.hasChunkAt(horizontal)) {
            return null;
        }
        // The unit is placed one above the motion-blocking-no-leaves heightmap value, at the
        // bottom center of that block.
        int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) + 1;
        BlockPos spawn = new BlockPos(x, y, z);
        return level.hasChunkAt(spawn) ? Vec3.atBottomCenterOf(spawn) : null;
    }

    /**
     * Builds a warning shaped by the mind's personality. The plain fallback text is prepared
     * outside the try block, so any exception while the personality data is read or rendered still
     * shows a warning.
     */
    private static void sendPursuitWarning(ServerPlayer player, UUID mindId, PursuitTrigger trigger, ProtoHostilePursuitPolicy.Plan plan, int spawned) {
        String fallback = fallbackWarning(trigger);
        try {
            MindPersonalitySavedData personalityData = MindPersonalitySavedData.get(player.server.overworld());
            MindPersonalityProfile profile = personalityData.profile(mindId);
            List<MindPersonalityStyleTrait> styleTraits = personalityData.styleTraits(mindId);
            String advancedScript = personalityData.advancedScript(mindId);
            String personality = MindPersonalityPromptPolicy.render(
                    profile,
                    styleTraits,
                    advancedScript,
                    new HiveAffection(HivemindAIController.getAffection(player, mindId)).stage(),
                    MindPersonalityPromptPolicy.FormContext.PROTO);
            String context = buildWarningPrompt(trigger, plan, spawned, personality);
            String warning = personalityAwareWarning(trigger, fallback, profile, styleTraits, advancedScript, context);
            displayPursuitWarning(player, mindId, warning);
        } catch (Exception ignored) {
            displayPursuitWarning(player, mindId, fallback);
        }
    }

    /**
     * States the trigger, the number of units spawned and the pursuit stage as fixed facts,
     * followed by the rendered personality rules. Here the result serves only as
     * personalityContext, whose hash picks the generic opening line.
     */
    private static String buildWarningPrompt(PursuitTrigger trigger, ProtoHostilePursuitPolicy.Plan plan, int spawned, String personality) {
        String triggerFact = trigger == PursuitTrigger.PROVOCATION
                ? "玩家刚刚主动挑衅了你；这是由玩家主动挑衅触发的即时反击追猎。"
                : "你因保护关系尚未成立且好感偏低，主动发动了一次常规追猎。";
        return "【追猎警告硬事实】" + triggerFact
                + " 本次世界动作已经成功：派出=" + spawned
                + "，追猎阶段=" + plan.stage().name()
                + "。当前 exact MindId 人格表达规则：" + personality;
    }

    /**
     * Picks an opening line by the first matching style, in fixed order: gentle, sharp-tongued,
     * dominant, aloof, fungal, then yandere. Each style matches a keyword in the advanced script
     * or the top traits, or a profile score at or above its cutoff (75 for gentle and yandere, 70
     * for the rest). The line depends on the trigger, and the result is that line followed by the
     * fallback text.
     */
    private static String personalityAwareWarning(
            PursuitTrigger trigger,
            String fallback,
            MindPersonalityProfile profile,
            List<MindPersonalityStyleTrait> styleTraits,
            String advancedScript,
            String personalityContext) {
        String script = advancedScript == null ? "" : advancedScript.toLowerCase(Locale.ROOT);
        // Keeps the names of the three strongest non-null traits, joined by spaces; the reduce
        // seed adds a leading space, which the substring checks below ignore.
        String traitText = styleTraits == null ? "" : styleTraits.stream()
                .filter(Objects::nonNull)
                .sorted(Comparator.comparingInt(MindPersonalityStyleTrait::strength).reversed())
                .map(MindPersonalityStyleTrait::name)
                .filter(Objects::nonNull)
                .limit(3)
                .reduce("", (a, b) -> a + " " + b)
                .toLowerCase(Locale.ROOT);
        String lead;
        if (script.contains("温柔") || traitText.contains("温柔") || profile.gentle() >= 75) {
            lead = trigger == PursuitTrigger.PROVOCATION ? "我本来不想把事情做到这一步。" : "我已经警告过你了。";
        } else if (script.contains("毒舌") || traitText.contains("毒舌") || profile.sharpTongue() >= 70) {
            lead = trigger == PursuitTrigger.PROVOCATION ? "真会给自己找麻烦。" : "连危险都看不懂吗？";
        } else if (script.contains("强势") || script.contains("支配") || traitText.contains("强势") || profile.dominant() >= 70) {
            lead = trigger == PursuitTrigger.PROVOCATION ? "既然你执意试探我的底线，后果就由你承担。" : "这是我的决定，不是商量。";
        } else if (script.contains("高冷") || traitText.contains("高冷") || profile.aloof() >= 70) {
            lead = trigger == PursuitTrigger.PROVOCATION ? "无聊的挑衅。" : "别逼我再重复。";
        } else if (script.contains("真菌") || traitText.contains("真菌") || profile.fungalTone() >= 70) {
            lead = trigger == PursuitTrigger.PROVOCATION ? "菌丝已经记住你的气味了。" : "菌丝会替我把这句话送到你面前。";
        } else if (script.contains("病娇") || traitText.contains("病娇") || profile.yandere() >= 75) {
            lead = trigger == PursuitTrigger.PROVOCATION ? "你偏要惹我注意你，是吧？" : "别以为你能轻易从我的视线里消失。";
        } else {
            // floorMod keeps the variant in 0 to 2 even for a negative hash: a hash of -4 gives 2
            // and selects the last line, and a null context gives 0.
            int variant = Math.floorMod(personalityContext == null ? 0 : personalityContext.hashCode(), 3);
            lead = switch (variant) {
                case 0 -> "听清楚。";
                case 1 -> "最后一次警告。";
                default -> "你最好记住这一刻。";
            };
        }
        return normalizeWarning(lead + fallback);
    }

    private static String fallbackWarning(PursuitTrigger trigger) {
        return trigger == PursuitTrigger.PROVOCATION
                ? "你主动挑衅了我。很好，那就别怪我的子体立刻追猎你。"
                : "离远一点。追猎已经开始，我会让子体亲自把警告送到你面前。";
    }

    /**
     * Replaces line breaks with spaces, strips the section sign used for formatting codes, trims,
     * and cuts the text to 180 characters, trimming again after the cut; null becomes an empty
     * string.
     */
    private static String normalizeWarning(String text) {
        if (text == null) {
            return "";
        }
        String normalized = text.replace('\r', ' ').replace('\n', ' ').replace("§", "").trim();
        return normalized.length() <= 180 ? normalized : normalized.substring(0, 180).trim();
    }

    /**
     * Shows the warning on the action bar (overlay true) in bold dark red, prefixed with the
     * mind's display name in brackets; a null or blank message shows nothing.
     */
    private static void displayPursuitWarning(ServerPlayer player, UUID mindId, String message) {
        if (player == null || mindId == null || message == null || message.isBlank()) {
            return;
        }
        String name = MindIdentityManager.getContextualDisplayName(player.server, mindId, false);
        player.displayClientMessage(
                Component.literal("[" + name + "] " + message)
                        .withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD),
                true);
    }

    /**
     * A missing key reads as an empty string, which valueOf rejects, so hunters without a stored
     * trigger are treated as NORMAL.
     */
    private static PursuitTrigger readTrigger(Entity entity) {
        String raw = entity.getPersistentData().getString(TRIGGER_KEY);
        try {
            return PursuitTrigger.valueOf(raw);
        } catch (IllegalArgumentException ignored) {
            return PursuitTrigger.NORMAL;
        }
    }

    private static UUID readUuid(Entity entity, String key) {
        return entity.getPersistentData().hasUUID(key) ? entity.getPersistentData().getUUID(key) : null;
    }

    /**
     * Ends a lease without removing the mob: it stops targeting and navigating, drops the tag and
     * every lease key, and leaves the affiliation set by markDeployed in place.
     */
    private static void clearLease(Mob hunter) {
        hunter.setTarget(null);
        hunter.getNavigation().stop();
        hunter.removeTag(PURSUIT_TAG);
        hunter.getPersistentData().remove(MIND_KEY);
        hunter.getPersistentData().remove(PLAYER_KEY);
        hunter.getPersistentData().remove(TRIGGER_KEY);
        hunter.getPersistentData().remove(LEASE_EXPIRES_KEY);
    }

    /**
     * Identifies one pursuit by mind and player; record equality over both ids makes it work as a
     * set and map key.
     */
    private record LeaseKey(UUID mindId, UUID playerId) {
    }
}
