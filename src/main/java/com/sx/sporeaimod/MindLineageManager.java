/*
 * Carries a mind's identity across the spore mod's block and entity transitions. Brain blocks left
 * by a dead proto are recorded as lineage remnants, and tumors created from them either inherit
 * that mind or are flagged exhausted. Tumors then pass maturation gates before a proto is inserted
 * and committed. Children, infected mobs, evolved replacements and linked entities copy or adopt
 * affiliation. Hive and multi-mind data are always fetched from the overworld, so every dimension
 * shares one store, with positions told apart by a dimension string.
 */
package com.sx.sporeaimod;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

public final class MindLineageManager {
    /**
     * Persistent-data flag that inheritTumor sets when a tumor's lineage is inactive, permanently
     * dead or archived; canTumorCreateProto and filterTumorAbsorptionCandidates refuse any tumor
     * carrying it.
     */
    public static final String EXHAUSTED_LINEAGE_KEY = "spore_ai_exhausted_lineage";
    /**
     * One-shot guard so reconcileNativeTumorLineage attempts inheritance only once per tumor, even
     * when that attempt finds no lineage.
     */
    private static final String TUMOR_LINEAGE_RECONCILED_KEY = "spore_ai_tumor_lineage_reconciled";
    /**
     * Remnant threshold: completeProtoDeathProducer falls back when the current generation has
     * fewer active remnants than this, and resolveNativeTumorCluster passes it to
     * selectUniqueCandidate.
     */
    public static final int NATIVE_TUMOR_MINIMUM_REMNANTS = 3;

    private MindLineageManager() {
    }

    /**
     * Records the block at pos as a lineage remnant of the proto's mind, keyed by dimension and
     * position, with the mind's current death count as its generation. Client levels, protos
     * without a mind id, minds in any metamorphosis state other than STATE_NONE, and blocks
     * outside the spore namespace or without "brain" in their path are skipped. The record is
     * stored active only when the lifecycle rules allow regeneration given the permanent-death
     * status.
     */
    public static void recordBrainRemnant(Entity proto, BlockPos pos) {
        if (proto == null || pos == null || !(proto.level() instanceof ServerLevel serverLevel)) {
            return;
        }

        UUID mindId = MindIdentityManager.peekMindId(proto);
        if (mindId == null) {
            return;
        }
        HiveWorldData hiveData = HiveWorldData.get(serverLevel.getServer().overworld());
        if (hiveData.getMetaState(mindId) != MetamorphosisManager.STATE_NONE) {
            return;
        }

        // The block currently at pos is read, so nothing is recorded unless a spore brain block is
        // already in place when this runs.
        ResourceLocation blockId = BuiltInRegistries.BLOCK.getKey(serverLevel.getBlockState(pos).getBlock());
        if (blockId == null || !"spore".equals(blockId.getNamespace()) || !blockId.getPath().contains("brain")) {
            return;
        }

        boolean active = MindLifecycleRules.canLineageRegenerate(
                hiveData.isPermanentlyDead(mindId)
        );
        // A string such as "minecraft:overworld", which keeps equal positions in different
        // dimensions apart in the shared store.
        String dimension = serverLevel.dimension().location().toString();
        MultiMindWorldData.get(serverLevel.getServer().overworld())
                .recordLineage(dimension, pos, mindId, hiveData.getDeathCount(mindId), active);
    }

    /**
     * After a proto dies, decides whether native recovery can wait on remnants or needs the
     * fallback. It acts only while native recovery is active and still in the remnant stage. If
     * the current generation has at least NATIVE_TUMOR_MINIMUM_REMNANTS active remnants, it
     * returns; otherwise fallbackNativeRecovery runs with the current game time.
     */
    public static void completeProtoDeathProducer(ServerLevel level, LivingEntity sourceProto) {
        if (level == null || sourceProto == null) {
            return;
        }

        UUID mindId = MindIdentityManager.peekMindId(sourceProto);
        if (mindId == null) {
            return;
        }

        HiveWorldData hiveData = HiveWorldData.get(level.getServer().overworld());
        if (!hiveData.isNativeRecoveryActive(mindId)) {
            return;
        }
        if (hiveData.isNativeTumorRecovery(mindId)) {
            return;
        }

        MultiMindWorldData multiMindData = MultiMindWorldData.get(level.getServer().overworld());
        boolean hasAnyActiveLineage = multiMindData.hasActiveLineageForMind(mindId);
        int generation = hiveData.getDeathCount(mindId);
        // Example: with death count 2 and two active remnants counted for generation 2, 2 < 3
        // fails the threshold, so the fallback runs even though hasAnyActiveLineage is true.
        int activeRemnants = multiMindData.countActiveLineageForMindGeneration(mindId, generation);
        if (hasAnyActiveLineage && activeRemnants >= NATIVE_TUMOR_MINIMUM_REMNANTS) {
            return;
        }

        MindCoreLifecycleService.fallbackNativeRecovery(level, mindId, level.getGameTime());
    }

