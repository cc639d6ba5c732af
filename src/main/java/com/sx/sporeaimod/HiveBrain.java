/*
 * Coordinates a server-wide spore hive from one shared singleton. It spawns and tracks the primary
 * Proto mind entity, keeps point balances, reports a status snapshot, and turns decided action
 * labels into unit deployments. It keeps a global infection-point counter in memory and mirrors it
 * to HiveWorldData in the overworld, while per-mind balances live only in HiveWorldData, keyed by
 * mind UUID. initialize must run with a server first, because global point changes persist only
 * once currentServer is set. executeAction picks a count and danger tier, then calls spawnUnits or
 * spawnUnitsAtTarget. Those first teleport idle matching mobs near the hive origin, and only then
 * create new ones paid from the active mind's points.
 */
package com.sx.sporeaimod;

import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * 寄生茧 HiveBrain，负责 Proto 生成、感染点状态、行动决策执行和单位召唤。
 */
public final class HiveBrain {
    /**
     * The sole instance; the constructor is private, so every caller shares the same counters,
     * throttle ticks and server reference.
     */
    public static final HiveBrain INSTANCE = new HiveBrain();

    /**
     * Full registry id of the Proto entity type. findProto and countMindEntities compare it as a
     * string, and the summon methods parse it into a ResourceLocation.
     */
    public static final String PROTO_ID = "spore:proto";
    /**
     * Inflation applied to a one-block box, so each search box spans 601 blocks per axis around
     * its centre.
     */
    public static final double PROTO_SEARCH_RADIUS = 300.0D;
    /**
     * Minimum gap between ordinary checks in ensureProto; at 20 ticks per second, 200 ticks is ten
     * seconds.
     */
    private static final long PROTO_CHECK_INTERVAL = 200L;

    private boolean initialized = false;
    /**
     * A value of -1 means no check has been recorded yet, so ensureProto does not throttle the
     * next attempt.
     */
    private long lastProtoCheckTick = -1L;
    /**
     * Tick of the last respawn-path attempt; -1 disables the 20-tick respawn throttle.
     */
    private long lastProtoRespawnAttemptTick = -1L;
    /**
     * Global balance loaded from HiveWorldData in initialize; the global add and deduct methods
     * change it and write it back.
     */
    private int infectionPoints = 0;
    /**
     * Derived only by updateHiveLevel from infectionPoints; executeAction reads it to allow danger
     * cap 4.
     */
    private int hiveLevel = 0;

    /**
     * Loaded from HiveWorldData in initialize; public and mutable by other code.
     */
    public long hibernationUntil = 0L;

    // 当前服务器引用，用于持久化全局感染点
    private net.minecraft.server.MinecraftServer currentServer = null;

    /**
     * Private so INSTANCE stays the only object.
     */
    private HiveBrain() {
    }

    /**
     * Clears the throttles and the calamity cooldown, then loads saved global points and
     * hibernation from the overworld. It recomputes the level from those loaded points and finally
     * attempts a Proto spawn with the fresh throttle state.
     */
    public void initialize(net.minecraft.server.MinecraftServer server) {
        this.initialized = true;
        this.currentServer = server;
        this.lastProtoCheckTick = -1L;
        this.lastProtoRespawnAttemptTick = -1L;
        this.calamityCooldownUntil = 0L;
        HiveWorldData hiveWorldData = HiveWorldData.get(server.overworld());
        this.infectionPoints = hiveWorldData.getGlobalInfectionPoints();
        this.hibernationUntil = hiveWorldData.getHibernationUntil();
        // Must follow the load, or hiveLevel would reflect the previous session's points.
        updateHiveLevel();
        this.ensureProto(server);
    }

    /**
     * Resets only the in-memory counter to the configured initial amount, plus the level and
     * throttles.
     */
    public void forceResetMemory() {
        this.infectionPoints = HiveConfig.INITIAL_INFECTION_POINTS.get();
        updateHiveLevel();
        this.calamityCooldownUntil = 0L;
        this.lastProtoCheckTick = -1L;
        this.lastProtoRespawnAttemptTick = -1L;
    }

