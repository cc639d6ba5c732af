/*
 * Handles server-side player requests to talk with, reshape or cancel reshaping of a mind body,
 * and runs the timed reshaping as a "ritual". handle validates and rate-limits each request, may
 * start or remove a ritual, and always answers with a Snapshot packet, either through reply or
 * through locked. Active rituals live in RITUALS keyed by mind id. onTick checks each one every
 * server tick, then completes it by charging nutrients and setting the stage, keeps it waiting, or
 * drops it. handle and tickBody call recoverOrphan to undo a HUMANIZING stage that no ritual
 * backs.
 */
package com.sx.sporeaimod;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "spore_ai")
public final class MindHumanizationController {
    private MindHumanizationController() {}

    /**
     * finishAt is an absolute overworld game time. originalStage lets onTick detect a stage change
     * during a reshape, and firstHumanization selects which permission and consent rules apply.
     */
    private record Ritual(ServerPlayer player, HumanoidMindEntity body,
                          MindBodyStage originalStage, MindBodyStage targetStage,
                          long finishAt, int cost, int seconds, boolean firstHumanization) {
    }
    /**
     * Holds at most one ritual per mind id, in memory only; after a restart, recoverOrphan resets
     * stages left at HUMANIZING.
     */
    private static final Map<UUID, Ritual> RITUALS = new HashMap<>();
    /**
     * Weak keys let a player object's rate-limit entry disappear once nothing else references that
     * player.
     */
    private static final Map<ServerPlayer, Long> LAST_ACTION = new WeakHashMap<>();

    /**
     * Counts as safe when the two are within 8 blocks (64 squared), the body has no target, and
     * neither one is hurt or burning; this is checked at start and on every ritual tick.
     */
    private static boolean safe(ServerPlayer player, HumanoidMindEntity body) {
        return player.distanceToSqr(body) < 64.0D && body.getTarget() == null
            && player.hurtTime == 0 && body.hurtTime == 0
            && !player.isOnFire() && !body.isOnFire();
    }


    /**
     * Can return null, which handle reports as not_ready.
     */
    private static MindHumanizationShapeRules.Plan planFor(MindBodyStage stage) {
        MindHumanizationRules.Tuning tuning = MindHumanizationConfig.current();
        return MindHumanizationShapeRules.plan(stage, tuning.nutrientCost(),
            tuning.durationSeconds(), MindHumanizationConfig.returnNutrientCost(),
            MindHumanizationConfig.restoreNutrientCost(),
            MindHumanizationConfig.reshapeDurationSeconds());
    }

    // Actions: 0 = status, 1 = converse, 2 = begin reshaping, 3 = cancel
    public static void handle(ServerPlayer player, MindHumanizationPayloads.Request request) {
        // Unknown actions are dropped with no reply at all.
        if (request.action() < 0 || request.action() > 3) return;
        // The entity id must resolve to a humanoid body whose UUID matches the request and that
        // lies within 8 blocks; otherwise the player gets a locked snapshot.
        if (!(player.level().getEntity(request.entityId()) instanceof HumanoidMindEntity body)
            || !body.getUUID().equals(request.bodyUuid()) || player.distanceToSqr(body) >= 64.0D) {
            locked(player, request);
            return;
        }
        // Needs either permission for first humanization or permission to manage the shape, plus
        // metamorphosis enabled. It then fixes any orphan stage and refreshes progress before the
        // stage is read.
        boolean firstAllowed = MindHumanizationService.allowed(player, body);boolean shapeAllowed = MindHumanizationService.canManageShape(player, body);if((!firstAllowed&&!shapeAllowed)||!HiveConfig.ENABLE_METAMORPHOSIS.get()){locked(player,request);return;}UUID id=MindIdentityManager.peekMindId(body);HiveWorldData data=HiveWorldData.get(player.server.overworld());recoverOrphan(body,data,id);MindHumanizationService.refresh(player,body);

        long now = player.server.overworld().getGameTime();
        String message = "status";
        if (request.action() != 0) {
            // The default of -20 lets the first action through. Any later non-status action within
            // 20 ticks of the last one gets "slow": with last at 100, now 115 is refused and 120
            // passes. Status requests are neither limited nor recorded.
            long last = LAST_ACTION.getOrDefault(player, -20L);
            if (now >= last && now - last < 20) {
                reply(player, body, "slow");
                return;
            }
            LAST_ACTION.put(player, now);
        }
        MindBodyStage stage = data.getBodyStage(id);
        // If the conversation is not allowed, no branch below matches and the reply stays
        // "status".
        if (request.action() == 1 && MindHumanizationService.allowed(player, body) && stage != MindBodyStage.HUMANIZING) {
            player.sendSystemMessage(Component.translatable("spore_ai.humanization.conversation_reply"));
            MindHumanizationService.onConversation(player, id);
            message = "talked";
        } else if (request.action() == 2) {
            MindHumanizationShapeRules.Plan plan = planFor(stage);
            // The checks run in order, and the first one that fails decides the message.
            if (plan == null || RITUALS.containsKey(id)) {
                message = "not_ready";
            } else if (plan.firstHumanization()
                && !MindHumanizationService.allowed(player, body)) {
                message = "not_ready";
            } else if (!plan.firstHumanization()
                && !MindHumanizationService.canManageShape(player, body)) {
                message = "not_ready";
            } else if (!safe(player, body)) {
                message = "unsafe";
            } else if (data.getMindInfectionPoints(id) < plan.cost()) {
                message = "nutrients";
            } else {
                // Ends at now plus seconds times 20, so 60 seconds finishes 1200 ticks later.
                // Nutrients are checked here but charged only when the ritual completes.
                RITUALS.put(id, new Ritual(player, body, stage,
                    plan.target(), now + plan.seconds() * 20L, plan.cost(),
                    plan.seconds(), plan.firstHumanization()));
                // Only first humanization marks HUMANIZING. A reshape leaves the stage unchanged,
                // and onTick compares it with originalStage.
                if (plan.firstHumanization()) {
                    data.setBodyStage(id, MindBodyStage.HUMANIZING);
                }
                message = "started";
            }
        } else if (request.action() == 3) {
            // "kept" is sent even when no ritual existed; only an interrupted first humanization
            // puts the stage back to HUMANIZATION_READY.
            Ritual canceled = RITUALS.remove(id);
            if (canceled != null && canceled.firstHumanization()
                && data.getBodyStage(id) == MindBodyStage.HUMANIZING) {
                data.setBodyStage(id, MindBodyStage.HUMANIZATION_READY);
            }
            message = "kept";
        }
        reply(player, body, message);
    }



