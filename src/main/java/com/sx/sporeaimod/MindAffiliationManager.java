/*
 * Keeps the record of which Mind a non-Mind entity belongs to and how it joined, stored in the
 * entity's persistent data through MindAffiliationState. Every mark method goes through
 * markAffiliated, which notifies MindArmyCensusRuntime after the write attempt, and clearing
 * notifies it as well. Mind entities report their own Mind id as their affiliation, and the mark
 * and clear methods never write to them. When entities load from disk, a highest-priority join
 * handler migrates old helper data before other join handlers read ownership.
 */
package com.sx.sporeaimod;

import java.util.Locale;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

/** Tracks which Mind a non-Mind entity belongs to and where that affiliation came from. */
@EventBusSubscriber(modid = "spore_ai")
public final class MindAffiliationManager {
    public enum AffiliationSource { DEPLOYED, LINKED, LINEAGE, INFECTED, LEGACY, UNKNOWN }

    private MindAffiliationManager() {}

    /**
     * A null source is stored as UNKNOWN. The state layer can refuse a write that conflicts with
     * an existing owner, and that result is ignored here, so the census is notified even when
     * nothing changed.
     */
    public static void markAffiliated(Entity entity, UUID mindId, AffiliationSource source) {
        if (entity == null || mindId == null || MindIdentityManager.isMindEntity(entity)) return;
        MindAffiliationState.markAffiliated(
                entity.getPersistentData(),
                mindId,
                (source == null ? AffiliationSource.UNKNOWN : source).name());
        MindArmyCensusRuntime.ownershipChanged(entity);
    }

    public static void markDeployed(Entity entity, UUID mindId) { markAffiliated(entity, mindId, AffiliationSource.DEPLOYED); }

    /**
     * Returns whether the link took hold by re-reading the owner after the write. A write can be
     * refused without a visible owner: if the affiliation key holds text that doesn't parse as a
     * UUID, the owner reads as null, but canWrite rejects the write, so the re-read returns false.
     */
    public static boolean markLinkedIfUnowned(Entity entity, UUID mindId) {
        if (entity == null || mindId == null || MindIdentityManager.isMindEntity(entity)) return false;
        if (getAffiliatedMindId(entity) != null) return false;
        markAffiliated(entity, mindId, AffiliationSource.LINKED);
        return mindId.equals(getAffiliatedMindId(entity));
    }

    public static void markLineage(Entity entity, UUID mindId) { markAffiliated(entity, mindId, AffiliationSource.LINEAGE); }

    public static void markInfected(Entity entity, UUID mindId) { markAffiliated(entity, mindId, AffiliationSource.INFECTED); }

    /**
     * MindAffiliationRules decides from the source name and stillLinked whether clearing is
     * allowed. The method returns true only on the path that clears.
     */
    public static boolean clearLinkedAffiliation(Entity entity, boolean stillLinked) {
        if (entity == null) return false;
        AffiliationSource source = getAffiliationSource(entity);
        if (!MindAffiliationRules.canClearAffiliation(source.name(), stillLinked)) return false;
        clearAffiliation(entity);
        return true;
    }

    /**
     * Only the affiliation and source keys are removed. Helper keys stay, so getAffiliatedMindId
     * can still return the helper's Mind after clearing, because MindAffiliationState.owner falls
     * back to the helper key.
     */
    public static void clearAffiliation(Entity entity) {
        if (entity == null || MindIdentityManager.isMindEntity(entity)) return;
        entity.getPersistentData().remove("spore_ai_affiliated_mind_id");
        entity.getPersistentData().remove("spore_ai_affiliation_source");
        MindArmyCensusRuntime.ownershipChanged(entity);
    }

    /**
     * A Mind entity answers with its own id and gets one through ensureMindId if none is assigned
     * yet. Other entities read the affiliation key first, then the helper key.
     */
    public static UUID getAffiliatedMindId(Entity entity) {
        if (entity == null) return null;
        if (MindIdentityManager.isMindEntity(entity)) {
            return MindIdentityManager.peekMindId(entity) != null
                    ? MindIdentityManager.peekMindId(entity) : MindIdentityManager.ensureMindId(entity);
        }
        return MindAffiliationState.owner(entity.getPersistentData());
    }

