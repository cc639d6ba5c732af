/*
 * Listens to server chat and turns it into mind attention, provocation input, or a stand-down
 * request between two conflicting minds. Each message is classified by PromptRouter. A CEASEFIRE
 * capability sends it down the stand-down path. Otherwise it is recorded as attention and, when
 * the player has an active mind, passed to ProtoProvocationSemanticBridge. A stand-down first
 * resolves one opponent through selectOpponent, then registers with a per-server
 * MindCeasefireService, and the outcome is reported to the player. The services live in a shared
 * map that is emptied at server start, and the clear methods drop per-mind, per-player or
 * per-server state from both the bridge and the matching service.
 */
package com.sx.sporeaimod;

import com.sx.sporeaimod.ai.AIActionCapability;
import com.sx.sporeaimod.ai.AIRequestRoute;
import com.sx.sporeaimod.ai.PromptRouteDecision;
import com.sx.sporeaimod.ai.PromptRouter;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;

/**
 * Handles natural-language chat for conflict stand-down requests.
 *
 * <p>Ordinary chat records mind attention and feeds the provocation bridge; a recognised
 * ceasefire statement is bound to a concrete opponent and registered with the ceasefire
 * service.</p>
 */
@EventBusSubscriber(modid = "spore_ai")
public final class MindRelationChatListener {
    /**
     * Keyed by server object identity, holding one ceasefire service per running server; entries
     * are created lazily by serviceFor and removed by clearServer.
     */
    private static final Map<MinecraftServer, MindCeasefireService> CEASEFIRE_SERVICES =
            new IdentityHashMap<>();

    private MindRelationChatListener() {}

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        // Services left from an earlier server instance are dropped so the new server starts with
        // no stand-down state from before.
        CEASEFIRE_SERVICES.clear();
        ProtoProvocationSemanticBridge.clearAll();
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onServerChat(ServerChatEvent event) {
        if (event == null || event.getPlayer() == null) return;
        ServerPlayer player = event.getPlayer();
        MinecraftServer server = player.serverLevel().getServer();
        if (server == null) return;
        // A null message becomes the empty string, so it exits on the blank check below.
        String message = event.getMessage() == null ? "" : event.getMessage().getString();
        // Command text is skipped entirely, with no attention, bridge or ceasefire handling; e.g.
        // "  !SPORE help" trims and lowercases to "!spore help" and matches, while a bare "!spore"
        // has no trailing space and does not.
        if (message.isBlank() || message.trim().toLowerCase(java.util.Locale.ROOT).startsWith("!spore ")) {
            return;
        }

        UUID activeMind = MindIdentityManager.resolveActiveMind(player);
        UUID mentionedMind = MindIdentityManager.findMentionedMind(server, message);

        PromptRouteDecision decision = PromptRouter.route(new PromptRouter.RouteInput(
                false, activeMind != null, false, message, java.util.List.of()));
        // A CEASEFIRE capability marks the message as a stand-down request, which changes
        // attention, bridge and opponent handling below.
        boolean forcefulDisobedience = decision.capabilities().contains(AIActionCapability.CEASEFIRE);
        // For a stand-down the attention goes to the speaker's own mind, since a mentioned mind is
        // then read as the opponent; otherwise a mentioned mind wins over the active one.
        UUID attentionMind = forcefulDisobedience ? activeMind
                : mentionedMind != null ? mentionedMind : activeMind;
        if (attentionMind != null) {
            // Only an ACTION route that is not a stand-down counts as a WISH; everything else is
            // CHAT.
            MindAttentionTracker.AttentionKind kind = decision.route() == AIRequestRoute.ACTION
                    && !forcefulDisobedience
                    ? MindAttentionTracker.AttentionKind.WISH
                    : MindAttentionTracker.AttentionKind.CHAT;
            MindAttentionTracker.global().record(player.getUUID(), attentionMind,
                    kind, player.serverLevel().getGameTime());
        }
        // Only ordinary chat from a player with an active mind reaches the bridge, along with the
        // local provocation check as a fallback flag.
        if (activeMind != null && !forcefulDisobedience) {
            boolean localProvocationFallback = PromptRouter.isProvocation(message);
            ProtoProvocationSemanticBridge.beginChat(
                    player, activeMind, message, localProvocationFallback);
        }

        // Past this point, only stand-down requests from a player with an active mind remain.
        if (activeMind == null || !forcefulDisobedience) {
            return;
        }

        OpponentSelection selection = selectOpponent(server, activeMind, message, mentionedMind);
        // Several candidate opponents produce a hint to name one, and nothing is registered.
        if (selection.ambiguous()) {
            player.sendSystemMessage(Component.literal(
                    "[心智关系] 你现在牵涉了不止一场冲突。请直接说出对方心智的名字，或用 @名字 / #短ID 指明。")
                    .withStyle(ChatFormatting.YELLOW));
            return;
        }
        if (selection.opponent() == null) {
            player.sendSystemMessage(Component.literal("[心智关系] 当前没有能对应到这句话的冲突对象。")
                    .withStyle(ChatFormatting.GRAY));
            return;
        }

        // The service is created on first use for this server.
        MindCeasefireService.Result result = serviceFor(server).registerStandDown(
                player.getUUID(), activeMind, selection.opponent(), player.serverLevel().getGameTime());
        sendResult(player, server, activeMind, selection.opponent(), result);
    }