    /**
     * Reveals nothing about the body: its stage is LOCKED and every flag and number is false or
     * zero.
     */
    private static void locked(ServerPlayer p,MindHumanizationPayloads.Request r){PacketDistributor.sendToPlayer(p,new MindHumanizationPayloads.Snapshot(r.entityId(),r.bodyUuid(),"LOCKED",false,false,false,false,0,0,0.0,0.0,0L,0,0,0L,"locked"));}


    /**
     * A HUMANIZING stage with no ritual in memory goes back to HUMANIZATION_READY, so the body
     * cannot stay stuck mid-change.
     */
    private static void recoverOrphan(HumanoidMindEntity body, HiveWorldData data, UUID id) {
        if (data.getBodyStage(id) == MindBodyStage.HUMANIZING
            && !RITUALS.containsKey(id)) {
            data.setBodyStage(id, MindBodyStage.HUMANIZATION_READY);
        }
    }

    /**
     * Runs on the server once every 20 body ticks, and skips bodies that have no mind id yet.
     */
    public static void tickBody(HumanoidMindEntity body) {
        if (!(body.level() instanceof ServerLevel level)
            || body.tickCount % 20 != 0) return;
        UUID id = MindIdentityManager.peekMindId(body);
        if (id == null) return;
        HiveWorldData data = HiveWorldData.get(level.getServer().overworld());
        recoverOrphan(body, data, id);
        ServerPlayer player = HivemindAIController.getFavoredPlayer(level, id);
        if (player != null) MindHumanizationService.refresh(player, body);
    }

    private static void reply(ServerPlayer player, HumanoidMindEntity body, String message) {
        UUID id = MindIdentityManager.peekMindId(body);
        HiveWorldData data = HiveWorldData.get(player.server.overworld());
        MindHumanizationRules.Progress p = data.getHumanizationProgress(id);
        MindHumanizationRules.Tuning t = MindHumanizationConfig.current();
        long now = player.server.overworld().getGameTime();
        // The wait is zero once the communication milestone is met or before any conversation;
        // otherwise it counts the remaining ticks. Example: last conversation at 1000 with a
        // 1200-second interval (24000 ticks) and now 5000 gives 20000.
        long wait = p.communication() || p.lastConversationTick() < 0 ? 0
            : Math.max(0, p.lastConversationTick() + t.intervalSeconds() * 20L - now);
        Ritual ritual = RITUALS.get(id);
        MindBodyStage stage = data.getBodyStage(id);
        // A running ritual shows the cost and duration fixed at its start; otherwise the current
        // plan is shown, then the config defaults.
        MindHumanizationShapeRules.Plan plan = ritual == null
            ? planFor(stage) : null;
        int cost = ritual != null ? ritual.cost()
            : plan != null ? plan.cost() : t.nutrientCost();
        int seconds = ritual != null ? ritual.seconds()
            : plan != null ? plan.seconds() : t.durationSeconds();
        boolean allowed = MindHumanizationService.allowed(player, body)
            || MindHumanizationService.canManageShape(player, body);
        // Crisis is shown as met when the config does not require it, and the remaining ritual
        // ticks are clamped at zero.
        PacketDistributor.sendToPlayer(player, new MindHumanizationPayloads.Snapshot(
            body.getId(), body.getUUID(), stage.name(), allowed,
            p.communication(), p.companionship(),
            p.crisis() || !t.requireCrisis(),
            p.conversations(), t.conversations(),
            p.travel(), t.travelBlocks(), wait, cost, seconds,
            ritual == null ? 0L : Math.max(0L, ritual.finishAt() - now), message));
    }

