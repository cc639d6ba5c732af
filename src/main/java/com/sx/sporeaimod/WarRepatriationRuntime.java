/*
 * Sends war units of a mind in conflict back toward their own territory after a core falls, and
 * keeps them walking home across reloads. onCoreDestroyed and preserveOnJoin start or restore a
 * return through begin, which stores a return marker in the unit's persistent data through
 * transferAndPersist and strips the unit's detachment and front tags; resume then steers the unit.
 * Once every 20 server ticks, tick finishes detachment returns and resumes each loaded mob that
 * carries a marker. A marker is acted on only while boundTo, and where checked trusted, still
 * match the unit, and resume clears it once the return stops continuing.
 */
package com.sx.sporeaimod;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "spore_ai")
public final class WarRepatriationRuntime {
    /**
     * Persistent-data key holding the serialized ReturnMarker; its presence is what tick scans
     * for.
     */
    private static final String RETURN_KEY = "spore_ai_repatriation";

    /**
     * Squared distance, so a unit counts as home within 4 blocks of the destination node's block
     * centre.
     */
    private static final double HOME_DISTANCE_SQUARED = 16.0D;

    private WarRepatriationRuntime() {
    }

    /**
     * Entry point when a core dies: every autonomous unit near the core whose mind is in conflict
     * with the recovering mind is sent home. Null arguments or a configured radius of zero
     * (negatives are clamped to zero) disable it.
     */
    public static void onCoreDestroyed(ServerLevel level, LivingEntity destroyedCore, UUID recoveringMindId) {
        if (level == null || destroyedCore == null || recoveringMindId == null) {
            return;
        }
        int safeRadius = Math.max(0, HiveConfig.WAR_RECOVERY_SAFE_RADIUS.get());
        if (safeRadius == 0) {
            return;
        }

        // Mind data is always read from the overworld, whatever level the core was in.
        MultiMindWorldData worldData = MultiMindWorldData.get(level.getServer().overworld());
        List<Mob> nearbyUnits = level.getEntitiesOfClass(
                Mob.class,
                destroyedCore.getBoundingBox().inflate(safeRadius),
                WarRepatriationRuntime::isAutonomousUnit
        );
        // Owners are gathered first so each conflicting mind is retreated once, not once per unit;
        // null owners never enter because conflict rejects null.
        Set<UUID> conflictingOwners = new HashSet<>();
        for (Mob unit : nearbyUnits) {
            UUID ownerMindId = MindAffiliationManager.getAffiliatedMindId(unit);
            if (conflict(worldData, ownerMindId, recoveringMindId)) {
                conflictingOwners.add(ownerMindId);
            }
        }

        for (UUID ownerMindId : conflictingOwners) {
            WarDetachmentRuntime.retreatMindFromRecovery(
                    level.getServer(),
                    worldData,
                    ownerMindId,
                    recoveringMindId);
        }
        // Units are started only after their minds have been retreated, so begin sees the
        // detachment records written by retreatMindFromRecovery.
        for (Mob unit : nearbyUnits) {
            UUID ownerMindId = MindAffiliationManager.getAffiliatedMindId(unit);
            if (conflictingOwners.contains(ownerMindId)) {
                begin(unit, worldData, recoveringMindId);
            }
        }
    }

