package com.sx.sporeaimod;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Turns a mind's already-accepted strategy into a personalized chat line addressed to the player
 * who favors that mind.
 *
 * <p>Every missing precondition (no favored player, not due, missing/canonical personality, cooldown
 * not elapsed) results in no message being sent. {@code LAST_BULLETIN_TICKS} is a simple in-memory
 * game-tick cooldown, bounded to {@link #MAX_TRACKED_MINDS} entries, and is not persisted.
 */
public final class WarRolePlayBulletinService {
    static final int MAX_TRACKED_MINDS = 512;
    private static final Map<UUID, Long> LAST_BULLETIN_TICKS = new LinkedHashMap<>();

    private WarRolePlayBulletinService() {
    }

    public static synchronized void clearAll() {
        LAST_BULLETIN_TICKS.clear();
    }

    public static synchronized void clearForMind(UUID mindId) {
        if (mindId != null) {
            LAST_BULLETIN_TICKS.remove(mindId);
        }
    }

    static synchronized Optional<Long> lastBulletinTick(UUID mindId) {
        return Optional.ofNullable(mindId == null ? null : LAST_BULLETIN_TICKS.get(mindId));
    }

    static synchronized int trackedMindCount() {
        return LAST_BULLETIN_TICKS.size();
    }

    static synchronized void noteDelivered(UUID mindId, long gameTime) {
        if (mindId == null) {
            return;
        }
        LAST_BULLETIN_TICKS.remove(mindId);
        LAST_BULLETIN_TICKS.put(mindId, gameTime);
        enforceBound();
    }

    /** Uses the provider prose if it is accepted for the plan, otherwise composes deterministic in-voice text. */
    static Optional<WarRolePlayBulletinRules.Bulletin> selectBulletin(
            UUID mindId,
            WarStrategyPlan plan,
            String providerBulletin,
            MindPersonalityProfile exactProfile,
            long gameTime,
            Long lastBulletinTick) {
        if (mindId == null || plan == null || exactProfile == null) {
            return Optional.empty();
        }
        Optional<String> accepted = WarBulletinService.bulletin(
                WarTheaterReportRules.forPlan(plan, List.of()),
                providerBulletin);
        if (accepted.isPresent()) {
            return Optional.of(new WarRolePlayBulletinRules.Bulletin(
                    mindId,
                    plan.action(),
                    accepted.orElseThrow()));
        }
        if (exactProfile.equals(MindPersonalityProfile.canonicalDefault())) {
            return Optional.empty();
        }
        return Optional.ofNullable(WarRolePlayBulletinRules.compose(new WarRolePlayBulletinRules.Input(
                mindId,
                plan,
                exactProfile,
                gameTime,
                lastBulletinTick,
                WarRolePlayBulletinRules.DEFAULT_MIN_INTERVAL_TICKS)));
    }

    /**
     * Composes, if due, and sends a persona-flavored chat bulletin for a newly accepted plan.
     *
     * @param server the running server
     * @param mindId the mind that just accepted this plan
     * @param plan the just-accepted war strategy plan
     * @param providerBulletin provider prose to check against the plan; null selects deterministic text
     * @param acceptedPersonality personality profile the plan was accepted with
     * @param acceptedPersonalityRevision stored personality revision the plan was accepted with
     * @param gameTime current game time
     */
    public static synchronized void onPlanAccepted(
            MinecraftServer server,
            UUID mindId,
            WarStrategyPlan plan,
            String providerBulletin,
            MindPersonalityProfile acceptedPersonality,
            long acceptedPersonalityRevision,
            long gameTime) {
        if (server == null || mindId == null || plan == null) {
            return;
        }
        Long lastTick = LAST_BULLETIN_TICKS.get(mindId);
        if (lastTick != null && gameTime - lastTick < WarRolePlayBulletinRules.DEFAULT_MIN_INTERVAL_TICKS) {
            return;
        }

        ServerPlayer favored = HivemindAIController.getFavoredPlayer(server.overworld(), mindId);
        if (favored == null) {
            return;
        }
        MindPersonalitySavedData personalities = MindPersonalitySavedData.get(server.overworld());
        WarStrategyPlan currentPlan = MultiMindWorldData.get(server.overworld())
                .getWarStrategyPlan(plan.campaignId(), mindId);
        WarBulletinDispatchRules.Ticket ticket = new WarBulletinDispatchRules.Ticket(
                1L,
                mindId,
                favored.getUUID(),
                acceptedPersonalityRevision,
                WarBulletinDispatchRules.fingerprint(plan));
        if (!WarBulletinDispatchRules.mayDeliver(
                ticket,
                1L,
                favored.getUUID(),
                personalities.revision(mindId),
                WarBulletinDispatchRules.fingerprint(currentPlan))) {
            return;
        }
        if (acceptedPersonality == null || !acceptedPersonality.equals(personalities.profile(mindId))) {
            // The personality changed since the plan was accepted; do not speak with a stale profile.
            return;
        }
        String content = selectBulletin(
                mindId,
                plan,
                providerBulletin,
                acceptedPersonality,
                gameTime,
                lastTick)
                .map(WarRolePlayBulletinRules.Bulletin::text)
                .orElse(null);
        if (content == null || com.sx.sporeaimod.ai.AuthoritativeSpeechBoundary.requiresRewrite(content)) {
            return;
        }

        // The prefix is applied only to the chat message; the unprefixed content is what gets recorded.
        Component message = Component.translatable("spore_ai.war_bulletin.prefix", Component.literal(content));
        favored.sendSystemMessage(message);
        LAST_BULLETIN_TICKS.remove(mindId);
        LAST_BULLETIN_TICKS.put(mindId, server.overworld().getGameTime());
        enforceBound();
        HivemindAIController.recordDeliveredSpeech(favored, mindId, content);
    }

    private static void enforceBound() {
        while (LAST_BULLETIN_TICKS.size() > MAX_TRACKED_MINDS) {
            UUID oldest = LAST_BULLETIN_TICKS.keySet().iterator().next();
            LAST_BULLETIN_TICKS.remove(oldest);
        }
    }
}