    /**
     * Binds a freshly created tumor to the mind whose remnant triggered it. An exact record at
     * triggerPos wins; otherwise a unique remnant cluster within 8 blocks is used. The same tumor
     * instance is returned on every path, unchanged when the level is not a server level, an
     * argument is null, or no lineage resolves.
     */
    public static Entity inheritTumor(net.minecraft.world.level.Level rawLevel, BlockPos triggerPos, Entity tumor) {
        if (!(rawLevel instanceof ServerLevel level) || triggerPos == null || tumor == null) {
            return tumor;
        }

        MultiMindWorldData multiMindData = MultiMindWorldData.get(level.getServer().overworld());
        String dimension = level.dimension().location().toString();
        MultiMindWorldData.LineageRecord exact = multiMindData.getLineage(dimension, triggerPos);
        UUID mindId;
        boolean active;
        if (exact != null) {
            mindId = exact.mindId();
            active = exact.active();
        } else {
            // No lineage at this exact block; fall back to a unique nearby remnant cluster.
            MindNativeTumorLineageRules.Candidate nativeCluster = resolveNativeTumorCluster(
                    level,
                    multiMindData,
                    dimension,
                    triggerPos
            );
            if (nativeCluster == null) {
                return tumor;
            }
            mindId = nativeCluster.mindId();
            active = nativeCluster.active();
        }

        HiveWorldData hiveData = HiveWorldData.get(level.getServer().overworld());
        // The stored active flag is rechecked against the current permanent-death state, which can
        // change after the remnant was recorded.
        active = active && MindLifecycleRules.canLineageRegenerate(
                hiveData.isPermanentlyDead(mindId)
        );
        if (!active || multiMindData.isArchived(mindId)) {
            // Exhausted tumors keep the mind id under a separate key but receive no identity or
            // affiliation.
            tumor.getPersistentData().putBoolean(EXHAUSTED_LINEAGE_KEY, true);
            tumor.getPersistentData().putString("spore_ai_exhausted_mind_id", mindId.toString());
            return tumor;
        }

        // Identity, LINEAGE affiliation and the recovery-fence stamp together let
        // canTumorCreateProto treat this as a recovery tumor.
        MindIdentityManager.setMindId(tumor, mindId);
        MindAffiliationManager.markAffiliated(tumor, mindId, MindAffiliationManager.AffiliationSource.LINEAGE);
        MindEmergencyRecoveryFence.stampNewTumor(tumor, hiveData, mindId);
        // Captured before markTumorRecovery so the switch from remnant stage to tumor stage can be
        // detected. The achievement fires only when this call flips isNativeTumorRecovery from
        // false to true, not for later tumors of a recovery already in tumor stage.
        boolean wasRemnant = hiveData.isNativeRecoveryActive(mindId)
                && !hiveData.isNativeTumorRecovery(mindId);
        if (exact != null) {
            hiveData.markTumorRecovery(exact.mindId());
        } else {
            hiveData.markTumorRecovery(mindId);
        }
        boolean becameTumor = wasRemnant
                && hiveData.isNativeTumorRecovery(mindId);
        if (becameTumor) {
            MindRecoveryAchievementManager.onTumorRecoveryStarted(level, mindId);
        }
        multiMindData.markWorldHasSeenMind();
        return tumor;
    }