    /**
     * Restores or starts a return when a mob enters a server level. Returns true if a trusted
     * marker was reapplied, or if begin went on to transferAndPersist and removed the detachment
     * tag; otherwise false.
     */
    public static boolean preserveOnJoin(
            Mob unit,
            MultiMindWorldData worldData
    ) {
        if (unit == null || worldData == null || !(unit.level() instanceof ServerLevel level)) {
            return false;
        }
        WarRepatriationRules.ReturnMarker marker = marker(unit);
        if (marker != null && trusted(unit, worldData, marker)) {
            transferAndPersist(unit, worldData, marker);
            resume(unit, worldData, level.getGameTime());
            return true;
        }
        // A marker that failed the trust check is dropped so tick will not keep resuming it.
        if (unit.getPersistentData().contains(RETURN_KEY)) {
            unit.getPersistentData().remove(RETURN_KEY);
        }

        // A unit still tagged with a retreating, returning, undestroyed detachment of its own mind
        // is started fresh, for example when it was unloaded before it received a marker.
        WarDetachmentRecord detachment = detachment(worldData, taggedDetachment(unit));
        if (detachment != null
                && !detachment.isDestroyed()
                && detachment.state() == WarDetachmentState.RETURNING
                && detachment.order() == WarDetachmentOrder.RETREAT
                && detachment.sourceMindId().equals(MindAffiliationManager.getAffiliatedMindId(unit))) {
            WarCampaignRecord campaign = worldData.getWarCampaignById(detachment.campaignId());
            if (campaign == null) {
                return false;
            }
            // The recovering mind is the campaign's other side: if the detachment came from the
            // first mind, the second mind is the one recovering, and vice versa.
            UUID recoveringMindId = detachment.sourceMindId().equals(campaign.firstMindId())
                    ? campaign.secondMindId()
                    : campaign.firstMindId();
            begin(unit, worldData, recoveringMindId);
            // begin can return early (no conflict, dead unit, foreign detachment), leaving the tag
            // in place, so the result reports whether the handoff actually happened.
            return !unit.getPersistentData().hasUUID("spore_ai_war_detachment");
        }
        return false;
    }

    /**
     * High priority lets the marker and detachment tags be settled before normal-priority
     * listeners handle the same join; the boolean result is not used here.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)
                || !(event.getEntity() instanceof Mob unit)) {
            return;
        }
        MultiMindWorldData worldData = MultiMindWorldData.get(level.getServer().overworld());
        preserveOnJoin(unit, worldData);
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // Throttled to one pass every 20 server ticks; the game time passed on comes from the
        // overworld.
        if (server == null || server.getTickCount() % 20 != 0) {
            return;
        }
        tick(server, server.overworld().getGameTime());
    }

    /**
     * First lets WarRepatriationRules close finished detachment returns, writing only records that
     * changed, then resumes every loaded marked mob in all levels.
     */
    public static void tick(MinecraftServer server, long gameTime) {
        MultiMindWorldData worldData = MultiMindWorldData.get(server.overworld());
        for (WarDetachmentRecord detachment : worldData.getWarDetachments()) {
            WarDetachmentRecord completed = WarRepatriationRules.finishReturn(detachment, gameTime);
            if (!detachment.equals(completed)) {
                worldData.putWarDetachment(completed);
            }
        }

        for (ServerLevel level : server.getAllLevels()) {
            for (Entity entity : level.getAllEntities()) {
                if (entity instanceof Mob unit && unit.getPersistentData().contains(RETURN_KEY)) {
                    resume(unit, worldData, gameTime);
                }
            }
        }
    }

