/*
 * Builds target predicates that combine a mob's native target selector with mind affiliation,
 * conflict and player protection checks. Each wrapped test runs accepts, which refuses invalid
 * targets, returns the native verdict off the server, and otherwise gathers facts for
 * NativeRivalTargetRules.accepts to decide.
 */
package com.sx.sporeaimod;

import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

/** Wraps native Mob target selectors with mind affiliation and protection rules. */
public final class NativeRivalTargetBridge {
    private NativeRivalTargetBridge() {
    }

    public static Predicate<LivingEntity> wrap(Mob source, Predicate<LivingEntity> nativeSelector) {
        // The lambda captures source and evaluates everything on each test, so results follow
        // current affiliation and tags.
        return target -> accepts(source, target, nativeSelector);
    }

    private static boolean accepts(Mob source, LivingEntity target, Predicate<LivingEntity> nativeSelector) {
        // Null, self and dead targets are refused before the native selector is consulted.
        if (source == null || target == null || source == target || !target.isAlive()) return false;
        boolean nativeAccepted = nativeSelector != null && nativeSelector.test(target);
        // On a non-server level only the native verdict counts, and no affiliation lookups happen.
        if (!(source.level() instanceof ServerLevel)) return nativeAccepted;
        // A target in another level is refused even when the native selector accepted it.
        if (source.level() != target.level()) return false;
        UUID sourceMind = MindAffiliationManager.getAffiliatedMindId(source);
        UUID targetMind = MindAffiliationManager.getAffiliatedMindId(target);
        boolean rivalCandidate = HiveBrain.isSporeEntity(target) || MindIdentityManager.isMindEntity(target);
        boolean playerProtected = target instanceof ServerPlayer player
                && (SporeTargetProtection.isAffectionProtectedPlayer(source, player)
                || SporeTargetProtection.shouldDenyVerfallAttack(source, player));
        // The peaceful-helper flag is true when either the source or the target carries the tag.
        return NativeRivalTargetRules.accepts(sourceMind, targetMind, nativeAccepted, rivalCandidate,
                MindConflictManager.canNativeRivalTarget(source, target),
                MindConflictManager.isCoreAttackProtected(source, target),
                source.getTags().contains("spore_peaceful_helper") || target.getTags().contains("spore_peaceful_helper"),
                playerProtected);
    }
}