    /**
     * Attempts lineage inheritance for a tumor that has no affiliation yet, using the block below
     * its position as the trigger. The flag is written before the attempt, so a failed lookup is
     * never retried on later calls.
     */
    public static void reconcileNativeTumorLineage(Entity tumor) {
        if (tumor == null
                || !(tumor.level() instanceof ServerLevel level)
                || MindAffiliationManager.getAffiliatedMindId(tumor) != null
                || tumor.getPersistentData().getBoolean(TUMOR_LINEAGE_RECONCILED_KEY)) {
            return;
        }
        tumor.getPersistentData().putBoolean(TUMOR_LINEAGE_RECONCILED_KEY, true);
        inheritTumor(level, tumor.blockPosition().below(), tumor);
    }

    /**
     * Turns each lineage record within radius 8 into a candidate with two derived flags: whether
     * its mind is in live native recovery (recovery active, not permanently dead, not archived),
     * and whether the record's generation equals the mind's current death count. Choosing a single
     * candidate that meets the remnant minimum is left to selectUniqueCandidate; a null result
     * makes inheritTumor leave the tumor unbound.
     */
    private static MindNativeTumorLineageRules.Candidate resolveNativeTumorCluster(
            ServerLevel level,
            MultiMindWorldData multiMindData,
            String dimension,
            BlockPos triggerPos) {
        HiveWorldData hiveData = HiveWorldData.get(level.getServer().overworld());
        List<MindNativeTumorLineageRules.Candidate> candidates = multiMindData
                .findLineageNear(dimension, triggerPos, 8)
                .stream()
                .map(record -> new MindNativeTumorLineageRules.Candidate(
                        record.mindId(),
                        record.generation(),
                        record.active(),
                        hiveData.isNativeRecoveryActive(record.mindId())
                                && !hiveData.isPermanentlyDead(record.mindId())
                                && !multiMindData.isArchived(record.mindId()),
                        record.generation() == hiveData.getDeathCount(record.mindId())
                ))
                .toList();
        return MindNativeTumorLineageRules.selectUniqueCandidate(
                candidates,
                NATIVE_TUMOR_MINIMUM_REMNANTS
        );
    }

    /**
     * The parent's affiliation wins; a mind entity without affiliation falls back to its own mind
     * id. Mind-entity children take the id as identity, and others get a lineage mark. The child
     * is registered as a war-territory nest either way; without a mind it is returned untouched.
     */
    public static Entity inheritChild(Entity parent, Entity child) {
        if (parent == null || child == null) {
            return child;
        }
        UUID mindId = MindAffiliationManager.getAffiliatedMindId(parent);
        if (mindId == null && MindIdentityManager.isMindEntity(parent)) {
            mindId = MindIdentityManager.peekMindId(parent);
        }
        if (mindId == null) {
            return child;
        }
        if (MindIdentityManager.isMindEntity(child)) {
            MindIdentityManager.setMindId(child, mindId);
        } else {
            MindAffiliationManager.markLineage(child, mindId);
        }
        WarTerritoryService.registerNest(child);
        return child;
    }

    /**
     * Passes the parent's affiliation, possibly null, to MindNativeOffspringBirth.insert with an
     * inheritance callback and an addFreshEntity callback, and returns its result. Which callbacks
     * run, and in what order, is decided there. The inheritance callback ignores its argument and
     * reads the parent directly.
     */
    public static boolean insertNativeOffspring(
            net.minecraft.world.level.Level level,
            Entity parent,
            Entity child) {
        UUID mindId = MindAffiliationManager.getAffiliatedMindId(parent);
        return MindNativeOffspringBirth.insert(
                mindId,
                ignored -> inheritChild(parent, child),
                () -> level.addFreshEntity(child)
        );
    }

    /**
     * Resolves the infection mind from the source's affiliation through MindAffiliationRules, and
     * stops on null. markInfected runs after inheritChild, so the infection mark is the last
     * affiliation written to the child. Mobs also get the source's helper ownership before the
     * achievement hook fires.
     */
    public static Entity inheritInfected(Entity source, Entity child) {
        if (source == null || child == null) {
            return child;
        }
        UUID mindId = MindAffiliationRules.resolveInfectedMind(
                MindAffiliationManager.getAffiliatedMindId(source)
        );
        if (mindId == null) {
            return child;
        }
        inheritChild(source, child);
        if (child instanceof Mob childMob) {
            MindIdentityManager.copyHelperOwnership(source, childMob);
        }
        MindAffiliationManager.markInfected(child, mindId);
        MindInfectionAchievementManager.onInfectedInherited(source, child, mindId);
        return child;
    }

