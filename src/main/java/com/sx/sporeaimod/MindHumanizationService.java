/*
 * Server-side bookkeeping for humanization. It checks that a player may act for a mind body,
 * applies conversation, walking and crisis progress through MindHumanizationRules, and stores the
 * results in the overworld's HiveWorldData. Crisis credit takes three steps. onDamage records
 * which hostile last hurt the player or the body. onDeath queues a kill of that hostile by the
 * other partner within 200 ticks, and onTick confirms the queued death on a later tick. The two
 * static collections are shared by these handlers and emptied when the server stops.
 */
package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "spore_ai")
public final class MindHumanizationService {
    private MindHumanizationService() {
    }

    /**
     * Keyed weakly by the damaged entity, so records for victims no longer referenced elsewhere
     * can be garbage collected. Only the latest threat per victim is kept.
     */
    private static final Map<LivingEntity, Threat> THREATS = new WeakHashMap<>();
    /**
     * Deaths wait here until a later server tick, when onTick checks whether the death actually
     * went through.
     */
    private static final List<PendingDeath> DEATHS = new ArrayList<>();

    private record Threat(UUID mindId, UUID enemy, long tick) {
    }

    private record PendingDeath(LivingDeathEvent event, ServerPlayer player, HumanoidMindEntity body, UUID mindId, long tick) {
    }

    /**
     * Returns the mind id only if every check passes; otherwise it returns null. Both must be
     * alive and the player not spectating. They must share a level and be within 16 blocks, since
     * 256 is the squared distance. The player also needs world-action authority and must be the
     * mind's favored player with a protective bond.
     */
    private static UUID authorizedMindId(ServerPlayer player, HumanoidMindEntity body) {
        if (player == null || body == null || !player.isAlive() || player.isSpectator() || !body.isAlive()) {
            return null;
        }
        if (player.level() != body.level() || player.distanceToSqr(body) > 256D) {
            return null;
        }
        UUID mindId = MindIdentityManager.peekMindId(body);
        if (mindId == null || !MindActionAuthority.canExecuteWorldActions(player, mindId)) {
            return null;
        }
        ServerPlayer favored = HivemindAIController.getFavoredPlayer(player.serverLevel(), mindId);
        if (favored != player || !HivemindAIController.hasProtectiveBond(player, mindId)) {
            return null;
        }
        return mindId;
    }

    /**
     * Progress can only be earned in the four pre-humanoid stages; HUMANOID and PRIMAL_FORM are
     * covered by canManageShape.
     */
    public static boolean allowed(ServerPlayer player, HumanoidMindEntity body) {
        UUID mindId = authorizedMindId(player, body);
        if (mindId == null) {
            return false;
        }
        HiveWorldData data = HiveWorldData.get(player.server.overworld());
        MindBodyStage stage = data.getBodyStage(mindId);
        return stage == MindBodyStage.INITIAL_FORM
                || stage == MindBodyStage.ADAPTING
                || stage == MindBodyStage.HUMANIZATION_READY
                || stage == MindBodyStage.HUMANIZING;
    }

    public static boolean canManageShape(ServerPlayer player, HumanoidMindEntity body) {
        UUID mindId = authorizedMindId(player, body);
        if (mindId == null) {
            return false;
        }
        MindBodyStage stage = HiveWorldData.get(player.server.overworld()).getBodyStage(mindId);
        return stage == MindBodyStage.HUMANOID || stage == MindBodyStage.PRIMAL_FORM;
    }

    /**
     * Resolves the loaded entity for a mind id and returns it only if its own mind id still
     * matches and allowed passes, so callers get null for stale or unauthorized bodies.
     */
    public static HumanoidMindEntity body(ServerPlayer player, UUID mindId) {
        if (player == null || mindId == null) {
            return null;
        }
        Entity entity = MindIdentityManager.findMindEntity(player.server, mindId);
        return entity instanceof HumanoidMindEntity body
                && mindId.equals(MindIdentityManager.peekMindId(body))
                && allowed(player, body)
                ? body
                : null;
    }

    /**
     * Stores the normalized progress, then moves the stage only while it is neither
     * HUMANIZATION_READY nor HUMANIZING.
     */
    private static void save(ServerPlayer player, HumanoidMindEntity body, MindHumanizationRules.Progress progress) {
        if (!allowed(player, body)) {
            return;
        }
        UUID id = MindIdentityManager.peekMindId(body);
        HiveWorldData data = HiveWorldData.get(player.server.overworld());
        MindHumanizationRules.Tuning tuning = MindHumanizationConfig.current();
        data.setHumanizationProgress(id, MindHumanizationRules.normalize(progress, tuning));
        MindBodyStage current = data.getBodyStage(id);
        if (current == MindBodyStage.HUMANIZATION_READY || current == MindBodyStage.HUMANIZING) {
            return;
        }
        // ready normalizes internally, so the raw progress gives the same answer as the stored
        // one. A body that is not ready is set to ADAPTING, which also moves it out of
        // INITIAL_FORM on its first save.
        MindBodyStage next = MindHumanizationRules.ready(progress, tuning)
                ? MindBodyStage.HUMANIZATION_READY
                : MindBodyStage.ADAPTING;
        if (next != current) {
            data.setBodyStage(id, next);
        }
    }

    /**
     * Re-saves the stored progress, which applies changed tuning thresholds and updates the stage
     * without any new activity.
     */
    public static void refresh(ServerPlayer player, HumanoidMindEntity body) {
        if (allowed(player, body)) {
            save(player, body, HiveWorldData.get(player.server.overworld()).getHumanizationProgress(MindIdentityManager.peekMindId(body)));
        }
    }