    /**
     * Starts a return for one unit. It does nothing unless the unit is alive in a server level and
     * its mind is in conflict with the recovering mind.
     */
    public static void begin(
            Mob unit,
            MultiMindWorldData worldData,
            UUID recoveringMindId
    ) {
        if (unit == null
                || !unit.isAlive()
                || !(unit.level() instanceof ServerLevel level)) {
            return;
        }
        UUID ownerMindId = MindAffiliationManager.getAffiliatedMindId(unit);
        if (!conflict(worldData, ownerMindId, recoveringMindId)) {
            return;
        }

        WarRepatriationRules.ReturnMarker existing = marker(unit);
        // A trusted marker that would still continue is reused, keeping its original start and
        // deadline instead of restarting the timer.
        if (existing != null && trusted(unit, worldData, existing)
                && WarRepatriationRules.continues(
                existing,
                unit.getUUID(),
                ownerMindId,
                level.dimension().location().toString(),
                level.getGameTime(),
                conflict(worldData, existing.ownerMindId(), existing.recoveringMindId()),
                false)) {
            transferAndPersist(unit, worldData, existing);
            resume(unit, worldData, level.getGameTime());
            return;
        }

        WarDetachmentRecord taggedDetachment = detachment(worldData, taggedDetachment(unit));
        // A unit tagged with another mind's detachment is left alone.
        if (taggedDetachment != null && !ownerMindId.equals(taggedDetachment.sourceMindId())) {
            return;
        }
        UUID detachmentId = taggedDetachment == null ? null : taggedDetachment.detachmentId();
        UUID originNodeId = taggedDetachment == null ? null : taggedDetachment.originNodeId();
        TerritoryNodeRecord destination = destination(unit, worldData, ownerMindId, originNodeId);
        long now = level.getGameTime();
        // New markers start unreleased and expire MAX_RETURN_TICKS after now; the destination node
        // id may be null if none was found.
        WarRepatriationRules.ReturnMarker marker = new WarRepatriationRules.ReturnMarker(
                unit.getUUID(),
                ownerMindId,
                recoveringMindId,
                detachmentId,
                originNodeId,
                destination == null ? null : destination.nodeId(),
                level.dimension().location().toString(),
                now,
                now + WarRepatriationRules.MAX_RETURN_TICKS,
                false
        );
        // The unit's detachment is switched to a retreat and marked RETURNING (unless already
        // returning), and its pending arrivals are dropped so it is not counted as arriving at the
        // front.
        if (taggedDetachment != null) {
            if (taggedDetachment.state() != WarDetachmentState.RETURNING) {
                worldData.putWarDetachment(WarDetachmentMovementRules.withState(
                        taggedDetachment.withOrder(WarDetachmentOrder.RETREAT, null),
                        WarDetachmentState.RETURNING,
                        now));
            }
            WarDetachmentRuntime.removePendingArrivals(List.of(detachmentId));
        }
        transferAndPersist(unit, worldData, marker);
        resume(unit, worldData, now);
    }

    /**
     * Reports whether a unit is in an active return, judged with the unit's current mind and
     * dimension and with arrival treated as false.
     */
    public static boolean isReturning(Mob unit) {
        if (unit == null || !(unit.level() instanceof ServerLevel level)) {
            return false;
        }
        WarRepatriationRules.ReturnMarker marker = marker(unit);
        if (marker == null) {
            return false;
        }
        MultiMindWorldData worldData = MultiMindWorldData.get(level.getServer().overworld());
        return WarRepatriationRules.continues(
                marker,
                unit.getUUID(),
                MindAffiliationManager.getAffiliatedMindId(unit),
                level.dimension().location().toString(),
                level.getGameTime(),
                conflict(worldData, marker.ownerMindId(), marker.recoveringMindId()),
                false);
    }

    /**
     * Hands the unit over from its detachment to its return: releaseOnce may update the detachment
     * and its front, and the marker it returns, not the one passed in, is what gets stored.
     */
    private static void transferAndPersist(
            Mob unit,
            MultiMindWorldData worldData,
            WarRepatriationRules.ReturnMarker marker
    ) {
        WarDetachmentRecord detachment = detachment(worldData, marker.detachmentId());
        WarFrontRecord front = detachment == null ? null : worldData.getWarFronts().stream()
                .filter(record -> record.frontId().equals(detachment.frontId()))
                .findFirst()
                .orElse(null);
        WarRepatriationRules.Release release = WarRepatriationRules.releaseOnce(marker, detachment, front);
        // Records are written back only when releaseOnce changed them.
        if (release.detachment() != null && !release.detachment().equals(detachment)) {
            worldData.putWarDetachment(release.detachment());
        }
        if (release.front() != null && !release.front().equals(front)) {
            worldData.putWarFront(release.front());
        }
        // The detachment and front tags are cleared after the marker is saved; trusted later
        // rejects an unreleased marker that names a detachment once that tag is gone.
        unit.getPersistentData().put(RETURN_KEY, WarRepatriationRules.toTag(release.marker()));
        unit.getPersistentData().remove("spore_ai_war_detachment");
        unit.getPersistentData().remove("spore_ai_war_front");
        unit.setTarget(null);
    }