    /**
     * Runs a chain of gates before spawning the primary Proto. Each of these returns early:
     * auto-create disabled, the mind is permanently dead, the mind is still hibernating at the
     * current game time, the initial Proto is already recorded, the throttle has not elapsed, any
     * Proto is near the world spawn, any mind entity exists on the server, or no safe spot is
     * found. If all pass, it summons by command and registers the result on a later server task.
     */
    public void ensureProto(net.minecraft.server.MinecraftServer server) {
        if (server == null || !HiveConfig.AUTO_CREATE_PROTO.get()) {
            return;
        }
        ServerLevel level = server.overworld();
        if (level == null) {
            return;
        }
        HiveWorldData data = HiveWorldData.get(level);

        java.util.UUID mindId = data.getOrCreatePrimaryMindId();
        if (data.isPermanentlyDead(mindId)) return;

        long currentTick = level.getGameTime();

        // 按心智持久化的休眠时间线
        long mindHib = data.getHibernationUntil(mindId);
        if (currentTick < mindHib) return;

        if (data.hasSpawnedInitialProto(mindId)) {
            return;
        }

        // Game time below the last check means the clock moved backwards, so stale throttles are
        // cleared. For example, last check 5000 and now 100 resets everything instead of blocking
        // for about 4900 ticks.
        if (this.lastProtoCheckTick >= 0L && currentTick < this.lastProtoCheckTick) {
            this.lastProtoCheckTick = -1L;
            this.lastProtoRespawnAttemptTick = -1L;
            this.calamityCooldownUntil = 0L;
        }

        // Respawn attempts are spaced at least 20 ticks apart; other checks at least
        // PROTO_CHECK_INTERVAL apart. For example, last check 1000 and now 1150 returns, since 150
        // < 200; at 1200 the attempt proceeds and records 1200.
        boolean respawnReady = data.isRespawnReady(mindId, currentTick);
        if (respawnReady) {
            if (this.lastProtoRespawnAttemptTick >= 0L && currentTick - this.lastProtoRespawnAttemptTick < 20L) {
                return;
            }
            this.lastProtoRespawnAttemptTick = currentTick;
        } else if (this.lastProtoCheckTick >= 0L && !respawnReady && currentTick - this.lastProtoCheckTick < PROTO_CHECK_INTERVAL) {
            return;
        } else {
            this.lastProtoCheckTick = currentTick;
        }

        BlockPos spawn = level.getSharedSpawnPos();
        // Looks for the nearest Proto within PROTO_SEARCH_RADIUS of the world spawn. If one
        // exists, it is adopted rather than spawning a second.
        Mob existing = this.findProto(level, spawn);
        if (existing != null) {
            if (!data.hasSpawnedInitialProto(mindId)) {
                MindIdentityManager.setMindId(existing, mindId);
            } else {
                MindIdentityManager.ensureMindId(existing);
            }
            UUID ownerId = MindIdentityManager.ensureMindId(existing);
            // Registers the found Proto only when it is not already tracked for this mind and the
            // mind has never died.
            if (!data.isTrackedProto(mindId, existing) && data.getDeathCount(mindId) == 0) {
                data.registerInitialProto(existing);
                data.registerInitialProto(ownerId, existing);
            }
            return;
        }

        // 全局MIND总数限制检查（安全保障）
        int existingMindCount = countMindEntities(server);
        if (existingMindCount > 0) {
            // 已有MIND实体在世界中，禁止重生
            return;
        }

        boolean isFirstTime = !data.hasSpawnedInitialProto(mindId);
        boolean isRespawn = respawnReady;
        if (!isFirstTime && !isRespawn) {
            return;
        }

        // 查找安全刷新位置
        BlockPos safeSpawn = this.findSafeSpawnPosition(level, spawn);
        if (safeSpawn == null) {
            // 找不到安全位置，取消本次刷新
            return;
        }

        // Locale.ROOT keeps the coordinates as plain ASCII integers so the command parses
        // regardless of the server locale.
        String command = String.format(Locale.ROOT, "summon %s %d %d %d",
            "spore:proto", safeSpawn.getX(), safeSpawn.getY(), safeSpawn.getZ());
        try {
            // The source is bound to the overworld at the block centre, and its feedback is
            // suppressed so the summon prints nothing.
            CommandSourceStack source = server.createCommandSourceStack()
                .withLevel(level)
                .withPosition(Vec3.atCenterOf(safeSpawn))
                .withSuppressedOutput();
            server.getCommands().performPrefixedCommand(source, command);
            // The lookup is queued with server.execute and runs later on the server thread, after
            // the summon has been handled. It looks around safeSpawn, registers a never-killed
            // mind as initial, and otherwise registers it as respawned.
            server.execute(() -> {
                Mob spawned = this.findProto(level, safeSpawn);
                if (spawned != null) {
                    if (!data.hasSpawnedInitialProto(mindId)) {
                        MindIdentityManager.setMindId(spawned, mindId);
                    } else {
                        MindIdentityManager.ensureMindId(spawned);
                    }
                    UUID spawnedMindId = MindIdentityManager.ensureMindId(spawned);
                    if (data.getDeathCount(mindId) == 0) {
                        data.registerInitialProto(spawned);
                        data.registerInitialProto(spawnedMindId, spawned);
                    } else {
                        data.registerRespawnedProto(spawned);
                        data.registerRespawnedProto(spawnedMindId, spawned);
                    }
                    System.out.println("[Spore AI] 初始 Proto 心智已建立/重建。");
                }
            });
        } catch (Exception exception) {
            // Failures are only logged. The throttle tick was already recorded, so the next try
            // waits out the normal interval.
            System.err.println("[Spore AI] Proto生成失败：" + exception.getMessage());
        }
    }