    /**
     * The bridge is cleared even when the server is null or no service exists yet.
     */
    public static void clearMind(MinecraftServer server, UUID mindId) {
        ProtoProvocationSemanticBridge.clearMind(mindId);
        MindCeasefireService service = server == null ? null : CEASEFIRE_SERVICES.get(server);
        if (service != null) service.clearMind(mindId);
    }

    public static void clearPlayer(MinecraftServer server, UUID playerId) {
        ProtoProvocationSemanticBridge.clearPlayer(playerId);
        MindCeasefireService service = server == null ? null : CEASEFIRE_SERVICES.get(server);
        if (service != null) service.clearPlayer(playerId);
    }

    public static void clearServer(MinecraftServer server) {
        ProtoProvocationSemanticBridge.clearAll();
        // Removing the entry means the next serviceFor call builds a fresh service.
        MindCeasefireService service = server == null ? null : CEASEFIRE_SERVICES.remove(server);
        if (service != null) service.clearAll();
    }

    private static MindCeasefireService serviceFor(MinecraftServer server) {
        return CEASEFIRE_SERVICES.computeIfAbsent(server, MindRelationChatListener::createService);
    }

    private static MindCeasefireService createService(MinecraftServer server) {
        // Every callback reads the current config and overworld data at call time instead of a
        // snapshot, so config or world changes take effect on the next check.
        return new MindCeasefireService(new MindCeasefireService.Authority() {
            @Override public boolean enabled() { return MindConflictTuning.fromConfig().enabled(); }

            @Override public UUID activeMindForPlayer(UUID playerId) {
                return HiveWorldData.get(server.overworld()).getActiveMind(playerId);
            }

            @Override public boolean archived(UUID mindId) {
                return MultiMindWorldData.get(server.overworld()).isArchived(mindId);
            }

            @Override public MindRelationState relationState(UUID first, UUID second) {
                MindRelationRecord record = MultiMindWorldData.get(server.overworld())
                        .getRelation(first, second);
                // A pair with no stored relation is treated as NEUTRAL.
                return record == null ? MindRelationState.NEUTRAL : record.state();
            }

            @Override public boolean applyMutualCeasefire(
                    UUID first, UUID second, UUID playerId, long now) {
                MindConflictTuning tuning = MindConflictTuning.fromConfig();
                if (!tuning.enabled()) return false;
                MultiMindWorldData data = MultiMindWorldData.get(server.overworld());
                MindRelationRecord before = data.getRelation(first, second);
                // Only a pair currently in CONFLICT can be moved to a truce.
                if (before == null || before.state() != MindRelationState.CONFLICT) return false;
                boolean changed = data.applyRelationEvent(new MindRelationEvent(
                        MindRelationEvent.Type.MUTUAL_CEASEFIRE, first, second, playerId, now), tuning);
                MindRelationRecord after = data.getRelation(first, second);
                // Success needs both a data change and a final TRUCE state; e.g. an event that
                // changes the record but leaves it in CONFLICT returns false.
                return changed && after != null && after.state() == MindRelationState.TRUCE;
            }
        });
    }