    /**
     * Re-evaluates one marked unit: clears the marker when it is unbound, the unit is dead, or
     * WarRepatriationRules says the return is over (arrived, expired, conflict ended and so on);
     * otherwise it keeps the unit walking home.
     */
    private static void resume(Mob unit, MultiMindWorldData worldData, long gameTime) {
        WarRepatriationRules.ReturnMarker marker = marker(unit);
        if (marker == null || !boundTo(unit, marker) || !unit.isAlive()) {
            clear(unit);
            return;
        }
        TerritoryNodeRecord destinationNode = destination(
                unit,
                worldData,
                marker.ownerMindId(),
                marker.originNodeId());
        boolean arrived = false;
        if (destinationNode != null) {
            Vec3 target = Vec3.atCenterOf(BlockPos.of(destinationNode.packedPosition()));
            // With HOME_DISTANCE_SQUARED 16, a unit 3 blocks east and 2 south of the centre (9 + 4
            // = 13) has arrived; 4 and 1 (17) has not.
            arrived = unit.distanceToSqr(target) <= HOME_DISTANCE_SQUARED;
        }
        if (!WarRepatriationRules.continues(
                marker,
                unit.getUUID(),
                marker.ownerMindId(),
                unit.level().dimension().location().toString(),
                gameTime,
                conflict(worldData, marker.ownerMindId(), marker.recoveringMindId()),
                arrived)) {
            clear(unit);
            return;
        }

        // The unit's attack target is dropped on every pass so it keeps walking home instead of
        // fighting.
        unit.setTarget(null);
        // With no destination the unit simply stands still until the marker expires or is cleared.
        if (destinationNode == null) {
            unit.getNavigation().stop();
            return;
        }
        ServerLevel level = (ServerLevel) unit.level();
        BlockPos destination = BlockPos.of(destinationNode.packedPosition());
        // Navigation into an unloaded chunk is avoided; the direction used below is horizontal
        // only.
        if (level.hasChunkAt(destination)) {
            unit.getNavigation().moveTo(destination.getX() + 0.5D, destination.getY(), destination.getZ() + 0.5D, 1.1D);
            return;
        }
        // Destination chunk is not loaded: walk toward it through the nearest loaded point on the way.
        Vec3 direction = Vec3.atCenterOf(destination)
                .subtract(unit.position())
                .multiply(1.0D, 0.0D, 1.0D)
                .normalize();
        // Probes 12, 10, …, 2 blocks along that direction and walks to the farthest point whose
        // chunk is loaded, keeping the unit's own Y.
        for (int distance = 12; distance >= 2; distance -= 2) {
            Vec3 step = unit.position().add(direction.scale(distance));
            if (level.hasChunkAt(BlockPos.containing(step))) {
                unit.getNavigation().moveTo(step.x, unit.getY(), step.z, 1.1D);
                return;
            }
        }
        // No probe point was loaded, so the unit halts this pass and is retried on the next tick.
        unit.getNavigation().stop();
    }

    /**
     * Picks the home node in the unit's current dimension. The unit must be in a ServerLevel
     * because of the cast.
     */
    private static TerritoryNodeRecord destination(
            Mob unit,
            MultiMindWorldData worldData,
            UUID ownerMindId,
            UUID detachmentOriginNodeId
    ) {
        ServerLevel level = (ServerLevel) unit.level();
        String dimension = level.dimension().location().toString();
        List<TerritoryNodeRecord> nodes = worldData.getTerritoryNodes();
        HiveWorldData hiveWorldData = HiveWorldData.get(level.getServer().overworld());
        // Stays null when the owner has no active core node in this dimension, or when the gate
        // below blocks it.
        UUID hatchery = null;
        // The owner's live core only counts while the owner is neither recovering nor permanently dead.
        if (!hiveWorldData.isNativeRecoveryActive(ownerMindId)
                && !hiveWorldData.isPermanentlyDead(ownerMindId)) {
            for (TerritoryNodeRecord node : nodes) {
                if (node.kind() == TerritoryNodeKind.CORE
                        && node.active()
                        && ownerMindId.equals(node.ownerMindId())
                        && dimension.equals(node.dimension())) {
                    hatchery = node.nodeId();
                    break;
                }
            }
        }
        // Supply reach is computed with a link test that accepts every pair, so only link distance
        // limits which nodes count as supplied.
        Set<UUID> supplied = WarSupplyGraph.suppliedNodeIds(
                nodes,
                ownerMindId,
                dimension,
                WarTheaterConfig.snapshot().supplyLinkDistance(),
                (from, to) -> true
        );
        return WarRepatriationRules.destination(
                ownerMindId,
                dimension,
                unit.blockPosition().asLong(),
                detachmentOriginNodeId,
                hatchery,
                nodes,
                supplied);
    }

