/*
 * Server-side NeoForge event handlers that keep "spore" mobs tagged spore_helper from targeting or
 * damaging the players and HumanoidMindEntity instances bound to them. Targeting is blocked in two
 * places: the target-change event is cancelled, and any protected target still set after an entity
 * tick is cleared. Damage to a protected victim is cancelled when its source resolves, through
 * projectile owners, to a protecting verfall. It is also cancelled when the source looks like a
 * verfall attack and such a protector is within 128 blocks. A newly joined, untagged verfall_head
 * mob receives helper ownership from the nearest tagged verfall body.
 */
package com.sx.sporeaimod;

import java.util.Comparator;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

@EventBusSubscriber(modid = "spore_ai")
public final class SporeTargetProtection {
    private SporeTargetProtection() {}

    /**
     * Matches only entity types in the spore namespace whose lowercased path is verfall,
     * verfalldrache or verfall_head; for example spore:verfall_head returns true, while
     * other:verfall returns false.
     */
    private static boolean isVerfalldrache(Entity entity) {
        if (entity == null) {
            return false;
        }
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        if (id == null || !"spore".equals(id.getNamespace())) {
            return false;
        }
        String path = id.getPath().toLowerCase(Locale.ROOT);
        return path.equals("verfall")
                || path.equals("verfalldrache")
                || path.equals("verfall_head");
    }

    /**
     * Checks the full registry id string, such as "spore:name", against SporeUnitCatalog; an
     * entity whose type has no registry key returns false.
     */
    private static boolean isNativeDeployableSpore(Entity entity) {
        if (entity == null) {
            return false;
        }
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        return id != null && SporeUnitCatalog.isDeployableUnit(id.toString());
    }

    /**
     * Needs the spore_helper tag and a helper mind id, then compares the player's affection for
     * that mind with the configured threshold. A threshold of 0 or below protects every player;
     * with a threshold of 50, affection 49.9 fails and 50 passes.
     */
    static boolean isAffectionProtectedPlayer(Entity source, ServerPlayer player) {
        if (source == null || player == null || !source.getTags().contains("spore_helper")) {
            return false;
        }
        UUID mindId = MindIdentityManager.getHelperMindId(source);
        if (mindId == null) {
            return false;
        }
        int threshold = HiveConfig.YANDERE_AFFECTION_THRESHOLD.get();
        double affection = HivemindAIController.getAffection(player, mindId);
        return threshold <= 0 || affection >= threshold;
    }

    /**
     * A null target fails both instanceof checks, so callers can pass a target that is absent.
     */
    private static boolean isProtectedTarget(Entity target) {
        return target instanceof ServerPlayer
                || target instanceof HumanoidMindEntity;
    }

    /**
     * A player is protected if they own the helper or pass the affection check. A humanoid mind is
     * protected only if the helper belongs to the id that ensureMindId returns for it. Any other
     * type is never protected.
     */
    private static boolean shouldProtect(Entity verfall, Entity target) {
        if (verfall == null
                || target == null
                || !verfall.getTags().contains("spore_helper")) {
            return false;
        }
        if (target instanceof ServerPlayer player) {
            return MindIdentityManager.isOwnedHelper(verfall, player)
                    || isAffectionProtectedPlayer(verfall, player);
        }
        if (target instanceof HumanoidMindEntity mindGirl) {
            return MindIdentityManager.isHelperForMind(verfall, MindIdentityManager.ensureMindId(mindGirl));
        }
        return false;
    }

    public static boolean shouldDenyVerfallAttack(Entity verfall, Entity target) {
        return isVerfalldrache(verfall)
                && isProtectedTarget(target)
                && shouldProtect(verfall, target);
    }

    /**
     * Navigation is stopped as well as the target cleared, so the mob does not keep pathing toward
     * the target it just lost.
     */
    public static void clearRejectedVerfallBodyTarget(Mob mob) {
        if (mob == null) {
            return;
        }
        LivingEntity target = mob.getTarget();
        if (shouldDenyVerfallAttack(mob, target)) {
            mob.setTarget(null);
            mob.getNavigation().stop();
        }
    }

    /**
     * Searches 40 blocks around the entity when bodyOnly is set, excluding heads, and 128 blocks
     * otherwise. Returns the closest match by squared distance, or null when the level is not a
     * ServerLevel or nothing matches.
     */
    private static Mob findNearbyOwnedVerfall(Entity around,
            Entity protectedTarget,
            boolean bodyOnly) {
        if (!(around.level() instanceof ServerLevel level)) {
            return null;
        }
        AABB area = around.getBoundingBox().inflate(bodyOnly ? 40.0D : 128.0D);
        return level.getEntitiesOfClass(Mob.class, area,
                mob -> isVerfalldrache(mob)
                        && (!bodyOnly || !entityPath(mob).equals("verfall_head"))
                        && shouldProtect(mob, protectedTarget)).stream()
                        .min(Comparator.comparingDouble(mob -> mob.distanceToSqr(around)))
                        .orElse(null);
    }

    /**
     * Returns an empty string for null or unregistered types, so callers can compare the result
     * with equals without a null check.
     */
    private static String entityPath(Entity entity) {
        if (entity == null) {
            return "";
        }
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        return id == null ? "" : id.getPath().toLowerCase(Locale.ROOT);
    }

