/*
 * Inserts a child into a server level through MindNativeOffspringBirth.insertBounded, passing
 * lineage inheritance and the actual spawn as callbacks. When the parent's mind is in an active
 * conflict, the cap is the war-theater per-front limit and the count is the mind's living non-mind
 * mobs near the parent; otherwise the cap is unbounded.
 */
package com.sx.sporeaimod;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

/** 在战争期间让幼体插入保持在附近已加载同族单位的上限内。 */
public final class MindSupportSpawnGuard {
    private MindSupportSpawnGuard() { }

    public static boolean insert(Level rawLevel, Entity parent, Entity child) {
        UUID owner = MindAffiliationManager.getAffiliatedMindId(parent);
        if (rawLevel instanceof ServerLevel level) {
            // Zero loaded units and an Integer.MAX_VALUE cap mean no limit, both outside war and
            // for parents with no mind.
            int loaded = 0; int cap = Integer.MAX_VALUE;
            if (owner != null && atWar(level, owner)) {
                cap = WarTheaterConfig.snapshot().maxLoadedUnitsPerSidePerFront();
                // Counts living mobs of the same mind within the parent's bounding box grown by 64
                // blocks, leaving out mind entities themselves.
                loaded = level.getEntitiesOfClass(Mob.class, parent.getBoundingBox().inflate(64),
                        unit -> unit.isAlive() && !MindIdentityManager.isMindEntity(unit)
                                && owner.equals(MindAffiliationManager.getAffiliatedMindId(unit))).size();
            }
            return MindNativeOffspringBirth.insertBounded(owner, loaded, cap,
                    id -> MindLineageManager.inheritChild(parent, child),
                    () -> level.addFreshEntity(child));
        }
        // Outside a server level the child is never inserted.
        return false;
    }

    private static boolean atWar(ServerLevel level, UUID owner) {
        MultiMindWorldData state = MultiMindWorldData.get(level.getServer().overworld());
        // A campaign involving the owner counts only while MindConflictManager still reports its
        // two minds as in conflict.
        for (WarCampaignRecord campaign : state.getAllWarCampaigns())
            if ((owner.equals(campaign.firstMindId()) || owner.equals(campaign.secondMindId()))
                    && MindConflictManager.isInConflict(level, campaign.firstMindId(),
                    campaign.secondMindId())) return true;
        return false;
    }
}
