/*
 * Estimates how many ticks remain before a mind's soonest tumor finishes growing, reading the
 * native values by reflection without changing them. remainingTicks walks every entity in every
 * level, selects living hive tumors affiliated with the mind, and keeps the smallest estimate,
 * returning -1 if none is readable. readNativeGrowth reads each tumor's synced GROWTH value and
 * the configured timer threshold, then hands the arithmetic to
 * MindTumorMaturationRules.remainingTicks.
 */
package com.sx.sporeaimod;

import java.lang.reflect.Field;
import java.util.UUID;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

/** 对 Harbinger 原生肿瘤 GROWTH 的只读快照；不绕过原生成长逻辑，也不维护本地副本。 */
public final class MindTumorGrowthSnapshot {
    private MindTumorGrowthSnapshot() {}

    public static long remainingTicks(MinecraftServer server, UUID mindId) {
        if (server == null || mindId == null) return -1L;
        // The MAX_VALUE sentinel survives only if no tumor gave a non-negative estimate, and is
        // then reported as -1.
        long earliest = Long.MAX_VALUE;
        for (ServerLevel level : server.getAllLevels()) {
            for (Entity entity : level.getAllEntities()) {
                if (!entity.isAlive() || !MindIdentityManager.isHiveTumor(entity)
                        || !mindId.equals(MindAffiliationManager.getAffiliatedMindId(entity))) continue;
                long remaining = readNativeGrowth(entity);
                if (remaining >= 0L) earliest = Math.min(earliest, remaining);
            }
        }
        return earliest == Long.MAX_VALUE ? -1L : earliest;
    }

    @SuppressWarnings("unchecked")
    private static long readNativeGrowth(Entity tumor) {
        try {
            // Classes and fields are looked up again on every call, and nothing is cached.
            Class<?> tumorClass = Class.forName("com.Harbinger.Spore.Sentities.Organoids.HiveTumor");
            Field growthField = tumorClass.getDeclaredField("GROWTH"); growthField.setAccessible(true);
            EntityDataAccessor<Integer> key = (EntityDataAccessor<Integer>) growthField.get(null);
            int growth = tumor.getEntityData().get(key);
            // The threshold is read from a static config holder through a public field and its
            // no-argument get(); a non-numeric value yields -1.
            Object server = Class.forName("com.Harbinger.Spore.core.SConfig").getField("SERVER").get(null);
            Object timer = server.getClass().getField("htumor_timer").get(server);
            Object max = timer.getClass().getMethod("get").invoke(timer);
            if (!(max instanceof Number threshold)) return -1L;
            return MindTumorMaturationRules.remainingTicks(growth, threshold.intValue(), tumor.tickCount);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError unavailable) {
            return -1L;
        }
    }
}