    /**
     * Walks up the projectile owner chain until it reaches a verfall. The self-owner check stops
     * endless recursion for a projectile that owns itself. Any other entity yields null.
     */
    private static Entity resolveVerfallOwner(Entity entity) {
        if (entity == null) {
            return null;
        }
        if (isVerfalldrache(entity)) {
            return entity;
        }
        if (entity instanceof Projectile projectile && projectile.getOwner() != entity) {
            return resolveVerfallOwner(projectile.getOwner());
        }
        return null;
    }

    /**
     * Joins the entity path, the class name and the damage message id into one lowercase string
     * and looks for substrings. For example, a null direct entity with damage type "lightningBolt"
     * gives "  lightningbolt", which matches "lightning".
     */
    private static boolean isVerfallAttackArtifact(Entity direct, String damageType) {
        String signature = (entityPath(direct)
                + " " + (direct == null ? "" : direct.getClass().getName())
                + " " + (damageType == null ? "" : damageType))
                        .toLowerCase(Locale.ROOT);
        return signature.contains("tarball")
                || signature.contains("tar_ball")
                || signature.contains("sonic")
                || signature.contains("lightning")
                || signature.contains("electric")
                || signature.contains("verfall");
    }

    /**
     * Heads that already carry the tag are skipped. The parent must be a tagged, non-head verfall
     * within 40 blocks, and the closest one wins; if none is found the head stays unowned.
     */
    @SubscribeEvent
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        if (event.getLevel().isClientSide()
                || !(event.getEntity() instanceof Mob head)
                || !entityPath(head).equals("verfall_head")
                || head.getTags().contains("spore_helper")) {
            return;
        }
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        Mob parent = level.getEntitiesOfClass(Mob.class, head.getBoundingBox().inflate(40.0D),
                mob -> mob != head
                        && isVerfalldrache(mob)
                        && !entityPath(mob).equals("verfall_head")
                        && mob.getTags().contains("spore_helper")).stream()
                .min(Comparator.comparingDouble(mob -> mob.distanceToSqr(head)))
                .orElse(null);
        if (parent != null) {
            MindIdentityManager.copyHelperOwnership(parent, head);
        }
    }

    /**
     * Deployable spore units are handled first, whether or not they are verfall: the event is
     * cancelled for affection-protected players. Verfall mobs then go through the full ownership
     * and affection rules.
     */
    @SubscribeEvent
    public static void onLivingChangeTarget(LivingChangeTargetEvent event) {
        if (!(event.getEntity() instanceof Mob mob)) {
            return;
        }
        Entity target = event.getNewAboutToBeSetTarget();
        if (target instanceof ServerPlayer player
                && isNativeDeployableSpore(mob)
                && isAffectionProtectedPlayer(mob, player)) {
            event.setCanceled(true);
            mob.setTarget(null);
            return;
        }
        if (!isVerfalldrache(mob)) {
            return;
        }
        if (isProtectedTarget(target) && shouldProtect(mob, target)) {
            event.setCanceled(true);
            mob.setTarget(null);
        }
    }

    /**
     * Catches targets that were set without the change event being cancelled. The target is read
     * again after the sanitizer call, so the final check sees its current value.
     */
    @SubscribeEvent
    public static void onEntityTick(EntityTickEvent.Post event) {
        if (!(event.getEntity() instanceof Mob mob)) {
            return;
        }
        LivingEntity target = mob.getTarget();
        if (target instanceof ServerPlayer player
                && isNativeDeployableSpore(mob)
                && isAffectionProtectedPlayer(mob, player)) {
            mob.setTarget(null);
            mob.getNavigation().stop();
        }
        if (!isVerfalldrache(mob)) {
            return;
        }
        VerfallIndependentHeadTargetSanitizer.clearProtectedTargets(mob,
                candidate -> isProtectedTarget(candidate) && shouldProtect(mob, candidate));
        target = mob.getTarget();
        if (isProtectedTarget(target) && shouldProtect(mob, target)) {
            mob.setTarget(null);
            mob.getNavigation().stop();
        }
    }

    /**
     * The attacker is resolved first, and the direct entity is used only as a fallback. When an
     * owner resolves but does not protect this victim, the damage goes through, because the
     * proximity fallback applies only when no owner was found.
     */
    @SubscribeEvent
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        Entity victim = event.getEntity();
        Entity attacker = event.getSource().getEntity();
        Entity direct = event.getSource().getDirectEntity();
        if (!isProtectedTarget(victim)) {
            return;
        }

        Entity owner = resolveVerfallOwner(attacker);
        if (owner == null) {
            owner = resolveVerfallOwner(direct);
        }
        if (owner != null && shouldProtect(owner, victim)) {
            event.setCanceled(true);
            return;
        }

        // Ohne auflösbaren Besitzer gilt ein schützender Verfall in der Nähe als Urheber typischer Verfall-Angriffe.
        if (owner == null
                && isVerfallAttackArtifact(direct, event.getSource().getMsgId())
                && findNearbyOwnedVerfall(victim, victim, false) != null) {
            event.setCanceled(true);
        }
    }
}
