/*
 * Assigns persistent mind identities to entities and binds players to the mind they control. Each
 * mind entity stores its identity as a UUID string in its persistent data. Saved data on the
 * overworld holds names, lifecycle state and each player's active mind. resolveActiveMind, bind
 * and bindNearest choose a player's mind, while reconcileLegacyIdentity and
 * repairLoadedMindGirlIdentities restamp ids on loaded bodies so that stored records and bodies
 * agree. Lookups scan entities in loaded levels only, so a body in an unloaded area is never
 * found.
 */
package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

/**
 * Stateless utility: all state lives in entity persistent data or in the overworld's saved data
 * objects.
 */
public final class MindIdentityManager {
    /**
     * Persistent-data key for the mind's identity UUID string; peekMindId treats a missing, blank
     * or malformed value as no identity.
     */
    private static final String MIND_ID_KEY = "spore_ai_mind_id";
    /**
     * Helper mobs store the owning mind's UUID and owning player's UUID under these two keys as
     * strings; both are read back by isOwnedHelper and the getters below.
     */
    private static final String HELPER_MIND_ID_KEY = "spore_ai_helper_mind_id";
    private static final String HELPER_PLAYER_ID_KEY = "spore_ai_helper_player_id";
    /**
     * Registry id compared against the entity type key; a hive tumor counts as a mind only once it
     * carries a stored mind id.
     */
    private static final String HIVE_TUMOR_ID = "spore:hivetumor";

    private MindIdentityManager() {
    }

    /**
     * Three ways to qualify: being a HumanoidMindEntity, having the proto entity type, or being a
     * hive tumor that already holds a stamped mind id.
     */
    public static boolean isMindEntity(Entity entity) {
        if (entity == null) {
            return false;
        }
        if (entity instanceof HumanoidMindEntity) {
            return true;
        }
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        if (id == null) {
            return false;
        }
        if ("spore:proto".equals(id.toString())) {
            return true;
        }
        // A hive tumor without a stamped id is not a mind, so ensureMindId must be called directly
        // on it before it shows up in any scan below.
        return isHiveTumor(entity) && peekMindId(entity) != null;
    }

    public static boolean isHiveTumor(Entity entity) {
        if (entity == null) {
            return false;
        }
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        return id != null && HIVE_TUMOR_ID.equals(id.toString());
    }

    /**
     * Returns the stamped id if present; otherwise stamps a new one and, on the server, registers
     * it with a default name in the hive data.
     */
    public static UUID ensureMindId(Entity entity) {
        if (entity == null) {
            return null;
        }
        UUID existing = peekMindId(entity);
        if (existing != null) {
            return existing;
        }
        if (entity.level() instanceof ServerLevel serverLevel) {
            HiveWorldData hiveData = HiveWorldData.get(serverLevel.getServer().overworld());
            UUID identity = hiveData.getOrCreatePrimaryMindId();
            // The primary identity is only handed out while no loaded mind already carries it.
            if (findLoadedMindWithStoredId(serverLevel.getServer(), identity) != null) {
                // Fallback when the primary id is already worn by a loaded mind: the entity's own
                // UUID becomes its mind id, which repairLoadedMindGirlIdentities later relies on
                // to match bodies to ids.
                identity = entity.getUUID();
            }
            entity.getPersistentData().putString(MIND_ID_KEY, identity.toString());
            hiveData.registerMind(identity, defaultName(identity));
            return identity;
        }
        // Off the server (no ServerLevel) the entity UUID is stamped but nothing is registered,
        // since there is no world data to write to.
        UUID generated = entity.getUUID();
        entity.getPersistentData().putString(MIND_ID_KEY, generated.toString());
        return generated;
    }