    @SubscribeEvent
    public static void onTick(ServerTickEvent.Post event) {
        // An explicit iterator lets finished rituals be removed during the loop.
        Iterator<Map.Entry<UUID, Ritual>> iterator = RITUALS.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, Ritual> entry = iterator.next();
            UUID id = entry.getKey();
            Ritual ritual = entry.getValue();
            // Rituals whose player belongs to a different server instance are left alone.
            if (ritual.player().server != event.getServer()) continue;
            HiveWorldData data = HiveWorldData.get(event.getServer().overworld());
            MindBodyStage current = data.getBodyStage(id);
            // Consent means the stage still shows the ritual's intent: HUMANIZING for first
            // humanization, otherwise the stage recorded at start.
            boolean consent = ritual.firstHumanization()
                ? current == MindBodyStage.HUMANIZING
                : current == ritual.originalStage();
            // Identity comparison, so a different ServerPlayer object for the same UUID, such as
            // after a reconnect, loses authority.
            boolean playerPresent = event.getServer().getPlayerList()
                .getPlayer(ritual.player().getUUID()) == ritual.player();
            boolean exactMind = id.equals(MindIdentityManager.peekMindId(
                ritual.body()));
            boolean stageAuthority = ritual.firstHumanization()
                ? MindHumanizationService.allowed(ritual.player(), ritual.body())
                : MindHumanizationService.canManageShape(
                ritual.player(), ritual.body());
            boolean authority = playerPresent && exactMind && stageAuthority
                && HiveConfig.ENABLE_METAMORPHOSIS.get();
            MindHumanizationRitualRules.Outcome outcome =
                MindHumanizationRitualRules.outcome(consent, authority,
                    safe(ritual.player(), ritual.body()),
                    event.getServer().overworld().getGameTime(),
                    ritual.finishAt(), data.getMindInfectionPoints(id),
                    ritual.cost());
            // WAIT keeps the ritual; any other outcome removes it before acting.
            if (outcome == MindHumanizationRitualRules.Outcome.WAIT) continue;
            iterator.remove();
            // Completion also needs the deduction to succeed; if it fails, the ritual is handled
            // like an interruption.
            if (outcome == MindHumanizationRitualRules.Outcome.COMPLETE
                && data.tryDeductMindInfectionPoints(id, ritual.cost())) {
                if (ritual.targetStage() == MindBodyStage.HUMANOID) {
                    data.setBodyStage(id, MindBodyStage.HUMANOID);
                } else if (ritual.targetStage() == MindBodyStage.PRIMAL_FORM) {
                    data.setBodyStage(id, MindBodyStage.PRIMAL_FORM);
                }
                ritual.body().syncBodyStage();
                reply(ritual.player(), ritual.body(), "complete");
                ritual.player().sendSystemMessage(Component.translatable("spore_ai.humanization.complete"));
            } else {
                // An interrupted first humanization goes back to HUMANIZATION_READY only if the
                // stage is still HUMANIZING; a reshape interruption changes no stage and costs
                // nothing.
                if (ritual.firstHumanization() && consent) {
                    data.setBodyStage(id, MindBodyStage.HUMANIZATION_READY);
                }
                // The interruption is reported only to a player who still holds authority.
                if (authority) {
                    reply(ritual.player(), ritual.body(), "interrupted");
                }
            }
        }
    }

    /**
     * Drops all rituals and rate-limit entries when the server stops, so no state carries over to
     * the next server start.
     */
    @SubscribeEvent
    public static void onStop(ServerStoppedEvent event) {
        RITUALS.clear();
        LAST_ACTION.clear();
    }
}
