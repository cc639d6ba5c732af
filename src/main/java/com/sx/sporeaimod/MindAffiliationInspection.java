/*
 * Builds a one-line chat text that describes which Mind an entity belongs to, how that affiliation
 * arose, how the viewing player relates to it and which player owns it as a helper. The
 * affiliation and its source come from MindAffiliationManager and the owner from
 * MindIdentityManager. The Mind's name and the viewer's active Mind come from the overworld's
 * HiveWorldData.
 */
package com.sx.sporeaimod;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/** Safe public read model for human inspection/provenance UI. */
public final class MindAffiliationInspection {
    private MindAffiliationInspection() {}

    public static Component describe(MinecraftServer server, ServerPlayer viewer, Entity target) {
        UUID mindId = MindAffiliationManager.getAffiliatedMindId(target);
        MindAffiliationManager.AffiliationSource source =
                MindAffiliationManager.getAffiliationSource(target);
        UUID ownerPlayerId = MindIdentityManager.getHelperOwnerPlayerId(target);
        // An unaffiliated entity returns here, before world data is read, so the viewer plays no
        // part in this text; the source shown is whatever getAffiliationSource reports, normally
        // UNKNOWN.
        if (mindId == null) return Component.literal("§8[所属心智] 无归属；关系=UNAFFILIATED；来源=" + source.name());

        HiveWorldData data = HiveWorldData.get(server.overworld());
        String mindName = data.getMindName(mindId);
        UUID activeMind = viewer == null ? null : data.getActiveMind(viewer.getUUID());
        String relation;
        // The relation is checked in priority order, so ownership outranks Mind membership: a
        // viewer who owns a helper of a Mind other than their active one still sees OWNED_BY_YOU.
        // With a null viewer, activeMind is null and the result is NO_ACTIVE_MIND.
        if (viewer != null && viewer.getUUID().equals(ownerPlayerId)) relation = "OWNED_BY_YOU";
        else if (mindId.equals(activeMind)) relation = "SAME_MIND";
        else if (activeMind == null) relation = "NO_ACTIVE_MIND";
        else relation = "FOREIGN_MIND";
        // Takes the first 8 characters of the UUID text, which is its first hex group.
        String owner = ownerPlayerId == null ? "无" : ownerPlayerId.toString().substring(0, 8);
        return Component.literal("§d[所属心智] " + mindName + " (#" + MindIdentityManager.shortId(mindId)
                + ")；关系=" + relation + "；来源=" + source.name() + "；Owner=" + owner);
    }
}