    /** Normalizes legacy ownership of entities loaded from disk, ahead of other join handlers. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        // Only server-side loads from disk are migrated; freshly spawned entities skip this step.
        if (event == null || !(event.getLevel() instanceof ServerLevel)
                || !event.loadedFromDisk()) return;
        reconcileLegacyOwnership(event.getEntity());
    }

    /**
     * Supplies two pieces of evidence to the state migration. A spore:reconstructor flagged as a
     * managed calamity womb contributes its recorded womb Mind as lineage, and a spore_helper tag
     * marks the helper key as trusted. Afterwards the spore_helper tag is dropped when
     * MindIdentityManager reports no helper Mind for the entity.
     */
    public static void reconcileLegacyOwnership(Entity entity) {
        if (entity == null || MindIdentityManager.isMindEntity(entity)) return;
        CompoundTag tag = entity.getPersistentData();
        UUID producerMind = null;
        if ("spore:reconstructor".equals(BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).toString())
                && tag.getBoolean("SporeAIManagedCalamityWomb")
                && tag.hasUUID("SporeAIManagedWombMind")) {
            producerMind = tag.getUUID("SporeAIManagedWombMind");
        }
        MindAffiliationState.reconcileLegacyHelper(
                tag, entity.getTags().contains("spore_helper"), producerMind);
        if (entity.getTags().contains("spore_helper")
                && MindIdentityManager.getHelperMindId(entity) == null) {
            entity.removeTag("spore_helper");
        }
    }

    /**
     * A blank source means LEGACY when an owner is still readable, for example from the helper key
     * alone, and UNKNOWN otherwise. Stored text is trimmed and upper-cased, so " linked" reads as
     * LINKED; unrecognised text reads as UNKNOWN.
     */
    public static AffiliationSource getAffiliationSource(Entity entity) {
        if (entity == null || MindIdentityManager.isMindEntity(entity)) return AffiliationSource.UNKNOWN;
        String raw = entity.getPersistentData().getString("spore_ai_affiliation_source");
        if (raw.isBlank()) {
            return getAffiliatedMindId(entity) == null ? AffiliationSource.UNKNOWN : AffiliationSource.LEGACY;
        }
        try { return AffiliationSource.valueOf(raw.trim().toUpperCase(Locale.ROOT)); }
        catch (IllegalArgumentException ignored) { return AffiliationSource.UNKNOWN; }
    }

    /** Passes the source's Mind on to the target; unknown or legacy provenance becomes LINEAGE. */
    public static void copyAffiliation(Entity source, Entity target) {
        // Other sources carry over unchanged, so a DEPLOYED parent yields a DEPLOYED target. The
        // write is refused if the target already has a different owner.
        if (source == null || target == null || MindIdentityManager.isMindEntity(target)) return;
        UUID mindId = getAffiliatedMindId(source);
        if (mindId == null) return;
        AffiliationSource sourceType = getAffiliationSource(source);
        if (sourceType == AffiliationSource.UNKNOWN || sourceType == AffiliationSource.LEGACY)
            sourceType = AffiliationSource.LINEAGE;
        markAffiliated(target, mindId, sourceType);
    }

    public static boolean isAffiliatedWith(Entity entity, UUID mindId) {
        return entity != null && mindId != null && mindId.equals(getAffiliatedMindId(entity));
    }

    /**
     * Both entities must have a Mind: an unaffiliated entity is no one's rival. A Mind entity
     * compares by its own id, so it is never a rival of its own followers.
     */
    public static boolean areRivals(Entity first, Entity second) {
        UUID firstMind = getAffiliatedMindId(first);
        UUID secondMind = getAffiliatedMindId(second);
        return firstMind != null && secondMind != null && !firstMind.equals(secondMind);
    }
}