    public static void onConversation(ServerPlayer player, UUID mindId) {
        HumanoidMindEntity body = body(player, mindId);
        if (body == null) {
            return;
        }
        HiveWorldData data = HiveWorldData.get(player.server.overworld());
        save(player, body, MindHumanizationRules.conversation(
                data.getHumanizationProgress(mindId),
                MindHumanizationConfig.current(),
                player.server.overworld().getGameTime()
        ));
    }

    public static void onWalk(HumanoidMindEntity body, ServerPlayer player, double moved) {
        // Movement only counts while both walk on the ground without riding anything, and the body
        // is not sitting and has no target.
        if (!allowed(player, body)
                || body.isPassenger()
                || player.isPassenger()
                || body.isSitting()
                || body.getTarget() != null
                || !body.onGround()
                || !player.onGround()) {
            return;
        }
        UUID id = MindIdentityManager.peekMindId(body);
        HiveWorldData data = HiveWorldData.get(player.server.overworld());
        save(player, body, MindHumanizationRules.walk(
                data.getHumanizationProgress(id),
                MindHumanizationConfig.current(),
                moved
        ));
    }

    @SubscribeEvent
    public static void onDamage(LivingDamageEvent.Post event) {
        LivingEntity victim = event.getEntity();
        // Only real damage from a hostile living attacker counts. Attackers that
        // HiveBrain.isSporeEntity reports, or that have a helper mind id, are excluded.
        if (!(victim.level() instanceof ServerLevel) || event.getNewDamage() <= 0F
                || !(event.getSource().getEntity() instanceof LivingEntity attacker)
                || !(attacker instanceof Enemy)
                || HiveBrain.isSporeEntity(attacker)
                || MindIdentityManager.getHelperMindId(attacker) != null) {
            return;
        }
        // The player is either the victim itself or, when the body is hit, its mind's favored
        // player.
        ServerPlayer player = victim instanceof ServerPlayer p
                ? p
                : victim instanceof HumanoidMindEntity b
                ? HivemindAIController.getFavoredPlayer((ServerLevel) b.level(), MindIdentityManager.peekMindId(b))
                : null;
        if (player == null) {
            return;
        }
        HumanoidMindEntity body = body(player, MindIdentityManager.resolveActiveMind(player));
        // The victim must be the player or the player's active body, so damage to other minds'
        // bodies is ignored.
        if (body == null || victim != player && victim != body) {
            return;
        }
        THREATS.put(victim, new Threat(MindIdentityManager.peekMindId(body), attacker.getUUID(), player.server.overworld().getGameTime()));
    }

    /**
     * Runs at LOWEST priority so other handlers get to act on the death first; a later
     * cancellation is still checked in onTick.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDeath(LivingDeathEvent event) {
        if (!(event.getEntity().level() instanceof ServerLevel level)
                || !(event.getEntity() instanceof Enemy)
                || HiveBrain.isSporeEntity(event.getEntity())
                || MindIdentityManager.getHelperMindId(event.getEntity()) != null) {
            return;
        }
        Entity killer = event.getSource().getEntity();
        ServerPlayer player = killer instanceof ServerPlayer p
                ? p
                : killer instanceof HumanoidMindEntity b
                ? HivemindAIController.getFavoredPlayer(level, MindIdentityManager.peekMindId(b))
                : null;
        if (player == null) {
            return;
        }
        HumanoidMindEntity body = body(player, MindIdentityManager.resolveActiveMind(player));
        if (body == null || killer != player && killer != body) {
            return;
        }
        // the kill counts only if the enemy recently threatened the other partner
        LivingEntity protectedPartner = killer == player ? body : player;
        Threat threat = THREATS.get(protectedPartner);
        long now = player.server.overworld().getGameTime();
        UUID id = MindIdentityManager.peekMindId(body);
        if (threat != null
                && id.equals(threat.mindId())
                && threat.enemy().equals(event.getEntity().getUUID())
                && now >= threat.tick()
                && now - threat.tick() <= 200L) {
            DEATHS.add(new PendingDeath(event, player, body, id, now));
        }
    }

    @SubscribeEvent
    public static void onTick(ServerTickEvent.Post event) {
        long now = event.getServer().overworld().getGameTime();
        Iterator<PendingDeath> iterator = DEATHS.iterator();
        while (iterator.hasNext()) {
            PendingDeath death = iterator.next();
            // Entries from another server are left alone, and deaths from the current tick wait,
            // so at least one tick passes before they are confirmed.
            if (death.player().server != event.getServer() || now <= death.tick()) {
                continue;
            }
            // Removed before the checks so each death is evaluated at most once.
            iterator.remove();
            // The death must still stand, meaning not cancelled and the entity dead or dying, and
            // the player must still be authorized for the same mind.
            if (!death.event().isCanceled()
                    && death.event().getEntity().isDeadOrDying()
                    && allowed(death.player(), death.body())
                    && death.mindId().equals(MindIdentityManager.peekMindId(death.body()))) {
                save(death.player(), death.body(), MindHumanizationRules.crisis(
                        HiveWorldData.get(event.getServer().overworld()).getHumanizationProgress(death.mindId())
                ));
            }
        }
    }

    @SubscribeEvent
    public static void onStop(ServerStoppedEvent event) {
        // Cleared so entity and event references do not outlive the server that created them.
        THREATS.clear();
        DEATHS.clear();
    }
}