    /**
     * Affiliation and helper ownership are copied before addFreshEntity, so the replacement enters
     * the world already carrying them. On a server level, the achievement hook is told about the
     * inherited mind (possibly null) and whether spawning succeeded, including when it failed.
     */
    public static boolean spawnEvolvedReplacement(
            net.minecraft.world.level.Level level,
            Entity source,
            Entity replacement) {
        if (level == null || source == null || replacement == null) {
            return false;
        }
        UUID inheritedMind = MindAffiliationManager.getAffiliatedMindId(source);
        if (inheritedMind != null) {
            MindAffiliationManager.copyAffiliation(source, replacement);
            if (replacement instanceof Mob replacementMob) {
                MindIdentityManager.copyHelperOwnership(source, replacementMob);
            }
        }
        boolean spawned = level.addFreshEntity(replacement);
        if (level instanceof ServerLevel serverLevel) {
            MindSporeLifecycleAchievementManager.onEvolutionCompleted(
                    serverLevel,
                    source,
                    replacement,
                    inheritedMind,
                    spawned
            );
        }
        return spawned;
    }

    /**
     * Gates proto creation in order. Non-server levels, exhausted tumors and retired tumors fail,
     * while unaffiliated tumors pass. The mind must not be archived or permanently dead, nor have
     * a saved body that the maturation rules block during hatching or human metamorphosis. A
     * recovery tumor must already be in tumor stage. Last, any mind entity in any level that
     * blocksMaturation reports stops it.
     */
    public static boolean canTumorCreateProto(Entity tumor) {
        if (tumor == null || !(tumor.level() instanceof ServerLevel serverLevel)) {
            return false;
        }
        if (tumor.getPersistentData().getBoolean(EXHAUSTED_LINEAGE_KEY)) {
            return false;
        }
        if (MindEmergencyRecoveryFence.isRetiredTumor(tumor)) {
            return false;
        }

        UUID mindId = MindAffiliationManager.getAffiliatedMindId(tumor);
        if (mindId == null) {
            return true;
        }

        MultiMindWorldData multiMindData = MultiMindWorldData.get(serverLevel.getServer().overworld());
        HiveWorldData hiveData = HiveWorldData.get(serverLevel.getServer().overworld());
        if (multiMindData.isArchived(mindId) || hiveData.isPermanentlyDead(mindId)) {
            return false;
        }
        if (MindTumorMaturationRules.blocksMaturationForSavedBody(
                mindId,
                hiveData.getMetaState(mindId) == MetamorphosisManager.STATE_HATCHING
                        || hiveData.getMetaState(mindId) == MetamorphosisManager.STATE_HUMAN,
                hiveData.getBodyStage(mindId)
        )) {
            return false;
        }
        // A LINEAGE tumor during native recovery may mature only once the recovery reached tumor
        // stage, which inheritTumor sets through markTumorRecovery.
        boolean recoveryTumor = MindAffiliationManager.getAffiliationSource(tumor)
                == MindAffiliationManager.AffiliationSource.LINEAGE
                && hiveData.isNativeRecoveryActive(mindId);
        if (recoveryTumor && !hiveData.isNativeTumorRecovery(mindId)) {
            return false;
        }

        // Scans every entity of every server level on each call, so its cost grows with the total
        // entity count.
        for (ServerLevel level : serverLevel.getServer().getAllLevels()) {
            for (Entity candidate : level.getAllEntities()) {
                if (MindIdentityManager.isMindEntity(candidate)
                        && MindTumorMaturationRules.blocksMaturation(
                        mindId,
                        MindIdentityManager.peekMindId(candidate),
                        candidate.isAlive(),
                        MindIdentityManager.isHiveTumor(candidate)
                )) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * An unaffiliated tumor gets the input list back unchanged. Retired, exhausted, archived or
     * permanently dead tumors get an empty list. Otherwise only living entities that mayAbsorb
     * allows for this mind are kept, non-Entity elements are dropped, and the returned list is
     * unmodifiable.
     */
    public static List<?> filterTumorAbsorptionCandidates(Entity tumor, List<?> candidates) {
        UUID mindId = MindAffiliationManager.getAffiliatedMindId(tumor);
        if (mindId == null) {
            return candidates;
        }
        if (MindEmergencyRecoveryFence.isRetiredTumor(tumor)) {
            return List.of();
        }
        if (tumor.getPersistentData().getBoolean(EXHAUSTED_LINEAGE_KEY)) {
            return List.of();
        }
        if (tumor.level() instanceof ServerLevel serverLevel) {
            MultiMindWorldData multiMindData = MultiMindWorldData.get(serverLevel.getServer().overworld());
            HiveWorldData hiveData = HiveWorldData.get(serverLevel.getServer().overworld());
            if (multiMindData.isArchived(mindId) || hiveData.isPermanentlyDead(mindId)) {
                return List.of();
            }
        }
        return candidates.stream()
                .filter(candidate -> candidate instanceof Entity core
                        && core.isAlive()
                        && MindTumorMaturationRules.mayAbsorb(
                        mindId,
                        MindIdentityManager.peekMindId(core)
                ))
                .toList();
    }

    /**
     * Copies the tumor's affiliated mind onto the proto as its identity; it does nothing when the
     * tumor is unaffiliated.
     */
    public static Entity inheritProtoFromTumor(Entity tumor, Entity proto) {
        if (tumor == null || proto == null) {
            return proto;
        }
        UUID mindId = MindAffiliationManager.getAffiliatedMindId(tumor);
        if (mindId != null) {
            MindIdentityManager.setMindId(proto, mindId);
        }
        return proto;
    }

    public static boolean insertMatureProto(
            net.minecraft.world.level.Level level,
            Entity tumor,
            Entity proto) {
        // Returns false without discarding when proto is null, since there is nothing to discard.
        if (proto == null) {
            return false;
        }
        // A proto whose tumor is missing, sits in another level, or fails canTumorCreateProto is
        // discarded, so a rejected proto never lingers.
        if (tumor == null
                || level != tumor.level()
                || level != proto.level()
                || !canTumorCreateProto(tumor)) {
            proto.discard();
            return false;
        }
        inheritProtoFromTumor(tumor, proto);
        // Identity is set before insertion. discard is passed as the third callback, alongside the
        // insert and commit steps.
        return MindTumorBirthTransaction.insertThenCommit(
                () -> level.addFreshEntity(proto),
                () -> commitProtoFromTumor(tumor, proto),
                proto::discard
        );
    }

    /**
     * Proceeds only when the proto is registered in its level under its own UUID, and when it
     * carries the tumor's mind id. That is, it runs after a successful insert of a matching proto.
     */
    public static void commitProtoFromTumor(Entity tumor, Entity proto) {
        if (tumor == null
                || proto == null
                || !(proto.level() instanceof ServerLevel level)
                || tumor.level() != level
                || level.getEntity(proto.getUUID()) != proto) {
            return;
        }

        UUID mindId = MindAffiliationManager.getAffiliatedMindId(tumor);
        if (mindId == null || !mindId.equals(MindIdentityManager.peekMindId(proto))) {
            return;
        }

        HiveWorldData hiveData = HiveWorldData.get(level.getServer().overworld());
        // The tumor-stage flag and remaining lives are read before completeNativeRecovery, so the
        // eligibility rule can compare the state before and after completion.
        boolean wasTumorRecovery = hiveData.isNativeTumorRecovery(mindId);
        int livesBefore = hiveData.getRemainingLives(mindId);
        hiveData.completeNativeRecovery(mindId, proto);
        boolean eligible = MindRecoveryAchievementRules.nativeCompletionEligible(
                wasTumorRecovery,
                hiveData.isNativeRecoveryActive(mindId),
                livesBefore,
                hiveData.getRemainingLives(mindId)
        );
        if (eligible) {
            MindRecoveryAchievementManager.onNativeRecoveryCompleted(level, mindId);
        }
    }

    /**
     * On unlink, reports the anchor destroyed to war territory and clears the linked affiliation.
     * On link, an affiliated entity is only re-registered as a nest; an unaffiliated one adopts
     * the nearest core's mind through markLinkedIfUnowned and is registered only if a core was
     * found.
     */
    public static void onLinkedChanged(Entity entity, boolean linked) {
        if (entity == null || !(entity.level() instanceof ServerLevel level)) {
            return;
        }
        if (!linked) {
            WarTerritoryService.onAnchorDestroyed(level, entity, level.getGameTime());
            MindAffiliationManager.clearLinkedAffiliation(entity, false);
            return;
        }
        if (MindAffiliationManager.getAffiliatedMindId(entity) != null) {
            WarTerritoryService.registerNest(entity);
            return;
        }
        UUID nearestMind = findNearestLinkCore(level, entity);
        if (nearestMind != null) {
            MindAffiliationManager.markLinkedIfUnowned(entity, nearestMind);
            WarTerritoryService.registerNest(entity);
        }
    }

    /**
     * Unaffiliated entities always accept. Otherwise the rule compares the existing mind with the
     * nearest core's mind, which may be null.
     */
    public static boolean canAcceptOfficialLink(Entity entity) {
        if (entity == null || !(entity.level() instanceof ServerLevel level)) {
            return false;
        }
        UUID existingMind = MindAffiliationManager.getAffiliatedMindId(entity);
        if (existingMind == null) {
            return true;
        }
        return MindAffiliationRules.canAcceptOfficialLink(existingMind, findNearestLinkCore(level, entity));
    }

    /**
     * Searches a box grown by 320 blocks on every side of the entity, excluding the entity itself.
     * Candidates are living mind entities or spore tumors with an affiliation. Candidates without
     * affiliation, or whose mind is archived or permanently dead, are skipped, including
     * unaffiliated mind entities.
     */
    private static UUID findNearestLinkCore(ServerLevel level, Entity linkedEntity) {
        AABB area = linkedEntity.getBoundingBox().inflate(320.0D);
        List<Entity> candidates = level.getEntities(linkedEntity, area, candidate -> {
            if (candidate == null || !candidate.isAlive()) {
                return false;
            }
            if (MindIdentityManager.isMindEntity(candidate)) {
                return true;
            }
            var entityId = BuiltInRegistries.ENTITY_TYPE.getKey(candidate.getType());
            return entityId != null
                    && "spore".equals(entityId.getNamespace())
                    && entityId.getPath().contains("tumor")
                    && MindAffiliationManager.getAffiliatedMindId(candidate) != null;
        });
        Entity nearest = null;
        double best = Double.MAX_VALUE;
        MultiMindWorldData multiMindData = MultiMindWorldData.get(level.getServer().overworld());
        HiveWorldData hiveData = HiveWorldData.get(level.getServer().overworld());
        for (Entity core : candidates) {
            UUID mindId = MindAffiliationManager.getAffiliatedMindId(core);
            if (mindId == null
                    || multiMindData.isArchived(mindId)
                    || hiveData.isPermanentlyDead(mindId)) {
                continue;
            }
            // Squared distance avoids a square root. Example: cores at 400 and 100 give 100 (10
            // blocks), and a strict < keeps the first one found on ties.
            double distance = core.distanceToSqr(linkedEntity);
            if (distance < best) {
                best = distance;
                nearest = core;
            }
        }
        return nearest == null ? null : MindAffiliationManager.getAffiliatedMindId(nearest);
    }

    /**
     * Delegates to deactivateLineageForMind on the shared overworld store.
     */
    public static void deactivateLineage(ServerLevel level, UUID mindId) {
        if (level == null || mindId == null) {
            return;
        }
        MultiMindWorldData.get(level.getServer().overworld()).deactivateLineageForMind(mindId);
    }

    /**
     * Walks every level and clears the affiliation of each non-mind entity tied to this mind. Mobs
     * also lose helper ownership and their current target, and mind entities themselves are left
     * untouched.
     */
    public static void orphanAffiliatedUnits(ServerLevel rootLevel, UUID mindId) {
        if (rootLevel == null || mindId == null) {
            return;
        }
        for (ServerLevel level : rootLevel.getServer().getAllLevels()) {
            for (Entity entity : level.getAllEntities()) {
                if (MindIdentityManager.isMindEntity(entity)
                        || !mindId.equals(MindAffiliationManager.getAffiliatedMindId(entity))) {
                    continue;
                }
                MindAffiliationManager.clearAffiliation(entity);
                if (entity instanceof Mob mob) {
                    MindIdentityManager.clearHelperOwnership(mob);
                    mob.setTarget(null);
                }
            }
        }
    }
}
