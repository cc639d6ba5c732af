/*
 * Works in two phases each tick. The damage listener only records the health loss expected once
 * incoming hits from a conflicting Spore mind are scaled. After the tick, each living Mind Girl's
 * health is compared with the previous snapshot. Any loss beyond the expected amount is trimmed to
 * a fraction of maximum health, and the rest is restored. Both maps are keyed by entity UUID. They
 * are cleared on server start and pruned of entities not found in the tick's scan.
 */
package com.sx.sporeaimod;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Limits the health Mind Girls lose to Spore entities of a conflicting mind. */
@EventBusSubscriber(modid = "spore_ai")
public final class MindGirlDamageGuard {
    /**
     * Health of each Mind Girl at the end of the last post-tick scan.
     */
    private static final Map<UUID, Float> LAST_HEALTH = new HashMap<>();
    /**
     * Expected scaled loss gathered since the last scan; each scan removes it.
     */
    private static final Map<UUID, Float> EXPECTED_NORMAL_LOSS = new HashMap<>();

    private MindGirlDamageGuard() {
    }

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        LAST_HEALTH.clear();
        EXPECTED_NORMAL_LOSS.clear();
    }

    /**
     * Runs at highest priority so it reads the amount before lower-priority listeners can change
     * it; it never cancels or alters the damage itself.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onIncomingDamageObserved(LivingIncomingDamageEvent event) {
        if (!(event.getEntity() instanceof HumanoidMindEntity mindGirl)) return;
        Entity attacker = event.getSource().getEntity();
        if (attacker == null || !HiveBrain.isSporeEntity(attacker)
                || !(mindGirl.level() instanceof ServerLevel level)) return;
        UUID attackerMind = MindAffiliationManager.getAffiliatedMindId(attacker);
        UUID targetMind = MindIdentityManager.ensureMindId(mindGirl);
        if (attackerMind == null || targetMind == null || attackerMind.equals(targetMind)
                || !MindConflictManager.isInConflict(level, attackerMind, targetMind)) return;
        // Uses 0.40 when the config value has not been built.
        double multiplier = MultiMindConfig.MIND_GIRL_SPORE_DAMAGE_MULTIPLIER == null
                ? 0.40D : MultiMindConfig.MIND_GIRL_SPORE_DAMAGE_MULTIPLIER.get();
        float expected = MindGirlDamageRules.scaleNormalDamage(event.getAmount(), attackerMind,
                targetMind, true, multiplier);
        if (expected > 0.0F) {
            // Sums several hits landing within the same tick.
            EXPECTED_NORMAL_LOSS.merge(mindGirl.getUUID(), expected, Float::sum);
        }
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        if (server == null) return;
        Set<UUID> seen = new HashSet<>();
        for (ServerLevel level : server.getAllLevels()) {
            for (Entity entity : level.getAllEntities()) {
                if (!(entity instanceof HumanoidMindEntity mindGirl) || !mindGirl.isAlive()) continue;
                UUID id = mindGirl.getUUID();
                seen.add(id);
                float health = mindGirl.getHealth();
                Float previousBoxed = LAST_HEALTH.get(id);
                // Removed before the first-sighting check, so the expected loss is used up even
                // when no correction happens.
                Float expectedBoxed = EXPECTED_NORMAL_LOSS.remove(id);
                float expected = expectedBoxed == null ? 0.0F : expectedBoxed;
                // On first sighting there is no baseline, so only the snapshot is stored.
                if (previousBoxed == null) {
                    LAST_HEALTH.put(id, health);
                    continue;
                }
                float previous = previousBoxed;
                LivingEntity recorded = mindGirl.getLastHurtByMob();
                // Attribution uses the last mob recorded as hurting her, not the source of each
                // hit.
                if (health < previous && recorded != null && HiveBrain.isSporeEntity(recorded)) {
                    UUID attackerMind = MindAffiliationManager.getAffiliatedMindId(recorded);
                    UUID targetMind = MindIdentityManager.ensureMindId(mindGirl);
                    if (attackerMind != null && targetMind != null
                            && !attackerMind.equals(targetMind)
                            && MindConflictManager.isInConflict(level, attackerMind, targetMind)) {
                        float totalLoss = previous - health;
                        // Example: previous 20, health 12, expected 2 gives totalLoss 8 and
                        // uncoveredDirect 6. With max health 20 and cap 0.15, allowedDirect is 3,
                        // so 3 is restored and health becomes 15.
                        float uncoveredDirect = Math.max(0.0F, totalLoss - expected);
                        double cap = MultiMindConfig.MIND_GIRL_SPORE_DIRECT_DAMAGE_CAP == null
                                ? 0.15D : MultiMindConfig.MIND_GIRL_SPORE_DIRECT_DAMAGE_CAP.get();
                        float allowedDirect = MindGirlDamageRules.capDirectHealthLoss(uncoveredDirect,
                                mindGirl.getMaxHealth(), cap);
                        float restored = uncoveredDirect - allowedDirect;
                        if (restored > 0.0F) {
                            mindGirl.setHealth(Math.min(mindGirl.getMaxHealth(),
                                    health + restored));
                            // Reads health again so the snapshot holds the value after clamping to
                            // max health.
                            health = mindGirl.getHealth();
                        }
                    }
                }
                LAST_HEALTH.put(id, health);
            }
        }
        // Drops entries for Mind Girls that were dead or not found in any level during this scan.
        LAST_HEALTH.keySet().removeIf(id -> !seen.contains(id));
        EXPECTED_NORMAL_LOSS.keySet().removeIf(id -> !seen.contains(id));
    }
}