    /**
     * Picks the opponent in three steps: an explicitly mentioned other mind, then a single other
     * mind named or #short-id'd in the text, then the only non-archived mind in CONFLICT with the
     * active mind.
     */
    private static OpponentSelection selectOpponent(
            MinecraftServer server, UUID activeMind, String message, UUID mentionedMind) {
        HiveWorldData hive = HiveWorldData.get(server.overworld());
        MultiMindWorldData multi = MultiMindWorldData.get(server.overworld());

        // Addressing the active mind itself cannot name an opponent.
        UUID selected = activeMind.equals(mentionedMind) ? null : mentionedMind;
        if (selected == null) {
            // Match any other known mind named in the message or addressed by its #short id.
            String lower = message == null ? "" : message.toLowerCase(java.util.Locale.ROOT);
            java.util.List<UUID> spokenMatches = new java.util.ArrayList<>();
            for (UUID candidate : hive.getKnownMindIds()) {
                if (candidate == null || candidate.equals(activeMind)) continue;
                String name = hive.getMindName(candidate);
                // Names match case-insensitively as substrings anywhere in the message; blank
                // names are skipped, because an empty name would match every message.
                if ((!name.isBlank() && lower.contains(name.toLowerCase(java.util.Locale.ROOT)))
                        || lower.contains("#" + MindIdentityManager.shortId(candidate)
                        .toLowerCase(java.util.Locale.ROOT))) {
                    spokenMatches.add(candidate);
                }
            }
            // Two or more spoken matches make the selection ambiguous without falling back to the
            // conflict list.
            if (spokenMatches.size() > 1) return new OpponentSelection(null, true);
            if (spokenMatches.size() == 1) selected = spokenMatches.getFirst();
        }

        if (selected != null) {
            return new OpponentSelection(selected, false);
        }

        java.util.List<UUID> activeConflicts = new java.util.ArrayList<>();
        for (MindRelationRecord relation : multi.getRelationsFor(activeMind)) {
            if (relation.state() != MindRelationState.CONFLICT) continue;
            // Relations may store the active mind on either side, so the opponent is whichever id
            // is not the active one.
            UUID other = relation.firstMindId().equals(activeMind)
                    ? relation.secondMindId() : relation.firstMindId();
            // Archived minds cannot be opponents.
            if (!multi.isArchived(other)) activeConflicts.add(other);
        }
        activeConflicts.sort((a, b) -> a.toString().compareTo(b.toString()));
        // With more than one live conflict the target is ambiguous; with none the opponent is
        // null, which the caller reports as "no conflict object".
        if (activeConflicts.size() > 1) return new OpponentSelection(null, true);
        return new OpponentSelection(activeConflicts.isEmpty()
                ? null : activeConflicts.getFirst(), false);
    }

    private static void sendResult(
            ServerPlayer player, MinecraftServer server, UUID activeMind, UUID opponent,
            MindCeasefireService.Result result) {
        String activeName = MindIdentityManager.getDisplayName(server, activeMind);
        String opponentName = MindIdentityManager.getDisplayName(server, opponent);
        // The switch expression must cover every Result constant, so adding one without a case
        // here will not compile.
        Component text = switch (result) {
            case ACCEPTED_ONE_SIDE -> Component.literal("[心智关系] "
                    + activeName + " 已登记停手，但 " + opponentName
                    + " 也必须在两分钟内同意，战争才会真正结束。")
                    .withStyle(ChatFormatting.YELLOW);
            case TRUCE_STARTED -> Component.literal("[心智关系] 双方都已停手："
                    + activeName + " 与 " + opponentName + " 进入停战期。")
                    .withStyle(ChatFormatting.GREEN);
            case NO_CONFLICT -> Component.literal("[心智关系] 这两个心智当前没有处于正式冲突中。")
                    .withStyle(ChatFormatting.GRAY);
            case AMBIGUOUS -> Component.literal("[心智关系] 无法确认要让哪一方停手，请明确指定冲突对象。")
                    .withStyle(ChatFormatting.YELLOW);
            case ARCHIVED -> Component.literal("[心智关系] 目标心智已归档，不能再登记新的停手动作。")
                    .withStyle(ChatFormatting.GRAY);
            case DISABLED -> Component.literal("[心智关系] 多心智关系系统当前已关闭。")
                    .withStyle(ChatFormatting.GRAY);
        };
        player.sendSystemMessage(text);
    }

    /**
     * The opponent is null whenever ambiguous is true, and may also be null when no candidate was
     * found.
     */
    private record OpponentSelection(UUID opponent, boolean ambiguous) {}
}
