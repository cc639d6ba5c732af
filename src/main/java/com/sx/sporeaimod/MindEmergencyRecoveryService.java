/*
 * Implements an admin command that rebuilds a mind's lost Proto core under its original MindId.
 * recover resolves the input to a mind and reads its state from the overworld's HiveWorldData and
 * MultiMindWorldData, and MindEmergencyRecoveryRules decides whether recovery is allowed. It then
 * checks the mind cap and picks a position: the native recovery origin when one is active,
 * otherwise the last known location. It confirms the surrounding chunks are loaded and a safe spot
 * exists, then creates a spore:proto bound to the MindId. The world-data updates are passed as a
 * callback to completeAfterInsertion together with the insertion, and each refusal reports its
 * reason and returns 0.
 */
package com.sx.sporeaimod;

import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

public final class MindEmergencyRecoveryService {
    private MindEmergencyRecoveryService() {
    }

    /**
     * Returns 1 on success and 0 on every refusal, each refusal sending its message to the source
     * through fail; permission level 2 is checked before the input is even resolved.
     */
    public static int recover(CommandSourceStack source, String input) {
        if (!source.hasPermission(2)) return fail(source, "需要管理员权限（等级 2）。");
        MinecraftServer server = source.getServer();
        MindCommandResolver.Resolution resolved = MindCommandResolver.resolve(server, input);
        if (!resolved.found()) {
            // An ambiguous name gets its own message so the operator knows to pass the full MindId
            // instead of a name.
            return fail(source, resolved.status() == MindCommandResolver.Status.AMBIGUOUS
                    ? "心智名称不唯一，请指定完整 MindId。"
                    : "未找到指定心智，请指定已有心智的 MindId 或名称。");
        }
        UUID mindId = resolved.mindId();
        HiveWorldData data = HiveWorldData.get(server.overworld());
        MultiMindWorldData multi = MultiMindWorldData.get(server.overworld());
        // All seven flags are gathered first and judged together by mayRecover; the messages below
        // re-derive the reason in a fixed order, so a mind that is both archived and permanently
        // dead reports only the archived message.
        boolean known = data.getKnownMindIds().contains(mindId);
        boolean archived = multi.isArchived(mindId);
        boolean permanentDead = data.isPermanentlyDead(mindId);
        boolean transformed = data.getMetaState(mindId) != MetamorphosisManager.STATE_NONE;
        boolean live = hasLiveCore(server, mindId);
        boolean nativeActive = data.isNativeRecoveryActive(mindId);
        // Any negative respawn time counts as no scheduled respawn.
        boolean scheduled = data.getRespawnAt(mindId) >= 0;
        if (!MindEmergencyRecoveryRules.mayRecover(known, archived, permanentDead, transformed, live,
                nativeActive, scheduled)) {
            if (archived) return fail(source, "该心智已归档，不能使用应急恢复。");
            if (permanentDead) return fail(source, "该心智已永久死亡，不能使用应急恢复。");
            if (transformed) return fail(source, "该心智处于转化或人形状态，不能重建 Proto。");
            if (live) return fail(source, "该心智已有存活核心，无需重复恢复。");
            // Fallback when mayRecover refuses but none of the four flags above is set, such as an
            // unknown mind or one with no recovery in progress.
            return fail(source, "该心智当前没有恢复事务；未加载本身不代表死亡。");
        }
        int max = HiveConfig.MAX_MIND_COUNT.get();
        // The cap is checked before any entity is created, so a full world leaves the pending
        // recovery state unchanged.
        if (HiveBrain.INSTANCE.countMindEntities(server) >= max) {
            return fail(source, "已达到当前世界的心智数量上限，原恢复状态已保留。");
        }

        // The native origin and dimension are used only while native recovery is active and both
        // are present; if either is null, the last known location replaces both.
        BlockPos preferred = nativeActive ? data.getNativeRecoveryOrigin(mindId) : null;
        String dimension = nativeActive ? data.getNativeRecoveryDimension(mindId) : null;
        if (preferred == null || dimension == null) {
            HiveWorldData.MindLocation location = data.getLastKnownMindLocation(mindId);
            if (location == null) return fail(source, "该心智没有可用的原生恢复位置或历史位置。");
            preferred = new BlockPos(location.x(), location.y(), location.z());
            dimension = location.dimension();
        }
        // tryParse gives null for a malformed dimension string, which ends in the
        // unavailable-dimension failure rather than an exception.
        ResourceLocation dimensionId = ResourceLocation.tryParse(dimension);
        ServerLevel level = dimensionId == null ? null
                : server.getLevel(ResourceKey.create(Registries.DIMENSION, dimensionId));
        if (level == null) return fail(source, "该心智记录的维度当前不可用。");
        // The safe-position search only runs once the 16-block surroundings are loaded; otherwise
        // the operator must visit the spot first.
        if (!spawnSearchLoaded(level, preferred)) {
            return fail(source, "恢复位置周围区块尚未加载，请先前往该心智记录的位置再重试。");
        }
        BlockPos safe = HiveBrain.INSTANCE.findSafeSpawnPosition(level, preferred);
        if (safe == null) return fail(source, "恢复位置周围没有安全的核心生成位置。");
        ResourceLocation protoId = ResourceLocation.tryParse("spore:proto");
        if (protoId == null || !BuiltInRegistries.ENTITY_TYPE.containsKey(protoId)) {
            return fail(source, "当前未注册 Spore Proto 实体，无法恢复。");
        }
        // create may return null; the instanceof check below rejects both null and a non-Mob
        // result.
        Entity created = BuiltInRegistries.ENTITY_TYPE.get(protoId).create(level);
        if (!(created instanceof Mob proto)) return fail(source, "无法创建 Spore Proto 实体。");

        // The MindId and position are set before insertion so the entity enters the world already
        // bound to the original mind.
        MindIdentityManager.setMindId(proto, mindId);
        proto.moveTo(safe.getX() + 0.5D, safe.getY(), safe.getZ() + 0.5D, 0.0F, 0.0F);
        // Captured before the commit callback runs, so retire receives the generation as it stood
        // when this recovery began.
        UUID recoveryGeneration = data.getNativeRecoveryGeneration(mindId);
        boolean insertedAndCommitted = MindEmergencyRecoveryRules.completeAfterInsertion(
                () -> level.addFreshEntity(proto), () -> {
                    // An active native recovery is completed with the new core; otherwise the core
                    // is registered as a respawned Proto.
                    if (nativeActive) {
                        data.completeNativeRecovery(mindId, proto);
                    } else {
                        data.registerRespawnedProto(mindId, proto);
                    }
                    data.rememberMindLocation(mindId, proto);
                    MindEmergencyRecoveryFence.retire(server, mindId, recoveryGeneration);
                });
        if (!insertedAndCommitted) return fail(source, "核心加入世界失败；原恢复状态已保留，可重试。");
        // The true flag lets the success message also be broadcast to other operators.
        source.sendSuccess(() -> Component.literal("已应急恢复心智「" + data.getMindName(mindId)
                + "」：保留原 MindId、生命次数、性格和归属。"), true);
        return 1;
    }