    /**
     * Takes the heightmap surface of the spawn column, adjusted by surfaceCandidate, and tests it
     * first. It then scans squares of radius 1 to 16, with dx outer and dz inner, so the first
     * radius-1 test is (x-1, z-1). Each square rescans its inner cells: up to 6544 column tests
     * across a 33 by 33 area. If none pass, it returns null.
     */
    public BlockPos findSafeSpawnPosition(ServerLevel level, BlockPos spawn) {
        int x = spawn.getX();
        int z = spawn.getZ();
        int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        MindCoreRespawnPositionRules.Candidate directCandidate = MindCoreRespawnPositionRules.surfaceCandidate(x, y, z);
        BlockPos direct = new BlockPos(directCandidate.x(), directCandidate.y(), directCandidate.z());
        if (isSafeSpawnPosition(level, direct)) {
            return direct;
        }
        for (int radius = 1; radius <= 16; radius++) {
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    int testX = x + dx;
                    int testZ = z + dz;
                    int testY = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, testX, testZ);
                    MindCoreRespawnPositionRules.Candidate candidate = MindCoreRespawnPositionRules.surfaceCandidate(testX, testY, testZ);
                    BlockPos test = new BlockPos(candidate.x(), candidate.y(), candidate.z());
                    if (isSafeSpawnPosition(level, test)) {
                        return test;
                    }
                }
            }
        }
        return null;
    }

    /**
     * A position counts as usable when it and the block above are empty and the block below is
     * not. This gives two blocks of headroom on top of something.
     */
    private boolean isSafeSpawnPosition(ServerLevel level, BlockPos pos) {
        if (!level.isEmptyBlock(pos)) {
            return false;
        }
        if (!level.isEmptyBlock(pos.above())) {
            return false;
        }
        return !level.isEmptyBlock(pos.below());
    }

    /**
     * Returns the Proto closest to the centre of the given block, by squared distance, or null
     * when none lie within the search box. On equal distances the earlier list entry is kept.
     */
    public Mob findProto(ServerLevel level, BlockPos center) {
        AABB area = new AABB(center).inflate(PROTO_SEARCH_RADIUS);
        List<Mob> result = level.getEntitiesOfClass(Mob.class, area, mob -> {
            ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType());
            return id != null && PROTO_ID.equals(id.toString());
        });
        if (result.isEmpty()) {
            return null;
        }
        Vec3 centerVec = Vec3.atCenterOf(center);
        Mob nearest = result.get(0);
        double nearestDistance = nearest.distanceToSqr(centerVec);
        for (int i = 1; i < result.size(); i++) {
            Mob candidate = result.get(i);
            double candidateDistance = candidate.distanceToSqr(centerVec);
            if (candidateDistance < nearestDistance) {
                nearest = candidate;
                nearestDistance = candidateDistance;
            }
        }
        return nearest;
    }

    /**
     * Counts every loaded HumanoidMindEntity and every Proto-type entity across all levels. It
     * also calls ensureMindId on each, so the count has the side effect of assigning mind ids. Its
     * cost grows with the total number of loaded entities.
     */
    public int countMindEntities(net.minecraft.server.MinecraftServer server) {
        if (server == null) return 0;
        int count = 0;
        for (ServerLevel level : server.getAllLevels()) {
            for (net.minecraft.world.entity.Entity ent : level.getAllEntities()) {
                // continue keeps an entity from being counted twice if it also matches the Proto
                // type id.
                if (ent instanceof HumanoidMindEntity) { MindIdentityManager.ensureMindId(ent); count++; continue; }
                ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(ent.getType());
                if (id != null && PROTO_ID.equals(id.toString())) { MindIdentityManager.ensureMindId(ent); count++; }
            }
        }
        return count;
    }

    /**
     * 召唤初始 Mind，带 MAX_MIND_COUNT 安全限制。
     * 不检查档案级休眠冷却。
     */
    public Mob summonInitialMind(ServerLevel level, BlockPos preferredPosition) {
        // Creates the entity directly rather than by command. The order is: mind limit, safe
        // position, registry lookup, create, place, add to level, and only then register. So any
        // failure before registration leaves HiveWorldData untouched.
        if (level == null || preferredPosition == null) return null;
        net.minecraft.server.MinecraftServer server = level.getServer();
        if (countMindEntities(server) >= HiveConfig.MAX_MIND_COUNT.get()) return null;
        BlockPos safeSpawn = findSafeSpawnPosition(level, preferredPosition);
        if (safeSpawn == null) return null;
        ResourceLocation protoId = ResourceLocation.tryParse(PROTO_ID);
        if (protoId == null || !BuiltInRegistries.ENTITY_TYPE.containsKey(protoId)) return null;
        net.minecraft.world.entity.Entity created = BuiltInRegistries.ENTITY_TYPE.get(protoId).create(level);
        if (!(created instanceof Mob proto)) return null;
        // The +0.5 centres the mob on the block in x and z, while y stays at the block's base.
        proto.moveTo(safeSpawn.getX() + 0.5D, safeSpawn.getY(), safeSpawn.getZ() + 0.5D, 0.0F, 0.0F);
        if (!level.addFreshEntity(proto)) return null;
        HiveWorldData data = HiveWorldData.get(server.overworld());
        UUID ownerId;
        // The first Proto ever is bound to the primary mind id before registration, so it becomes
        // the primary mind. Later ones keep whatever id ensureMindId gives them.
        if (!data.hasSpawnedInitialProto()) {
            MindIdentityManager.setMindId(proto, data.getOrCreatePrimaryMindId());
            data.registerInitialProto(proto);
            ownerId = MindIdentityManager.ensureMindId(proto);
        } else {
            ownerId = MindIdentityManager.ensureMindId(proto);
        }
        data.registerInitialProto(ownerId, proto);
        return proto;
    }

    /**
     * Returns an already present Mob for this mind id instead of creating a duplicate. Otherwise
     * it spawns a Proto carrying that id and registers it as initial for the id.
     */
    public Mob summonMindWithId(ServerLevel level, BlockPos preferredPosition, java.util.UUID mindId) {
        if (level == null || preferredPosition == null || mindId == null) return null;
        net.minecraft.server.MinecraftServer server = level.getServer();
        net.minecraft.world.entity.Entity existing = MindIdentityManager.findMindEntity(server, mindId);
        // Only a Mob match short-circuits; a non-Mob entity with this id falls through to the
        // count limit.
        if (existing instanceof Mob existingMob) return existingMob;
        if (countMindEntities(server) >= HiveConfig.MAX_MIND_COUNT.get()) return null;
        BlockPos safeSpawn = findSafeSpawnPosition(level, preferredPosition);
        ResourceLocation protoId = ResourceLocation.tryParse(PROTO_ID);
        if (safeSpawn == null || protoId == null || !BuiltInRegistries.ENTITY_TYPE.containsKey(protoId)) return null;
        net.minecraft.world.entity.Entity created = BuiltInRegistries.ENTITY_TYPE.get(protoId).create(level);
        if (!(created instanceof Mob proto)) return null;
        // The id is set before the entity joins the level, so it is present from the first tick.
        MindIdentityManager.setMindId(proto, mindId);
        proto.moveTo(safeSpawn.getX() + 0.5D, safeSpawn.getY(), safeSpawn.getZ() + 0.5D, 0.0F, 0.0F);
        if (!level.addFreshEntity(proto)) return null;
        HiveWorldData data = HiveWorldData.get(server.overworld());
        data.registerInitialProto(mindId, proto);
        return proto;
    }

    /**
     * Proceeds only when the mind is respawn-ready at overworld time and has no live entity. It
     * prefers the mind's last recorded dimension and block, falling back to the overworld spawn
     * when there is no record or the dimension cannot be resolved.
     */
    public Mob respawnMindWithId(net.minecraft.server.MinecraftServer server, java.util.UUID mindId) {
        if (server == null || mindId == null) return null;
        HiveWorldData data = HiveWorldData.get(server.overworld());
        if (!data.isRespawnReady(mindId, server.overworld().getGameTime())) return null;
        if (MindIdentityManager.findMindEntity(server, mindId) != null) return null;
        HiveWorldData.MindLocation location = data.getLastKnownMindLocation(mindId);
        ServerLevel level = server.overworld();
        BlockPos preferredPosition = level.getSharedSpawnPos();
        if (location != null) {
            // An unparseable dimension name or an unloaded dimension keeps the overworld fallback.
            ResourceLocation dimensionId = ResourceLocation.tryParse(location.dimension());
            if (dimensionId != null) {
                ResourceKey<Level> dimensionKey = ResourceKey.create(Registries.DIMENSION, dimensionId);
                ServerLevel recordedLevel = server.getLevel(dimensionKey);
                if (recordedLevel != null) {
                    level = recordedLevel;
                    preferredPosition = new BlockPos(location.x(), location.y(), location.z());
                }
            }
        }
        // summonMindWithId registers the mob as initial; the extra call below also records it as
        // respawned.
        Mob proto = summonMindWithId(level, preferredPosition, mindId);
        if (proto != null) {
            data.registerRespawnedProto(mindId, proto);
        }
        return proto;
    }

    /**
     * Spawns a Proto under a brand-new mind id that passes MindLifecycleRules against the archived
     * id and is not among the world's known ids. It then marks the world as having seen a mind.
     */
    public Mob summonNewWorldMind(ServerLevel level, BlockPos preferredPosition, UUID archivedMindId) {
        if (level == null || preferredPosition == null) return null;
        net.minecraft.server.MinecraftServer server = level.getServer();
        HiveWorldData data = HiveWorldData.get(server.overworld());
        if (countMindEntities(server) >= HiveConfig.MAX_MIND_COUNT.get()) return null;
        BlockPos safeSpawn = findSafeSpawnPosition(level, preferredPosition);
        ResourceLocation protoId = ResourceLocation.tryParse(PROTO_ID);
        if (safeSpawn == null || protoId == null || !BuiltInRegistries.ENTITY_TYPE.containsKey(protoId)) return null;
        net.minecraft.world.entity.Entity created = BuiltInRegistries.ENTITY_TYPE.get(protoId).create(level);
        if (!(created instanceof Mob proto)) return null;

        UUID newMindId;
        // Draws random UUIDs until one passes both checks; the loop repeats only when a draw is
        // rejected.
        do {
            newMindId = UUID.randomUUID();
        } while (!MindLifecycleRules.isNewWorldMindId(archivedMindId, newMindId)
            || data.getKnownMindIds().contains(newMindId));

        proto.moveTo(safeSpawn.getX() + 0.5D, safeSpawn.getY(), safeSpawn.getZ() + 0.5D, 0.0F, 0.0F);
        // Here the id is assigned only after the level accepts the entity, so a rejected entity
        // never consumes the new id.
        if (!level.addFreshEntity(proto)) return null;
        MindIdentityManager.setMindId(proto, newMindId);
        data.registerInitialProto(newMindId, proto);
        MultiMindWorldData.get(server.overworld()).markWorldHasSeenMind();
        return proto;
    }

    /**
     * Returns, in priority order, the active mind's entity anywhere on the server, then the
     * nearest Proto within the search radius of the player, then the world spawn block centre. A
     * null player yields Vec3.ZERO.
     */
    public Vec3 getHiveOrigin(ServerPlayer player) {
        if (player == null) {
            return Vec3.ZERO;
        }
        ServerLevel level = player.serverLevel();
        BlockPos spawn = level.getSharedSpawnPos();
        UUID mindId = MindIdentityManager.resolveActiveMind(player);
        net.minecraft.world.entity.Entity mindEntity = MindIdentityManager.findMindEntity(player.server, mindId);
        if (mindEntity != null) {
            return mindEntity.position();
        }
        Mob proto = this.findProto(level, player.blockPosition());
        return proto != null ? proto.position() : Vec3.atCenterOf(spawn);
    }

    // ===== 记忆系统 =====

    /** 记录一次战斗事件，增加感染点。 */
    public void observe(ServerPlayer player, HiveEvent event) {
        // Resolves the player's active mind and forwards to the three-argument overload.
        observe(player, MindIdentityManager.resolveActiveMind(player), event);
    }

    public void observe(ServerPlayer player, UUID mindId, HiveEvent event) {
        if (event == null) {
            return;
        }
        // Integer halving clamped to 0..5. For example, intensity 7 gives 3, 12 gives 6 capped to
        // 5, and negative values give 0.
        int gained = Math.max(0, Math.min(5, event.intensity() / 2));
        // With no mind id, the player overload resolves the active mind itself; a zero gain is
        // ignored downstream.
        if (mindId == null) {
            addInfectionPoints(player, gained);
        } else {
            addInfectionPoints(player.serverLevel().getServer(), mindId, gained);
        }
    }

    /**
     * Point thresholds: below 20 is level 0, 20–49 is 1, 50–99 is 2, and 100 or more is 3.
     * Negative balances are level 0.
     */
    private void updateHiveLevel() {
        if (this.infectionPoints >= 100) {
            this.hiveLevel = 3;
        } else if (this.infectionPoints >= 50) {
            this.hiveLevel = 2;
        } else if (this.infectionPoints >= 20) {
            this.hiveLevel = 1;
        } else {
            this.hiveLevel = 0;
        }
    }

    /**
     * Reflects the global counter only; state computes a per-mind level separately.
     */
    public int hiveLevel() {
        return this.hiveLevel;
    }

    public int infectionPoints() {
        return this.infectionPoints;
    }

    /**
     * Returns the active mind's stored balance, or the global counter when no player is given.
     */
    public int infectionPoints(ServerPlayer player) {
        if (player == null) {
            return this.infectionPoints;
        }
        java.util.UUID mindId = MindIdentityManager.resolveActiveMind(player);
        HiveWorldData hiveData = HiveWorldData.get(player.serverLevel().getServer().overworld());
        return hiveData.getMindInfectionPoints(mindId);
    }

    /**
     * Charges the active mind's balance. Non-positive amounts succeed without change. Without
     * overdraft the balance must cover the amount; with it, the result may not fall below
     * -MAX_OVERDRAFT_POINTS. For example, with 10 points, 30 requested and a cap of 50: without
     * overdraft it fails; with overdraft it succeeds and leaves -20.
     */
    public boolean deductInfectionPoints(ServerPlayer player, int amount, boolean allowOverdraft) {
        if (player == null) {
            return deductInfectionPoints(amount, allowOverdraft);
        }
        if (amount <= 0) {
            return true;
        }
        HiveWorldData hiveData = HiveWorldData.get(player.serverLevel().getServer().overworld());
        java.util.UUID mindId = MindIdentityManager.resolveActiveMind(player);
        int points = hiveData.getMindInfectionPoints(mindId);
        int maxOverdraft = HiveConfig.MAX_OVERDRAFT_POINTS.get();
        if (!allowOverdraft && points < amount) {
            return false;
        }
        if (allowOverdraft && points - amount < -maxOverdraft) {
            return false;
        }
        hiveData.setMindInfectionPoints(mindId, points - amount);
        return true;
    }

    /**
     * Non-positive amounts and a null player are ignored before any mind lookup.
     */
    public void addInfectionPoints(ServerPlayer player, int amount) {
        if (player == null || amount <= 0) {
            return;
        }
        java.util.UUID mindId = MindIdentityManager.resolveActiveMind(player);
        addInfectionPoints(player.serverLevel().getServer(), mindId, amount);
    }

    /**
     * Read-modify-write on the mind's stored balance; there is no upper bound.
     */
    public void addInfectionPoints(net.minecraft.server.MinecraftServer server, java.util.UUID mindId, int amount) {
        if (server == null || mindId == null || amount <= 0) {
            return;
        }
        HiveWorldData hiveData = HiveWorldData.get(server.overworld());
        hiveData.setMindInfectionPoints(mindId, hiveData.getMindInfectionPoints(mindId) + amount);
    }

    /** 扣除全局感染点用于召唤。allowOverdraft=true 时允许透支，下限为 -MAX_OVERDRAFT_POINTS。 */
    public boolean deductInfectionPoints(int amount, boolean allowOverdraft) {
        // Uses the same rules as the per-mind overload, but on the global counter. It recomputes
        // the level and persists only when initialize has set a server.
        if (amount <= 0) {
            return true;
        }
        int maxOverdraft = HiveConfig.MAX_OVERDRAFT_POINTS.get();
        if (!allowOverdraft && this.infectionPoints < amount) {
            return false;
        }
        if (allowOverdraft && this.infectionPoints - amount < -maxOverdraft) {
            return false;
        }
        this.infectionPoints -= amount;
        updateHiveLevel();
        if (currentServer != null) {
            HiveWorldData.get(currentServer.overworld()).setGlobalInfectionPoints(this.infectionPoints);
        }
        return true;
    }

    /** 增加全局感染点并持久化。 */
    public void addInfectionPoints(int amount) {
        // Non-positive amounts are ignored; the level is recomputed before persisting.
        if (amount <= 0) return;
        this.infectionPoints += amount;
        updateHiveLevel();
        if (currentServer != null) {
            HiveWorldData.get(currentServer.overworld()).setGlobalInfectionPoints(this.infectionPoints);
        }
    }

    /**
     * 联合扣费：高好感时先扣 MindCore，不足部分扣玩家点数。
     * 如果affection < 阈值，只扣 MindCore。
     */
    public boolean tryDeductCombinedPoints(ServerPlayer player, int amount, boolean allowOverdraft, double affectionValue) {
        // Requires a non-null player, since its level is read immediately. For example, with high
        // affection, 30 mind points, 50 player points and 60 requested: the mind is drained to 0,
        // the remaining 30 come from the player, and the player is left with 20.
        if (amount <= 0) return true;

        HiveWorldData hiveData = HiveWorldData.get(player.serverLevel().getServer().overworld());
        int playerPts = hiveData.getPlayerPoints(player.getUUID());
        int mindPoints = infectionPoints(player);
        boolean highAff = affectionValue >= HiveConfig.YANDERE_AFFECTION_THRESHOLD.get();

        if (!highAff) {
            // 低好感：不扣玩家_infection_point，只扣MindCore
            return deductInfectionPoints(player, amount, allowOverdraft);
        }

        // 高好感：先扣MindCore，不足部分扣玩家
        int effectiveHive = Math.max(0, mindPoints);
        if (effectiveHive + playerPts >= amount) {
            // 能支付
            if (effectiveHive >= amount) {
                // 只需 MindCore
                return deductInfectionPoints(player, amount, false);
            } else {
                int fromPlayer = amount - effectiveHive;
                if (effectiveHive > 0) deductInfectionPoints(player, effectiveHive, false);
                hiveData.setPlayerPoints(player.getUUID(), playerPts - fromPlayer);
            }
            return true;
        }

        // 合计也不够
        if (!allowOverdraft) return false;

        // 透支校验
        int maxOverdraft = HiveConfig.MAX_OVERDRAFT_POINTS.get();
        // Overdraft example: mind -10, player 5, amount 40, cap 50. The shortfall is 35 and the
        // projection is -45, which is allowed. The player is set to 0 and the mind is charged 35
        // with overdraft, ending at -45.
        int shortfall = amount - playerPts - effectiveHive;
        // Projected final mind balance: the current debt, or 0 if not in debt, minus the uncovered
        // shortfall.
        int projected = (mindPoints < 0 ? mindPoints : 0) - shortfall;
        if (projected < -maxOverdraft) return false;

        // 耗尽所有点数，MindCore 可能变负
        if (playerPts > 0) hiveData.setPlayerPoints(player.getUUID(), 0);
        return deductInfectionPoints(player, amount - playerPts, true);
    }

    /**
     * Delegates to the shared cost table so callers price units as spawnUnits does.
     */
    public int getDeploymentCost(String unit) {
        return UnitNutrientCostService.cost(unit);
    }

    // ===== 状态获取 =====

    public static final class BrainState {
        /**
         * Snapshot filled by state; its defaults describe the absence of a Proto and an idle hive.
         */
        public boolean protoExists = false;
        public double protoX = 0.0D;
        public double protoY = 0.0D;
        public double protoZ = 0.0D;
        public float protoHealth = 0.0F;
        public float protoMaxHealth = 0.0F;
        /**
         * MAX_VALUE signals that no Proto was found near the player.
         */
        public double protoDistance = Double.MAX_VALUE;
        /**
         * Counts spore-namespace entities within the search radius of the world spawn, filtered by
         * mind affiliation when a mind id is given.
         */
        public int sporeCount = 0;
        public int aliveSporeMobs = 0;
        public int attackingPlayerCount = 0;
        public int hiveLevel = 0;
        public int infectionPoints = 0;
        /**
         * True when any mob tagged spore_enchanter is within 16 blocks of the player.
         */
        public boolean hasEnchanter = false;
        public long hibernationUntil = 0L;
    }

    /**
     * Uses the player's active mind, or null when there is no player.
     */
    public BrainState state(ServerPlayer player) {
        return state(player, player == null ? null : MindIdentityManager.resolveActiveMind(player));
    }

    /**
     * With a mind id, only that exact mind entity counts as the Proto. Nearest-Proto search is
     * used only when the id is null. Without a Proto, its coordinates fall back to the world
     * spawn.
     */
    public BrainState state(ServerPlayer player, java.util.UUID mindId) {
        BrainState state = new BrainState();
        if (player == null) {
            return state;
        }
        ServerLevel level = player.serverLevel();
        BlockPos spawn = level.getSharedSpawnPos();
        net.minecraft.world.entity.Entity exactMind = MindIdentityManager.findMindEntity(player.server, mindId);
        LivingEntity proto = exactMind instanceof LivingEntity living
            ? living
            : mindId == null ? this.findProto(level, player.blockPosition()) : null;
        state.protoExists = proto != null;
        if (proto != null) {
            state.protoX = proto.getX();
            state.protoY = proto.getY();
            state.protoZ = proto.getZ();
            state.protoHealth = proto.getHealth();
            state.protoMaxHealth = proto.getMaxHealth();
            state.protoDistance = proto.distanceTo(player);
        } else {
            state.protoX = spawn.getX();
            state.protoY = spawn.getY();
            state.protoZ = spawn.getZ();
            state.protoDistance = Double.MAX_VALUE;
        }
        // The spore search is centred on the world spawn, not on the player or the Proto.
        AABB area = new AABB(spawn).inflate(PROTO_SEARCH_RADIUS);
        List<Entity> spores = level.getEntitiesOfClass(
            Entity.class,
            area,
            candidate -> isSporeEntity(candidate)
                && (mindId == null || mindId.equals(MindAffiliationManager.getAffiliatedMindId(candidate)))
        );
        state.sporeCount = spores.size();
        for (Entity entity : spores) {
            // sporeCount includes non-living and dead entities; aliveSporeMobs counts only living
            // ones that are alive.
            if (entity instanceof LivingEntity living && living.isAlive()) {
                state.aliveSporeMobs++;
            }
            if (entity instanceof Mob mob && mob.getTarget() == player) {
                state.attackingPlayerCount++;
            }
        }
        AABB enchanterBox = player.getBoundingBox().inflate(16.0D);
        state.hasEnchanter = !level.getEntitiesOfClass(Mob.class, enchanterBox,
            m -> m.getTags().contains("spore_enchanter")).isEmpty();
        // Uses the same thresholds as updateHiveLevel but computes them locally, so the global
        // hiveLevel field is left untouched.
        state.infectionPoints = mindId == null ? infectionPoints(player)
            : HiveWorldData.get(player.serverLevel().getServer().overworld()).getMindInfectionPoints(mindId);
        state.hiveLevel = state.infectionPoints >= 100 ? 3 : state.infectionPoints >= 50 ? 2 : state.infectionPoints >= 20 ? 1 : 0;
        state.hibernationUntil = HiveWorldData.get(player.serverLevel().getServer().overworld()).getHibernationUntil(mindId);
        return state;
    }

    /**
     * Any entity type in the spore namespace counts, including the Proto itself.
     */
    public static boolean isSporeEntity(Entity entity) {
        if (entity == null) {
            return false;
        }
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        return id != null && "spore".equals(id.getNamespace());
    }

    /**
     * Public in-memory cooldown, reset by initialize, forceResetMemory and the ensureProto clock
     * rollback. The spawn methods instead consult the per-mind cooldown in HiveWorldData.
     */
    public long calamityCooldownUntil = 0L;

    /**
     * 执行决策出的行动标签。
     * 召唤行动为 SCOUT / STALK / REINFORCE / ASSAULT，其余标签不召唤。
     * affection 门控：高好感 Proto 强制 TAUNT→REINFORCE / STALK→REINFORCE。
     */
    public void executeAction(ServerPlayer player, String action, String role, String safeUnit,
                             int suggestedCount, int distance, PlayerRelationship relationship,
                             BrainState state, PlayerTrackingState tracker,
                             HiveAffection affection, Vec3 targetPos) {
        // Nothing happens without a player or tracker. A missing affection defaults to 50. A null
        // action is treated as OBSERVE and labels are matched case-insensitively.
        if (player == null || tracker == null) {
            return;
        }
        if (affection == null) {
            affection = new HiveAffection(50.0D);
        }
        String normalized = action == null ? "OBSERVE" : action.toUpperCase(Locale.ROOT);
        boolean isHelper = affection.get() >= HiveConfig.YANDERE_AFFECTION_THRESHOLD.get();
        boolean hostileProvocation = !isHelper && normalized.equals("TAUNT");
        // Only a hostile TAUNT reads the mind's balance; a negative balance counts as 0.
        int provocationNutrients = hostileProvocation ? Math.max(0, infectionPoints(player)) : 0;
        // affection 门控：高好感 Proto 不会进攻，强制降级
        if (isHelper) {
            if (normalized.equals("STALK") || normalized.equals("TAUNT")) {
                normalized = "REINFORCE";
            }
        } else {
            if (hostileProvocation) {
                // For example, a hostile taunt backed by 35 points becomes STALK, while one backed
                // by 10 becomes OBSERVE.
                normalized = provocationNutrients >= 20 ? "STALK" : "OBSERVE";
            }
        }

        double confidence = tracker.getConfidence();
        // The affection multiplier scales only REINFORCE and ASSAULT counts, and only when the
        // config enables it.
        double summonMultiplier = HiveConfig.AFFECTION_AFFECTS_SUMMON.get() ? affection.summonMultiplier() : 1.0D;
        // For example, confidence 60 gives cap 2. The global hiveLevel of 3 with confidence of at
        // least 90 raises it to 4.
        int dangerCap = confidence >= 75.0D ? 3 : confidence >= 55.0D ? 2 : 1;
        if (hiveLevel >= 3 && confidence >= 90.0D) {
            dangerCap = 4;
        }
        if (hostileProvocation) {
            // A provoked spawn can be no more dangerous than its funding allows. For example, 120
            // points caps danger at 3, even with high confidence.
            int nutrientDangerCap = provocationNutrients >= 200
                ? 4
                : provocationNutrients >= 100
                    ? 3
                    : provocationNutrients >= 50
                        ? 2
                        : provocationNutrients >= 20 ? 1 : 0;
            dangerCap = Math.min(dangerCap, nutrientDangerCap);
        }

        switch (normalized) {
            // SCOUT always sends one unit, ten blocks from the estimated player position.
            case "SCOUT" -> spawnUnits(player, role, safeUnit, 1, 10, dangerCap, tracker, isHelper, affection.get());
            case "STALK" -> {
                // For example, confidence 80 gives 2 stalkers placed 10 blocks out, while
                // confidence 60 gives 1 stalker placed 16 blocks out.
                int stalkCount = confidence >= 70.0D ? 2 : 1;
                if (hostileProvocation) {
                    stalkCount = Math.min(stalkCount, provocationNutrients >= 200 ? 2 : 1);
                }
                spawnUnits(player, role, safeUnit, stalkCount, confidence >= 75.0D ? 10 : 16, dangerCap, tracker, isHelper, affection.get());
            }
            case "REINFORCE" -> {
                // For example, suggested 3 with multiplier 0.8 rounds 2.4 to 2, and confidence 70
                // allows at most 2, so 2 units. A suggested count of 0 is first raised to 1.
                int reinforceCount = clamp((int) Math.round(Math.max(1, suggestedCount) * summonMultiplier), 1, confidence >= 85.0D ? 3 : confidence >= 60.0D ? 2 : 1);
                spawnUnits(player, role, safeUnit, reinforceCount, 15, dangerCap, tracker, isHelper, affection.get());
            }
            case "ASSAULT" -> {
                int assaultCount = clamp((int) Math.round(Math.max(1, suggestedCount) * summonMultiplier), 1, confidence >= 90.0D ? 3 : confidence >= 75.0D ? 2 : 1);
                int tacticalDistance = confidence >= 85.0D ? 12 : 18;
                // A known target position places units in a 2–6 block ring around it; otherwise
                // they go at the tactical distance from the tracker's estimate.
                if (targetPos != null) {
                    spawnUnitsAtTarget(player, role, safeUnit, assaultCount, targetPos, dangerCap, isHelper, affection.get());
                } else {
                    spawnUnits(player, role, safeUnit, assaultCount, tacticalDistance, dangerCap, tracker, isHelper, affection.get());
                }
            }
            default -> {
                // OBSERVE 及其他标签：仅观察，不召唤
            }
        }
    }

    /**
     * Normalises and validates the unit id. It gathers idle matching mobs within 80 blocks of the
     * hive origin and teleports up to count of them first. Remaining slots are filled with new
     * mobs only as far as the mind's points pay for them. Units are placed on the surface near the
     * tracker's estimated player position.
     */
    private void spawnUnits(ServerPlayer player, String role, String requestedUnit,
                           int count, int tacticalDistance, int dangerCap, PlayerTrackingState tracker,
                           boolean isHelper, double affectionValue) {
        if (!HiveConfig.ENABLE_SUMMON.get()) return;

        // Both helpers and attackers draw from the active mind's balance.
        UUID mindId = MindIdentityManager.resolveActiveMind(player); // 统一走 MindCore 池，不区分帮助者/攻击者
        HiveWorldData hive = HiveWorldData.get(player.serverLevel().getServer().overworld());
        // During the mind's calamity cooldown, only helper deployments go ahead.
        if (player.serverLevel().getGameTime() < hive.getCalamityCooldownUntil(mindId) && !isHelper) {
            return;
        }
        // A bare name such as "Leaper" becomes "spore:leaper". Ids in another namespace are
        // rejected below, and blank ids take the danger-based fallback.
        String unit = requestedUnit == null ? "" : requestedUnit.trim();
        if (!unit.isBlank() && !unit.contains(":")) {
            unit = "spore:" + unit.toLowerCase(Locale.ROOT);
        }
        if (unit.isBlank()) {
            unit = fallbackUnit(role, dangerCap);
        }
        if (!unit.startsWith("spore:")) {
            return;
        }
        if (!SporeUnitCatalog.isDeployableUnit(unit)) {
            return;
        }
        unit = SporeUnitCatalog.canonicalizeId(unit);

        int cost = UnitNutrientCostService.cost(unit);

        // 1. 查找当前范围内空闲的同类 Unit
        Vec3 protoPos = getHiveOrigin(player);
        AABB searchBox = new AABB(protoPos.x - 80.0D, protoPos.y - 80.0D, protoPos.z - 80.0D,
                protoPos.x + 80.0D, protoPos.y + 80.0D, protoPos.z + 80.0D);
        String targetUnitId = unit;
        List<Mob> existingUnits = player.serverLevel().getEntitiesOfClass(Mob.class, searchBox,
            m -> {
                ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(m.getType());
                UUID affiliation = MindAffiliationManager.getAffiliatedMindId(m);
                // A mob is reused only if it is of the same type, has no target, is not a mind, is
                // not tagged spore_helper, and is unaffiliated or belongs to this mind.
                return id != null
                    && id.toString().equals(targetUnitId)
                    && m.getTarget() == null
                    && !MindIdentityManager.isMindEntity(m)
                    && !m.getTags().contains("spore_helper")
                    && (affiliation == null || mindId.equals(affiliation));
            });

        // 2. 优先传送现有单位
        int availableToTeleport = existingUnits.size();
        // For example, 3 requested with 1 idle match gives 1 teleport and 2 new spawns.
        int unitsToTeleport = Math.min(count, availableToTeleport);
        int unitsToSpawn = count - unitsToTeleport;

        // 3. 根据剩余营养素判断是否生成新单位
        int affordableSpawnCount = cost <= 0 ? 0 : Math.max(0, hive.getMindInfectionPoints(mindId) / cost);
        int actualSpawnCount = clamp(unitsToSpawn, 0, affordableSpawnCount);

        int totalDeployed = unitsToTeleport + actualSpawnCount;
        if (totalDeployed == 0) {
            return;
        }

        long gameTime = player.serverLevel().getGameTime();
        Vec3 estimated = tracker.getEstimatedPosition(gameTime);
        // The uncertainty must be positive, because nextDouble(0, bound) throws when the bound is
        // not above the origin.
        double uncertainty = tracker.getUncertaintyRadius();

        int teleportedSoFar = 0;
        for (int i = 0; i < totalDeployed; i++) {
            double randomAngle = ThreadLocalRandom.current().nextDouble(0.0D, Math.PI * 2.0D);
            double randomRadius = ThreadLocalRandom.current().nextDouble(0.0D, uncertainty);
            double tacticalAngle = ThreadLocalRandom.current().nextDouble(0.0D, Math.PI * 2.0D);

            // 估计位置 + tacticalDistance 战术位置 + uncertainty 随机散布
            double spawnX = estimated.x + Math.cos(tacticalAngle) * tacticalDistance + Math.cos(randomAngle) * randomRadius;
            double spawnZ = estimated.z + Math.sin(tacticalAngle) * tacticalDistance + Math.sin(randomAngle) * randomRadius;
            BlockPos approximate = BlockPos.containing(spawnX, estimated.y, spawnZ);
            int surfaceY = player.serverLevel().getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                approximate.getX(), approximate.getZ());
            // One block above the heightmap surface, but never lower than two above the world's
            // minimum build height.
            double spawnY = Math.max(player.serverLevel().getMinBuildHeight() + 2, surfaceY + 1);

            // The first unitsToTeleport iterations move existing mobs; later ones create new mobs.
            if (teleportedSoFar < unitsToTeleport) {
                // 传送现有单位
                Mob m = existingUnits.get(teleportedSoFar);
                m.teleportTo(spawnX, spawnY, spawnZ);
                MindAffiliationManager.markDeployed(m, mindId);
                if (isHelper) MindIdentityManager.markHelper(m, player);
                teleportedSoFar++;
            } else {
                // 生成新单位
                ResourceLocation unitId = ResourceLocation.tryParse(unit);
                EntityType<?> type = unitId == null ? null : BuiltInRegistries.ENTITY_TYPE.get(unitId);
                Entity spawned = type == null ? null : type.create(player.serverLevel());
                if (spawned instanceof Mob mob) {
                    mob.moveTo(spawnX, spawnY, spawnZ, player.getYRot(), 0.0F);
                    // Points are charged before the mob joins the level. A failed charge discards
                    // it and stops all further spawning in this call.
                    if (!hive.tryDeductMindInfectionPoints(mindId, cost)) {
                        mob.discard();
                        break; // 营养不足，中断生成
                    }
                    MindAffiliationManager.markDeployed(mob, mindId);
                    if (isHelper) MindIdentityManager.markHelper(mob, player);
                    // A level that rejects the mob gets the cost refunded, so points are lost only
                    // for mobs actually added.
                    if (!player.serverLevel().addFreshEntity(mob)) {
                        hive.setMindInfectionPoints(mindId, hive.getMindInfectionPoints(mindId) + cost);
                        mob.discard();
                    }
                }
            }
        }
    }

    /**
     * Follows the same pipeline as spawnUnits, with three differences. The count is clamped to
     * 1..64. Units land in a 2–6 block ring around targetPos instead of around the tracker
     * estimate. A particle burst marks the target once at least one unit is deployed.
     */
    private void spawnUnitsAtTarget(ServerPlayer player, String role, String requestedUnit, int count,
                                     Vec3 targetPos, int dangerCap, boolean isHelper, double affectionValue) {
        if (!HiveConfig.ENABLE_SUMMON.get()) return; // 召唤总开关
        if (targetPos == null) return;

        UUID mindId = MindIdentityManager.resolveActiveMind(player); // 统一走 MindCore 池
        HiveWorldData hive = HiveWorldData.get(player.serverLevel().getServer().overworld());
        if (player.serverLevel().getGameTime() < hive.getCalamityCooldownUntil(mindId) && !isHelper) {
            return;
        }
        String unit = requestedUnit == null ? "" : requestedUnit.trim();
        if (!unit.isBlank() && !unit.contains(":")) {
            unit = "spore:" + unit.toLowerCase(Locale.ROOT);
        }
        if (unit.isBlank()) {
            unit = fallbackUnit(role, dangerCap);
        }
        if (!unit.startsWith("spore:")) {
            return;
        }
        if (!SporeUnitCatalog.isDeployableUnit(unit)) {
            return;
        }
        unit = SporeUnitCatalog.canonicalizeId(unit);

        int safeCount = clamp(count, 1, 64);
        int cost = UnitNutrientCostService.cost(unit);

        // 查找当前范围内空闲的同类 Unit
        Vec3 protoPos = getHiveOrigin(player);
        AABB searchBox = new AABB(protoPos.x - 80.0D, protoPos.y - 80.0D, protoPos.z - 80.0D,
                protoPos.x + 80.0D, protoPos.y + 80.0D, protoPos.z + 80.0D);
        String targetUnitId = unit;
        List<Mob> existingUnits = player.serverLevel().getEntitiesOfClass(Mob.class, searchBox,
            m -> {
                ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(m.getType());
                UUID affiliation = MindAffiliationManager.getAffiliatedMindId(m);
                return id != null
                    && id.toString().equals(targetUnitId)
                    && m.getTarget() == null
                    && !MindIdentityManager.isMindEntity(m)
                    && !m.getTags().contains("spore_helper")
                    && (affiliation == null || mindId.equals(affiliation));
            });

        int availableToTeleport = existingUnits.size();
        // For example, 5 requested with 2 idle matches gives 2 teleports and 3 spawns, subject to
        // affordability.
        int unitsToTeleport = Math.min(safeCount, availableToTeleport);
        int unitsToSpawn = safeCount - unitsToTeleport;

        // 根据剩余营养素判断是否生成新单位
        int affordableSpawnCount = cost <= 0 ? 0 : Math.max(0, hive.getMindInfectionPoints(mindId) / cost);
        int actualSpawnCount = clamp(unitsToSpawn, 0, affordableSpawnCount);

        int totalDeployed = unitsToTeleport + actualSpawnCount;
        if (totalDeployed == 0) {
            return;
        }

        for (int i = 0; i < totalDeployed; i++) {
            double angle = ThreadLocalRandom.current().nextDouble(0.0D, Math.PI * 2.0D);
            double radius = ThreadLocalRandom.current().nextDouble(2.0D, 6.0D);
            double spawnX = targetPos.x + Math.cos(angle) * radius;
            double spawnZ = targetPos.z + Math.sin(angle) * radius;
            BlockPos approximate = BlockPos.containing(spawnX, targetPos.y, spawnZ);
            int surfaceY = player.serverLevel().getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                approximate.getX(), approximate.getZ());
            double spawnY = Math.max(player.serverLevel().getMinBuildHeight() + 2, surfaceY + 1);

            // Indexing by i works because teleports fill the first unitsToTeleport iterations.
            if (i < unitsToTeleport) {
                // 传送现有单位
                Mob mob = existingUnits.get(i);
                mob.teleportTo(spawnX, spawnY, spawnZ);
                MindAffiliationManager.markDeployed(mob, mindId);
                if (isHelper) MindIdentityManager.markHelper(mob, player);
            } else {
                // 生成新单位
                ResourceLocation unitId = ResourceLocation.tryParse(unit);
                EntityType<?> type = unitId == null ? null : BuiltInRegistries.ENTITY_TYPE.get(unitId);
                Entity spawned = type == null ? null : type.create(player.serverLevel());
                if (spawned instanceof Mob mob) {
                    mob.moveTo(spawnX, spawnY, spawnZ, player.getYRot(), 0.0F);
                    if (!hive.tryDeductMindInfectionPoints(mindId, cost)) {
                        mob.discard();
                        break; // 营养不足，中断生成
                    }
                    MindAffiliationManager.markDeployed(mob, mindId);
                    if (isHelper) MindIdentityManager.markHelper(mob, player);
                    if (!player.serverLevel().addFreshEntity(mob)) {
                        hive.setMindInfectionPoints(mindId, hive.getMindInfectionPoints(mindId) + cost);
                        mob.discard();
                    }
                }
            }
        }

        // 生成视觉特效
        player.serverLevel().sendParticles(ParticleTypes.CRIMSON_SPORE,
                targetPos.x, targetPos.y + 1.0D, targetPos.z, 30, 1.5D, 0.5D, 1.5D, 0.05D);
    }

    /**
     * Danger cap 1 or below gives scamper, 2 gives leaper, 3 gives knight, and anything higher
     * gives vanguard.
     */
    private String fallbackUnit(String role, int dangerCap) {
        if (dangerCap <= 1) return "spore:scamper";
        if (dangerCap == 2) return "spore:leaper";
        if (dangerCap == 3) return "spore:knight";
        return "spore:vanguard";
    }

    /**
     * Assumes min ≤ max; for example, clamp(5, 0, 2) is 2 and clamp(-1, 0, 2) is 0.
     */
    private int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