    /**
     * A marker belongs to a unit only while its entity UUID, the unit's current mind and its
     * current dimension all match, so a converted or moved unit loses its return.
     */
    private static boolean boundTo(Mob unit, WarRepatriationRules.ReturnMarker marker) {
        return marker.entityId().equals(unit.getUUID())
                && marker.ownerMindId().equals(MindAffiliationManager.getAffiliatedMindId(unit))
                && marker.dimension().equals(unit.level().dimension().location().toString());
    }

    /**
     * Adds detachment consistency to boundTo: a tagged detachment must be the marker's own, an
     * unreleased marker naming a detachment needs that tag, and a detachment still on record must
     * have the marker's source mind and origin node.
     */
    private static boolean trusted(
            Mob unit,
            MultiMindWorldData worldData,
            WarRepatriationRules.ReturnMarker marker
    ) {
        if (!boundTo(unit, marker)) {
            return false;
        }
        UUID taggedDetachmentId = taggedDetachment(unit);
        if (taggedDetachmentId != null && !taggedDetachmentId.equals(marker.detachmentId())) {
            return false;
        }
        if (!marker.released() && marker.detachmentId() != null && taggedDetachmentId == null) {
            return false;
        }
        WarDetachmentRecord detachment = detachment(worldData, marker.detachmentId());
        return detachment == null || (detachment.sourceMindId().equals(marker.ownerMindId())
                && detachment.originNodeId().equals(marker.originNodeId()));
    }

    /**
     * getCompound gives an empty compound when the key is absent, so fromTag always receives a tag
     * to parse.
     */
    private static WarRepatriationRules.ReturnMarker marker(Mob unit) {
        CompoundTag state = unit.getPersistentData().getCompound(RETURN_KEY);
        return WarRepatriationRules.fromTag(state).orElse(null);
    }

    /**
     * Stops navigation as well, so a unit whose return ends does not keep walking toward the old
     * destination.
     */
    private static void clear(Mob unit) {
        unit.getPersistentData().remove(RETURN_KEY);
        unit.getNavigation().stop();
    }

    private static UUID taggedDetachment(Mob unit) {
        return unit.getPersistentData().hasUUID("spore_ai_war_detachment")
                ? unit.getPersistentData().getUUID("spore_ai_war_detachment")
                : null;
    }

    /**
     * Linear scan of all detachments; a null id gives null.
     */
    private static WarDetachmentRecord detachment(MultiMindWorldData worldData, UUID detachmentId) {
        if (detachmentId == null) {
            return null;
        }
        return worldData.getWarDetachments().stream()
                .filter(detachment -> detachmentId.equals(detachment.detachmentId()))
                .findFirst()
                .orElse(null);
    }

    /**
     * Only an explicit CONFLICT relation counts; null data, null ids, the same mind on both sides,
     * or a missing relation all give false.
     */
    private static boolean conflict(MultiMindWorldData worldData, UUID firstMindId, UUID secondMindId) {
        if (worldData == null
                || firstMindId == null
                || secondMindId == null
                || firstMindId.equals(secondMindId)) {
            return false;
        }
        MindRelationRecord relation = worldData.getRelation(firstMindId, secondMindId);
        return relation != null && relation.state() == MindRelationState.CONFLICT;
    }

    /**
     * Humanoid mind entities qualify, and so do spore entities that are not mind entities
     * themselves; dead mobs never do.
     */
    private static boolean isAutonomousUnit(Mob mob) {
        return mob.isAlive()
                && (mob instanceof HumanoidMindEntity
                || HiveBrain.isSporeEntity(mob) && !MindIdentityManager.isMindEntity(mob));
    }
}