    /**
     * Scans every entity in every loaded level; a live core is any alive mind entity with this
     * MindId that is not a hive tumor.
     */
    private static boolean hasLiveCore(MinecraftServer server, UUID mindId) {
        for (ServerLevel level : server.getAllLevels()) {
            for (Entity entity : level.getAllEntities()) {
                if (entity.isAlive() && MindIdentityManager.isMindEntity(entity)
                        && !MindIdentityManager.isHiveTumor(entity)
                        && mindId.equals(MindIdentityManager.peekMindId(entity))) return true;
            }
        }
        return false;
    }

    /** Checks that every chunk within 16 blocks of the center is already loaded. */
    private static boolean spawnSearchLoaded(ServerLevel level, BlockPos center) {
        // Example: center x=5 gives chunk columns floorDiv(-11,16)=-1 through floorDiv(21,16)=1,
        // so three columns per axis; floorDiv rounds negatives down, where plain division would
        // round toward zero.
        int minChunkX = Math.floorDiv(center.getX() - 16, 16);
        int maxChunkX = Math.floorDiv(center.getX() + 16, 16);
        int minChunkZ = Math.floorDiv(center.getZ() - 16, 16);
        int maxChunkZ = Math.floorDiv(center.getZ() + 16, 16);
        for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
            for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
                // The chunk's corner block at the center's height stands in for the whole chunk.
                if (!level.hasChunkAt(new BlockPos(chunkX * 16, center.getY(), chunkZ * 16))) {
                    return false;
                }
            }
        }
        return true;
    }

    private static int fail(CommandSourceStack source, String message) {
        source.sendFailure(Component.literal(message));
        return 0;
    }
}