    public static UUID peekMindId(Entity entity) {
        if (entity == null) {
            return null;
        }
        // getString yields an empty string when the key is absent, so absence and blank values
        // both return null here, as does an unparsable value.
        String raw = entity.getPersistentData().getString(MIND_ID_KEY);
        try {
            return raw.isBlank() ? null : UUID.fromString(raw);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Overwrites any existing stamp without checking for a previous id; on the server it also
     * (re)registers the id with its default name.
     */
    public static void setMindId(Entity entity, UUID mindId) {
        if (entity == null || mindId == null) {
            return;
        }
        entity.getPersistentData().putString(MIND_ID_KEY, mindId.toString());
        if (entity.level() instanceof ServerLevel serverLevel) {
            HiveWorldData.get(serverLevel.getServer().overworld()).registerMind(mindId, defaultName(mindId));
        }
    }

    /**
     * Order matters: a disconnected player gets null before any migration runs, and an archived or
     * permanently dead bound mind unbinds the player and marks them disconnected so later calls
     * return null until a bind clears that flag.
     */
    public static UUID resolveActiveMind(ServerPlayer player) {
        if (player == null) {
            return null;
        }
        HiveWorldData hiveData = HiveWorldData.get(player.serverLevel().getServer().overworld());
        MultiMindWorldData multiData = MultiMindWorldData.get(player.serverLevel().getServer().overworld());
        if (multiData.isPlayerDisconnected(player.getUUID())) {
            return null;
        }

        // Runs the one-time legacy migration on demand, so the bound mind read next may already
        // reflect the merged primary id.
        reconcileLegacyIdentity(player.server, hiveData, player);

        UUID boundMindId = hiveData.getActiveMind(player.getUUID());
        if (boundMindId != null && (multiData.isArchived(boundMindId) || hiveData.isPermanentlyDead(boundMindId))) {
            hiveData.clearActiveMind(player.getUUID());
            multiData.markPlayerDisconnected(player.getUUID());
            return null;
        }
        if (boundMindId != null) {
            return boundMindId;
        }

        // With no binding, the player is auto-bound to the closest living mind in their current
        // level, which may stamp a fresh id on it.
        Entity nearestMind = findNearestMind(player);
        if (nearestMind != null) {
            UUID nearestId = ensureMindId(nearestMind);
            hiveData.setActiveMind(player.getUUID(), nearestId);
            return nearestId;
        }
        return null;
    }

    /**
     * One-time migration that moves a legacy single-mind save onto the primary mind id. Completion
     * is recorded only when a body is found; if no loaded mind qualifies, the flag stays set and
     * the next resolveActiveMind call retries.
     */
    private static void reconcileLegacyIdentity(MinecraftServer server, HiveWorldData hiveData, ServerPlayer player) {
        if (!hiveData.needsMindIdentityMigration()) {
            return;
        }
        UUID primaryId = hiveData.getOrCreatePrimaryMindId();
        Entity primary = findLoadedMindWithStoredId(server, primaryId);
        // Called before any body is found, so a missing primary passes false; the later call at
        // the end passes the candidate's actual form.
        hiveData.migrateLegacyBodyStage(primaryId, primary instanceof HumanoidMindEntity);
        if (primary != null) {
            hiveData.completeMindIdentityMigration();
            return;
        }

        List<Entity> minds = new ArrayList<>();
        for (ServerLevel level : server.getAllLevels()) {
            for (Entity entity : level.getAllEntities()) {
                if (isMindEntity(entity) && entity.isAlive()) {
                    minds.add(entity);
                }
            }
        }
        // Nothing loaded yet: leave the migration pending rather than completing it with no body.
        if (minds.isEmpty()) {
            return;
        }

        // A tracked proto is preferred; a humanoid is tried only when the primary mind is recorded
        // in the human metamorphosis state.
        Entity candidate = minds.stream().filter(hiveData::isTrackedProto).findFirst().orElse(null);
        if (candidate == null && hiveData.getMetaState(primaryId) == MetamorphosisManager.STATE_HUMAN) {
            candidate = minds.stream().filter(HumanoidMindEntity.class::isInstance).findFirst().orElse(null);
        }
        if (candidate == null) {
            return;
        }

        // If the candidate already carries a different id, every store keyed by that id (hive, AI
        // access, personality, relations, war campaigns, war theaters) is merged into the primary
        // id, and pending chat commands for the old id are dropped.
        UUID mistakenId = peekMindId(candidate);
        if (mistakenId != null && !mistakenId.equals(primaryId)) {
            hiveData.mergeMindIdentity(mistakenId, primaryId);
            MindAIAccessWorldData.get(server.overworld()).mergeMind(mistakenId, primaryId);
            MindPersonalitySavedData.get(server.overworld()).mergeMind(mistakenId, primaryId);
            MultiMindWorldData.get(server.overworld()).mergeMindRelations(
                    mistakenId,
                    primaryId,
                    server.overworld().getGameTime()
            );
            MultiMindWorldData.get(server.overworld()).mergeMindWarCampaigns(
                    mistakenId,
                    primaryId,
                    server.overworld().getGameTime()
            );
            MultiMindWorldData.get(server.overworld()).migrateWarTheaterMindId(
                    mistakenId,
                    primaryId,
                    server.overworld().getGameTime()
            );
            WarCommandServerChatBridge.invalidatePendingForMind(mistakenId);
        }
        // Stamping happens after the merges so the candidate ends up carrying the primary id, and
        // the player is bound to it before the migration is marked done.
        setMindId(candidate, primaryId);
        hiveData.migrateLegacyBodyStage(primaryId, candidate instanceof HumanoidMindEntity);
        hiveData.setActiveMind(player.getUUID(), primaryId);
        hiveData.completeMindIdentityMigration();
    }

    /**
     * Read-only lookup: unlike findMindEntity it uses peekMindId, so scanning never stamps new ids
     * on unlabeled minds.
     */
    private static Entity findLoadedMindWithStoredId(MinecraftServer server, UUID mindId) {
        if (server == null || mindId == null) {
            return null;
        }
        for (ServerLevel level : server.getAllLevels()) {
            for (Entity entity : level.getAllEntities()) {
                if (isMindEntity(entity) && mindId.equals(peekMindId(entity))) {
                    return entity;
                }
            }
        }
        return null;
    }

    /**
     * Repairs ids on loaded humanoid bodies after load. Stages: stamp unlabeled bodies, reset
     * every known mind's body stage with false, restore missing human-state ids by exact entity
     * UUID, then hand leftover missing ids to bodies that share an id. Finally every loaded body's
     * id is marked humanoid.
     */
    public static void repairLoadedMindGirlIdentities(MinecraftServer server) {
        if (server == null) {
            return;
        }
        HiveWorldData hiveData = HiveWorldData.get(server.overworld());
        List<HumanoidMindEntity> loadedGirls = new ArrayList<>();
        for (ServerLevel level : server.getAllLevels()) {
            for (Entity entity : level.getAllEntities()) {
                if (!(entity instanceof HumanoidMindEntity girl) || !girl.isAlive()) {
                    continue;
                }
                if (peekMindId(girl) == null) {
                    // Stamping here may hand out the primary id or fall back to the entity UUID,
                    // and the body is then included in the repairs below.
                    ensureMindId(girl);
                }
                loadedGirls.add(girl);
            }
        }

        for (UUID knownMindId : new ArrayList<>(hiveData.getKnownMindIds())) {
            hiveData.migrateLegacyBodyStage(knownMindId, false);
        }

        // With zero or one loaded body no two bodies can share an id, so only the humanoid stage
        // is restored and the repair steps are skipped.
        if (loadedGirls.size() < 2) {
            for (HumanoidMindEntity girl : loadedGirls) {
                UUID mindId = peekMindId(girl);
                if (mindId != null) {
                    hiveData.migrateLegacyBodyStage(mindId, true);
                }
            }
            return;
        }

        for (UUID knownMindId : new ArrayList<>(hiveData.getKnownMindIds())) {
            // Only human-state ids that no loaded mind currently carries are candidates;
            // findLoadedMindWithStoredId rescans all levels each time and sees stamps made earlier
            // in this loop.
            if (hiveData.getMetaState(knownMindId) != MetamorphosisManager.STATE_HUMAN
                    || findLoadedMindWithStoredId(server, knownMindId) != null) {
                continue;
            }
            HumanoidMindEntity exactEntity = loadedGirls.stream()
                    .filter(girl -> girl.getUUID().equals(knownMindId))
                    .findFirst()
                    .orElse(null);
            // A body whose entity UUID equals the missing id got that id through the entity-UUID
            // fallback in ensureMindId, so it is restamped with it.
            if (exactEntity != null) {
                setMindId(exactEntity, knownMindId);
            }
        }

        Map<UUID, List<HumanoidMindEntity>> byMindId = new HashMap<>();
        for (HumanoidMindEntity girl : loadedGirls) {
            UUID mindId = peekMindId(girl);
            if (mindId != null) {
                byMindId.computeIfAbsent(mindId, ignored -> new ArrayList<>()).add(girl);
            }
        }

        // Missing humanoid identities are reassigned to a girl that shares its id with another one.
        for (UUID knownMindId : new ArrayList<>(hiveData.getKnownMindIds())) {
            if (hiveData.getMetaState(knownMindId) != MetamorphosisManager.STATE_HUMAN
                    || findLoadedMindWithStoredId(server, knownMindId) != null) {
                continue;
            }

            HumanoidMindEntity duplicate = null;
            // Takes the first group with two or more bodies; HashMap order decides which group
            // that is. Within it, a body whose entity UUID differs from the shared id is
            // preferred, else the last body. Example: bodies A and B both carry X, C carries Y,
            // and human-state Z is missing; if A's UUID is not X, A becomes Z and group X shrinks
            // to B alone.
            for (Map.Entry<UUID, List<HumanoidMindEntity>> entry : byMindId.entrySet()) {
                if (entry.getValue().size() < 2) {
                    continue;
                }
                duplicate = entry.getValue().stream()
                        .filter(girl -> !girl.getUUID().equals(entry.getKey()))
                        .findFirst()
                        .orElse(entry.getValue().get(entry.getValue().size() - 1));
                break;
            }
            if (duplicate == null) {
                continue;
            }

            UUID previousId = peekMindId(duplicate);
            setMindId(duplicate, knownMindId);
            // Moving the body between groups keeps the map current, so a group that drops below
            // two stops supplying bodies for later missing ids.
            if (previousId != null && byMindId.containsKey(previousId)) {
                byMindId.get(previousId).remove(duplicate);
            }
            byMindId.computeIfAbsent(knownMindId, ignored -> new ArrayList<>()).add(duplicate);
        }

        // After restamping, every loaded humanoid's id is marked as having a humanoid body,
        // undoing the false reset above for ids that are present.
        for (HumanoidMindEntity girl : loadedGirls) {
            UUID mindId = peekMindId(girl);
            if (mindId != null) {
                hiveData.migrateLegacyBodyStage(mindId, true);
            }
        }
    }

    /**
     * Unlike resolveActiveMind, this rebinds even if the player already has a mind and clears the
     * disconnected flag. It also records an active-bind attention event at the current game time.
     */
    public static UUID bindNearest(ServerPlayer player) {
        Entity nearest = findNearestMind(player);
        if (nearest == null) {
            return null;
        }
        UUID mindId = ensureMindId(nearest);
        registerFreshSelectedProto(player, mindId, nearest);
        HiveWorldData.get(player.serverLevel().getServer().overworld())
                .setActiveMind(player.getUUID(), mindId);
        MultiMindWorldData.get(player.serverLevel().getServer().overworld())
                .clearPlayerDisconnected(player.getUUID());
        MindAttentionTracker.global().record(
                player.getUUID(),
                mindId,
                MindAttentionTracker.AttentionKind.ACTIVE_BIND,
                player.serverLevel().getGameTime()
        );
        return mindId;
    }

    /**
     * Fails when no loaded mind carries the id, or when that mind is archived or permanently dead;
     * on success it has the same effects as bindNearest.
     */
    public static boolean bind(ServerPlayer player, UUID mindId) {
        if (player == null || mindId == null) {
            return false;
        }
        Entity selected = findMindEntity(player.server, mindId);
        if (selected == null) {
            return false;
        }
        HiveWorldData hiveData = HiveWorldData.get(player.serverLevel().getServer().overworld());
        MultiMindWorldData multiData = MultiMindWorldData.get(player.serverLevel().getServer().overworld());
        if (multiData.isArchived(mindId) || hiveData.isPermanentlyDead(mindId)) {
            return false;
        }
        registerFreshSelectedProto(player, mindId, selected);
        hiveData.setActiveMind(player.getUUID(), mindId);
        multiData.clearPlayerDisconnected(player.getUUID());
        MindAttentionTracker.global().record(
                player.getUUID(),
                mindId,
                MindAttentionTracker.AttentionKind.ACTIVE_BIND,
                player.serverLevel().getGameTime()
        );
        return true;
    }

    /**
     * Registers the selected body as the mind's initial proto only when it is on the player's
     * server and MindInitialCoreRegistrationRules approves from the collected lifecycle facts.
     */
    private static void registerFreshSelectedProto(ServerPlayer player, UUID mindId, Entity selected) {
        if (player == null || mindId == null || selected == null) {
            return;
        }
        if (!(selected.level() instanceof ServerLevel mindLevel)) {
            return;
        }
        if (mindLevel.getServer() != player.server) {
            return;
        }
        HiveWorldData hiveData = HiveWorldData.get(player.server.overworld());
        MultiMindWorldData multiData = MultiMindWorldData.get(player.server.overworld());
        ResourceLocation type = BuiltInRegistries.ENTITY_TYPE.getKey(selected.getType());
        boolean liveProto = selected.isAlive()
                && !selected.isRemoved()
                && type != null
                && "spore:proto".equals(type.toString());
        // A mind counts as initialized once its initial proto has spawned or its remaining lives
        // differ from the maximum.
        boolean initialized = hiveData.hasSpawnedInitialProto(mindId)
                || hiveData.getRemainingLives(mindId) != hiveData.getMaxLives(mindId);
        // Any metamorphosis state, a body stage beyond core-only or a cocoon entity marks the body
        // as already changed.
        boolean changedBody = hiveData.getMetaState(mindId) != MetamorphosisManager.STATE_NONE
                || hiveData.getBodyStage(mindId) != MindBodyStage.CORE_ONLY
                || hiveData.getCocoonEntityId(mindId) != null;
        if (!MindInitialCoreRegistrationRules.canRegister(
                mindId,
                peekMindId(selected),
                selected.getUUID(),
                liveProto,
                hiveData.hasTrackedProto(mindId),
                initialized,
                hiveData.getDeathCount(mindId),
                hiveData.isNativeRecoveryActive(mindId),
                hiveData.getRespawnAt(mindId),
                hiveData.getHibernationUntil(mindId) > 0L,
                changedBody,
                hiveData.isMindGirlDormant(mindId),
                multiData.isArchived(mindId),
                hiveData.isPermanentlyDead(mindId)
        )) {
            return;
        }
        hiveData.registerInitialProto(mindId, selected);
    }

    /**
     * Uses ensureMindId while scanning, so unlabeled minds passed over on the way get ids stamped
     * and registered as a side effect. The first match in level iteration order is returned.
     */
    public static Entity findMindEntity(MinecraftServer server, UUID mindId) {
        if (server == null || mindId == null) {
            return null;
        }
        for (ServerLevel level : server.getAllLevels()) {
            for (Entity entity : level.getAllEntities()) {
                if (isMindEntity(entity) && mindId.equals(ensureMindId(entity))) {
                    return entity;
                }
            }
        }
        return null;
    }

    /**
     * Accepts a full UUID, a four-character short id or a stored name, each optionally prefixed
     * with '#'. Example: "#3f9c" trims to "3f9c", fails UUID parsing, then matches a mind whose
     * shortId is "3F9C", ignoring case.
     */
    public static UUID findMindByQuery(MinecraftServer server, String query) {
        if (server == null || query == null || query.isBlank()) {
            return null;
        }
        String normalized = query.trim();
        if (normalized.startsWith("#")) {
            normalized = normalized.substring(1);
        }
        try {
            UUID exact = UUID.fromString(normalized);
            // A well-formed UUID is never matched by short id or name; it resolves only if a
            // loaded mind carries it.
            return findMindEntity(server, exact) == null ? null : exact;
        } catch (IllegalArgumentException ignored) {
        }

        HiveWorldData hiveData = HiveWorldData.get(server.overworld());
        for (ServerLevel level : server.getAllLevels()) {
            for (Entity entity : level.getAllEntities()) {
                if (!isMindEntity(entity)) {
                    continue;
                }
                UUID mindId = ensureMindId(entity);
                String mindName = hiveData.getMindName(mindId);
                // Short ids are only four characters, so several minds can share one; the first
                // scanned wins.
                if (shortId(mindId).equalsIgnoreCase(normalized) || mindName.equalsIgnoreCase(normalized)) {
                    return mindId;
                }
            }
        }
        return null;
    }

    /**
     * Matches by plain substring on the lowercased message, looking for "@" plus the name or "#"
     * plus the short id. A name that prefixes a longer word also matches, and the first scanned
     * mind that matches wins.
     */
    public static UUID findMentionedMind(MinecraftServer server, String message) {
        if (server == null || message == null || message.isBlank()) {
            return null;
        }
        HiveWorldData hiveData = HiveWorldData.get(server.overworld());
        String lower = message.toLowerCase(Locale.ROOT);
        for (ServerLevel level : server.getAllLevels()) {
            for (Entity entity : level.getAllEntities()) {
                if (!isMindEntity(entity)) {
                    continue;
                }
                UUID mindId = ensureMindId(entity);
                String mindName = hiveData.getMindName(mindId).toLowerCase(Locale.ROOT);
                if (lower.contains("@" + mindName) || lower.contains("#" + shortId(mindId).toLowerCase(Locale.ROOT))) {
                    return mindId;
                }
            }
        }
        return null;
    }

    /**
     * Scans only the player's current level and compares squared distances; the strict less-than
     * keeps the earlier entity on ties, and returns null when no living mind is loaded there.
     */
    public static Entity findNearestMind(ServerPlayer player) {
        Entity nearest = null;
        double best = Double.MAX_VALUE;
        for (Entity entity : player.serverLevel().getAllEntities()) {
            if (!isMindEntity(entity) || !entity.isAlive()) {
                continue;
            }
            double distance = entity.distanceToSqr(player);
            if (distance < best) {
                best = distance;
                nearest = entity;
            }
        }
        return nearest;
    }

    public static String getDisplayName(MinecraftServer server, UUID mindId) {
        if (server == null || mindId == null) {
            // Fixed fallback label when no server or id is given; otherwise the hive data supplies
            // the stored name.
            return "心智";
        }
        return HiveWorldData.get(server.overworld()).getMindName(mindId);
    }

    /**
     * Details are shown when the multiplayer config flag is on, or when more than one mind is
     * known, or when more than one living mind is loaded. Counting stops at the second loaded
     * mind.
     */
    public static boolean shouldShowIdentityDetails(MinecraftServer server) {
        if (server == null) {
            return false;
        }
        if (HiveConfig.ENABLE_MULTIPLAYER != null && HiveConfig.ENABLE_MULTIPLAYER.get()) {
            return true;
        }
        HiveWorldData hiveData = HiveWorldData.get(server.overworld());
        if (hiveData.getKnownMindIds().size() > 1) {
            return true;
        }

        int loadedMindCount = 0;
        for (ServerLevel level : server.getAllLevels()) {
            for (Entity entity : level.getAllEntities()) {
                if (!isMindEntity(entity) || !entity.isAlive()) {
                    continue;
                }
                loadedMindCount++;
                if (loadedMindCount > 1) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The stored name, the default name and whether identity details are shown are handed to
     * MindBodyNames, which picks the label for the current form.
     */
    public static String getContextualDisplayName(MinecraftServer server, UUID mindId, boolean humanForm) {
        if (server == null || mindId == null) {
            return humanForm ? "心智娘" : "心智";
        }

        String storedName = getDisplayName(server, mindId);
        return MindBodyNames.contextualName(
                storedName,
                defaultName(mindId),
                humanForm,
                shouldShowIdentityDetails(server)
        );
    }

    /**
     * First four characters of the UUID string, uppercased. Example: an id starting "3f9c1a..."
     * gives "3F9C"; null gives "----".
     */
    public static String shortId(UUID mindId) {
        return mindId == null ? "----" : mindId.toString().substring(0, 4).toUpperCase(Locale.ROOT);
    }

    /**
     * Default name is a fixed prefix plus shortId, so two minds with the same short id get the
     * same default name.
     */
    public static String defaultName(UUID mindId) {
        return "心智-" + shortId(mindId);
    }

    /**
     * Minds themselves are never marked as helpers. The owner's active mind is resolved first,
     * which may auto-bind the owner to the nearest mind; the tag and census update happen only if
     * MindAffiliationState accepts the mark.
     */
    public static void markHelper(Mob helper, ServerPlayer owner) {
        if (helper == null || owner == null || isMindEntity(helper)) {
            return;
        }
        UUID mindId = resolveActiveMind(owner);
        if (!MindAffiliationState.markHelper(helper.getPersistentData(), mindId, owner.getUUID())) {
            return;
        }
        helper.addTag("spore_helper");
        MindArmyCensusRuntime.ownershipChanged(helper);
    }

    /**
     * Same as markHelper but with the mind and owner given directly, so no binding lookup or side
     * effect occurs.
     */
    public static void markHelperForMind(Mob helper, UUID mindId, UUID ownerPlayerId) {
        if (helper == null || isMindEntity(helper)) {
            return;
        }
        if (!MindAffiliationState.markHelper(helper.getPersistentData(), mindId, ownerPlayerId)) {
            return;
        }
        helper.addTag("spore_helper");
        MindArmyCensusRuntime.ownershipChanged(helper);
    }

    /**
     * Ownership requires the helper tag, both stored ids present, the player's id matching, and
     * the player's current active mind matching both the stored mind id and the affiliation
     * manager's mind id. The resolveActiveMind call can auto-bind or unbind the player.
     */
    public static boolean isOwnedHelper(Entity entity, ServerPlayer player) {
        if (entity == null || player == null || isMindEntity(entity) || !entity.getTags().contains("spore_helper")) {
            return false;
        }
        String ownerPlayerId = entity.getPersistentData().getString(HELPER_PLAYER_ID_KEY);
        String ownerMindId = entity.getPersistentData().getString(HELPER_MIND_ID_KEY);
        if (ownerPlayerId.isBlank() || ownerMindId.isBlank()) {
            return false;
        }
        UUID activeMindId = resolveActiveMind(player);
        return player.getUUID().toString().equals(ownerPlayerId)
                && activeMindId != null
                && activeMindId.toString().equals(ownerMindId)
                && activeMindId.equals(MindAffiliationManager.getAffiliatedMindId(entity));
    }

    /**
     * A missing key reads as an empty string, which UUID.fromString rejects, so absent and
     * malformed values both yield null.
     */
    public static UUID getHelperMindId(Entity entity) {
        if (entity == null || isMindEntity(entity)) {
            return null;
        }
        try {
            return UUID.fromString(entity.getPersistentData().getString(HELPER_MIND_ID_KEY));
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    public static UUID getHelperOwnerPlayerId(Entity entity) {
        if (entity == null || isMindEntity(entity)) {
            return null;
        }
        try {
            return UUID.fromString(entity.getPersistentData().getString(HELPER_PLAYER_ID_KEY));
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Removes the tag and both stored ids, then notifies the census so army counts reflect the
     * change.
     */
    public static void clearHelperOwnership(Entity entity) {
        if (entity == null || isMindEntity(entity)) {
            return;
        }
        entity.removeTag("spore_helper");
        entity.getPersistentData().remove(HELPER_MIND_ID_KEY);
        entity.getPersistentData().remove(HELPER_PLAYER_ID_KEY);
        MindArmyCensusRuntime.ownershipChanged(entity);
    }

    /**
     * Only the stored helper id and the tag are checked here; the affiliation manager is not
     * consulted, unlike isOwnedHelper.
     */
    public static boolean isHelperForMind(Entity entity, UUID mindId) {
        if (entity == null || isMindEntity(entity)) {
            return false;
        }
        UUID helperMindId = getHelperMindId(entity);
        return entity.getTags().contains("spore_helper") && mindId != null && mindId.equals(helperMindId);
    }

    /**
     * Copies ownership only from a tagged source whose stored helper mind equals its affiliated
     * mind. The owner player id may be null if the source's value is missing or unparsable, and is
     * passed through as is.
     */
    public static void copyHelperOwnership(Entity source, Mob target) {
        if (source == null || target == null || isMindEntity(source) || isMindEntity(target) || !source.getTags().contains("spore_helper")) {
            return;
        }
        UUID mindId = getHelperMindId(source);
        UUID affiliation = MindAffiliationManager.getAffiliatedMindId(source);
        if (mindId == null || !mindId.equals(affiliation)) {
            return;
        }
        // The target gets the tag and a census update only if MindAffiliationState accepts the
        // mark.
        if (!MindAffiliationState.markHelper(target.getPersistentData(), mindId, getHelperOwnerPlayerId(source))) {
            return;
        }
        target.addTag("spore_helper");
        MindArmyCensusRuntime.ownershipChanged(target);
    }
}
