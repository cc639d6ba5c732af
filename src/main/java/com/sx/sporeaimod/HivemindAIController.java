/*
 * Queues events for each (mind, player) pair from chat, advancements, kills, low health, logins
 * and other entry points, and on every server tick dispatches a ready batch once the cooldown, the
 * failure backoff and the batching window allow it. A batch becomes one prompt built from world
 * data, the conversation memory, selected long-term memories and the routing plan; the AI call
 * runs on a CompletableFuture worker and hands its raw reply back to the server thread through
 * server.execute. There, complete checks that the state and its generation still match, parses the
 * JSON decision, and applyReply speaks the line in the mind's style and updates affection and
 * long-term memory. When the route and capability allow, applyReply also runs summons, calamities
 * and wishes. MINDS caches one MindState per key, loads it lazily from HiveWorldData and drops it
 * on logout, on server start or stop, or when a mind is forgotten.
 */
package com.sx.sporeaimod;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sx.sporeaimod.ai.AIActionCapability;
import com.sx.sporeaimod.ai.AIRequestOptions;
import com.sx.sporeaimod.ai.AIRequestRoute;
import com.sx.sporeaimod.ai.ActionFollowUpPromptResolver;
import com.sx.sporeaimod.ai.CalamityResponseReconciliationRules;
import com.sx.sporeaimod.ai.ExplicitSummonActionResolver;
import com.sx.sporeaimod.ai.LongTermMemorySelector;
import com.sx.sporeaimod.ai.PendingActionIntentRules;
import com.sx.sporeaimod.ai.PendingActionRoutingCoordinator;
import com.sx.sporeaimod.ai.PendingActionStage;
import com.sx.sporeaimod.ai.PendingActionTransaction;
import com.sx.sporeaimod.ai.PendingActionTransactionRules;
import com.sx.sporeaimod.ai.PromptRouteDecision;
import com.sx.sporeaimod.ai.PromptRouter;
import com.sx.sporeaimod.ai.TokenRoutingIntegrationRules;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.AdvancementEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * 心智对话中枢：玩家聊天、进度、关系事实与陪睡等事件按 (MindId, 玩家) 排队，
 * 按冷却与失败退避分批组装提示词，在服务器线程外请求 AI，回到服务器线程后以心智的颜色说出回复，
 * 并把回复写回对话记忆、长期记忆与好感。
 *
 * <p>不是 final：HivemindSleepDialogueMixin 给本类加上 SleepDialogueBridge，经 INSTANCE 调用。</p>
 */
@EventBusSubscriber(modid = "spore_ai")
public class HivemindAIController {
    /**
     * The single instance; triggerMindGirlSleepDialogue tests at runtime whether it implements
     * SleepDialogueBridge and only then delegates to it.
     */
    private static final HivemindAIController INSTANCE = new HivemindAIController();
    /**
     * Keyed by (mindId, playerId). Within this class, MindState fields are read and written on the
     * server thread: the async stage only calls the client and then schedules complete through
     * server.execute.
     */
    private static final Map<MindKey, MindState> MINDS = new ConcurrentHashMap<>();

    /** 同一心智与玩家之间两次 AI 请求的最小间隔（tick）。 */
    private static final long API_COOLDOWN = 60L;
    /**
     * Failure backoff is RETRY_BASE_TICKS shifted left by (failures - 1), with the shift capped at
     * 5 and the result capped at RETRY_MAX_TICKS. For example, failures 1, 2, 3, 4 and 5 wait 100,
     * 200, 400, 800 and 1600 ticks, and from the 6th failure on, 3200 is clamped to 2400.
     */
    private static final long RETRY_BASE_TICKS = 100L;
    private static final long RETRY_MAX_TICKS = 2_400L;
    /**
     * Once this many consecutive failures are reached, complete consumes the failed batch so the
     * same events are not retried forever.
     */
    private static final int MAX_FAILED_ATTEMPTS = 4;
    /** 非紧急事件先等待这么久，好与之后的事件合并成一批。 */
    private static final long BATCH_WINDOW_TICKS = 100L;
    /**
     * A queue at this size makes enqueue evict entries, preferring the oldest non-urgent event,
     * until a new one fits.
     */
    private static final int MAX_PENDING_EVENTS = 12;
    /**
     * Soft cap for stored long-term memories; critical entries are never evicted, so the list can
     * stay above it.
     */
    private static final int LONG_TERM_MEMORY_LIMIT = 40;
    /**
     * Replies whose emotion_intensity is at or above this value are formatted in the mind's
     * emphatic style.
     */
    private static final int EMPHATIC_INTENSITY = 70;
    /** 血量跌到最大值的这个比例以下算低血量；回升到它以上后才会再报一次。 */
    private static final float LOW_HEALTH_RATIO = 0.3F;
    /**
     * Players whose low-health dip has already been reported. The set makes the report fire on the
     * falling edge only and re-arms it once health recovers.
     */
    private static final Set<UUID> LOW_HEALTH_PLAYERS = ConcurrentHashMap.newKeySet();

    /**
     * Compared against the lowercased, stripped message, so "!SPORE x" matches but a bare "!spore"
     * with nothing after it does not, and it goes on as ordinary chat.
     */
    private static final String SPORE_COMMAND_PREFIX = "!spore ";
    /**
     * playerChatText strips this prefix and the closing quote again, so the prefix and the quote
     * appended in onServerChat must stay in step.
     */
    private static final String PLAYER_CHAT_PREFIX = "【玩家主动交流】玩家说：“";
    /**
     * Both this marker and MEMORY_MARKER also frame the recent dialogue passed to
     * ActionFollowUpPromptResolver.detect, so renaming them changes follow-up detection as well as
     * the prompt.
     */
    private static final String CONVERSATION_MARKER = "========== 最近对话 ==========";
    private static final String MEMORY_MARKER = "========== 长期记忆 ==========";
    private static final String CURRENT_EVENTS =
            "========== 最新发生的客观事件 (请结合上下文评估是否需要回应) ==========";
    /**
     * Opens the behavior rules that appendRules writes; they are left out during the metamorphosis
     * phase.
     */
    private static final String BEHAVIOR_MARKER = "========== 【行为与诚实准则（极其重要）】 ==========";
    /**
     * Added only when the request cannot execute world actions, to stop the model from promising
     * summons or wishes.
     */
    private static final String BACKGROUND_DIALOGUE_ONLY_MARKER = "【后台心智 dialogue-only 强制边界】";
    /**
     * Numbered rules used only when the plan's route is DIALOGUE.
     */
    private static final String DIALOGUE_RULE_1 = "1. 当前请求只需要判断是否回应并生成简短自然的角色对话。\n";
    private static final String DIALOGUE_RULE_2 = "2. 不要承诺或描述任何未执行的世界动作；需要动作的字段不会提供。\n";

    /**
     * Protected and non-final, so the class can be extended; INSTANCE is the only instance created
     * here.
     */
    protected HivemindAIController() {
    }

    /**
     * Record equality over both UUIDs, so the same mind talking to two players keeps two
     * independent states.
     */
    private record MindKey(UUID mindId, UUID playerId) {
    }

    /**
     * Per-pair runtime state: queue, request gating, failure counters, affection, conversation
     * memory and the pending multi-turn action.
     */
    private static final class MindState {
        /**
         * Allows at most one outstanding AI request per key; cleared by complete or by
         * invalidateLifecycleTransactions.
         */
        private boolean aiRequestInFlight;
        private final Deque<HiveEvent> pendingEvents = new ArrayDeque<>();
        /**
         * Game tick before which onServerTick will not dispatch; set by the backoff in complete
         * and reset to 0 on success.
         */
        private long aiRetryNotBeforeTick;
        /**
         * Starts at -API_COOLDOWN so the cooldown check (now < lastApiTick + API_COOLDOWN) passes
         * even at game tick 0.
         */
        private long lastApiTick = -API_COOLDOWN;
        /**
         * Counts parse or transport failures in a row; any successfully parsed decision resets it
         * to 0.
         */
        private int consecutiveAiFailures;
        private final HiveAffection affection;
        private final ConversationMemory memory = new ConversationMemory();
        /**
         * Snapshotted by dispatch and compared in complete; bumping it makes every reply still in
         * flight a no-op.
         */
        private long generation;
        /** 心智追问了缺少的参数、等待玩家补充的多轮动作。 */
        private PendingActionTransaction pendingAction;

        /**
         * Starts from the affection stored in world data; conversation turns are restored
         * separately by load.
         */
        private MindState(double affection) {
            this.affection = new HiveAffection(affection);
        }
    }

    /**
     * Carries the prompt along with everything applyReply needs once the reply arrives:
     * capability, the plan's action flag and route, the player's words and whether the batch held
     * a low-health event.
     */
    private record Request(String prompt, AIRequestOptions options, MindDialogueRules.Capability capability,
                           boolean executeActions, boolean playerChat, PromptRouteDecision decision,
                           String playerText, boolean lowHealth) {
    }

    // ===================== 公开静态接口 =====================

    public static ServerPlayer getFavoredPlayer(ServerLevel level, UUID mindId) {
        // Returns null for null input, when the rules give no recipient, or when that player is
        // offline.
        if (level == null || mindId == null) {
            return null;
        }
        MinecraftServer server = level.getServer();
        HiveWorldData data = HiveWorldData.get(server.overworld());
        // The recipient is chosen from the mind's own favored player, whether it is the primary
        // mind, the global current favored player and the first master.
        UUID playerId = MindAchievementRecipientRules.persistedRecipient(
                data.getFavoredPlayer(mindId), data.isPrimaryMind(mindId),
                data.getCurrentFavored(), data.getFirstMaster());
        return playerId == null ? null : server.getPlayerList().getPlayer(playerId);
    }

    /**
     * A bond exists when the configured threshold is 0 or less, or when this mind's affection
     * toward the player reaches it.
     */
    public static boolean hasProtectiveBond(ServerPlayer player, UUID mindId) {
        if (player == null || mindId == null) {
            return false;
        }
        // For example, with a threshold of 60, affection 59.5 gives false and 60.0 gives true.
        int threshold = HiveConfig.YANDERE_AFFECTION_THRESHOLD.get();
        return threshold <= 0 || getAffection(player, mindId) >= threshold;
    }

    public static boolean hasProtectiveBond(ServerPlayer player) {
        // Uses the player's active mind; with no active mind there is no bond.
        UUID mindId = MindIdentityManager.resolveActiveMind(player);
        return mindId != null && hasProtectiveBond(player, mindId);
    }

    public static double getAffection(ServerPlayer player, UUID mindId) {
        // With missing input it reports the configured initial affection rather than failing.
        if (player == null || mindId == null) {
            return HiveConfig.INITIAL_AFFECTION.get();
        }
        // The cached state is read first; otherwise the stored value is read directly, without
        // creating a cache entry through state().
        MindState cached = MINDS.get(new MindKey(mindId, player.getUUID()));
        if (cached != null) {
            return cached.affection.get();
        }
        return HiveWorldData.get(player.server.overworld())
                .getStoredAffection(mindId, player.getUUID(), HiveConfig.INITIAL_AFFECTION.get());
    }

    public static void grantAdvancement(ServerPlayer player, String localName) {
        // Silently ignores blank names; the name is trimmed and placed in the spore_ai namespace.
        if (player == null || localName == null || localName.isBlank()) {
            return;
        }
        // tryParse yields null for an invalid path, which takes the same warning path as an
        // advancement that is not loaded.
        ResourceLocation id = ResourceLocation.tryParse("spore_ai:" + localName.trim());
        AdvancementHolder holder = id == null ? null : player.server.getAdvancements().get(id);
        if (holder == null) {
            Sporeai.LOGGER.warn("[HivemindAI] advancement spore_ai:{} is not loaded", localName);
            return;
        }
        AdvancementProgress progress = player.getAdvancements().getOrStartProgress(holder);
        // An advancement that is already complete is left untouched.
        if (progress.isDone()) {
            return;
        }
        // Collects every unmet criterion and awards each one, which completes the advancement in
        // one call.
        List<String> remaining = new ArrayList<>();
        progress.getRemainingCriteria().forEach(remaining::add);
        for (String criterion : remaining) {
            player.getAdvancements().award(holder, criterion);
        }
    }

    /** 羽化完成后让心智娘对最受青睐的玩家说第一句话。 */
    public static void triggerSuccessEvent(ServerLevel level, UUID mindId) {
        // Only an online favored player receives the first line; otherwise nothing is queued.
        ServerPlayer player = getFavoredPlayer(level, mindId);
        if (player == null) {
            return;
        }
        // Urgent with intensity 3, so batchReady dispatches it as soon as cooldown and backoff
        // allow instead of waiting for the batching window.
        enqueue(player, mindId, new HiveEvent(HiveEvent.Type.OTHER, level.getGameTime(),
                "【羽化完成】你刚刚在血茧中完成了羽化，第一次拥有了人类少女的身体，正站在玩家面前。"
                        + "请用自己的人格说出重获身体后对玩家的第一句话。", 3, true));
    }

    public static void wipeMemoryAndReset(ServerLevel level, UUID mindId) {
        if (level == null || mindId == null) {
            return;
        }
        // Dropping the cached states first means the next access reloads from the data after the
        // reset below.
        forgetCachedMind(mindId);
        MindRelationContextCache.clearMind(mindId);
        HiveWorldData data = HiveWorldData.get(level.getServer().overworld());
        // Read before resetMindForRebirth, so the HiveBrain reset depends on the mind's role
        // before the reset.
        boolean primary = data.isPrimaryMind(mindId);
        data.resetMindForRebirth(mindId);
        if (primary) {
            HiveBrain.INSTANCE.forceResetMemory();
        }
    }

    public static void forgetCachedMind(UUID mindId) {
        if (mindId != null) {
            // Removes the states of every player for this mind, including their queues and pending
            // actions.
            MINDS.keySet().removeIf(key -> mindId.equals(key.mindId()));
        }
    }

    /** 核心被毁：丢弃排队事件，并让在途请求的迟到回复不再产生任何效果。 */
    public static void invalidateLifecycleTransactions(UUID mindId) {
        if (mindId == null) {
            return;
        }
        MINDS.forEach((key, state) -> {
            if (mindId.equals(key.mindId())) {
                // The bump makes complete discard a late reply. Clearing the in-flight flag lets a
                // fresh request go out at once, and the old one is ignored when it returns.
                state.generation++;
                state.aiRequestInFlight = false;
                state.pendingEvents.clear();
                state.pendingAction = null;
            }
        });
    }

    /** 人格修订后丢弃旧人格说过的台词，避免新人格模仿旧口吻。 */
    public static void onPersonalityRevisionChanged(MinecraftServer server, UUID mindId) {
        if (mindId == null) {
            return;
        }
        // Only cached states are touched here; the persisted history is discarded separately below
        // when a server is given.
        MINDS.forEach((key, state) -> {
            if (mindId.equals(key.mindId())) {
                state.memory.discardHiveExpressionHistory();
            }
        });
        if (server != null) {
            HiveWorldData.get(server.overworld()).discardHiveExpressionHistory(mindId);
        }
    }

    public static void enqueueMindRelationEvent(ServerPlayer player, UUID sourceMindId, String groundedFact) {
        // Blank or null facts are dropped; the fact is stripped and queued as an urgent OTHER
        // event with intensity 2 for the named source mind.
        if (player == null || sourceMindId == null || groundedFact == null || groundedFact.isBlank()) {
            return;
        }
        enqueue(player, sourceMindId, new HiveEvent(HiveEvent.Type.OTHER,
                player.serverLevel().getGameTime(), groundedFact.strip(), 2, true));
    }

    /** 记下已经由别处（例如战争播报）说给玩家的台词。 */
    public static void recordDeliveredSpeech(ServerPlayer player, UUID mindId, String content) {
        if (player == null || mindId == null || content == null || content.isBlank()) {
            return;
        }
        // Creates the state if needed, so the line is kept even when this pair had no cached
        // conversation yet.
        MindKey key = new MindKey(mindId, player.getUUID());
        MindState state = state(player.server, key);
        state.memory.addHive(content);
        saveConversation(player.server, key, state);
    }

    public static void triggerMindGirlSleepDialogue(ServerPlayer player, HumanoidMindEntity mind, BlockPos bed) {
        // The bridge is only present when something adds SleepDialogueBridge to this class;
        // without it the call does nothing.
        if ((Object) INSTANCE instanceof SleepDialogueBridge bridge) {
            bridge.sporeai$triggerSleepDialogue(player, mind, bed);
        }
    }

    // ===================== mixin 与反射约定的成员 =====================

    private static void addPendingEvent(ServerPlayer player, HiveEvent event) {
        // Targets the player's active mind; enqueue drops the event when there is none.
        enqueue(player, MindIdentityManager.resolveActiveMind(player), event);
    }

    static CalamityDeploymentService.Runtime.Result executeWishCalamity(ServerPlayer player, String calamityUnitMsg,
                                                                       boolean ignoreCost, boolean isChatCommand) {
        // Returns Result.none() without deploying when there is no active mind or no unit text.
        UUID mindId = MindIdentityManager.resolveActiveMind(player);
        if (mindId == null || calamityUnitMsg == null || calamityUnitMsg.isBlank()) {
            return CalamityDeploymentService.Runtime.Result.none();
        }
        // Deploys for PERSONAL purpose at the player's position, using the fuzzy-matched catalog
        // id of the text and passing ignoreCost through.
        return CalamityDeploymentService.Runtime.deploy(DeploymentPurpose.PERSONAL, player.serverLevel(), player,
                mindId, MindIdentityManager.findMindEntity(player.server, mindId), null,
                SporeEntityCatalog.fuzzyMatchId(calamityUnitMsg), player.position(), ignoreCost, null, null);
    }

    private static MindState getMind(ServerPlayer player) {
        // Returns null when there is no active mind; otherwise it loads or creates the state.
        UUID mindId = MindIdentityManager.resolveActiveMind(player);
        return mindId == null ? null : state(player.server, new MindKey(mindId, player.getUUID()));
    }

    // ===================== 事件监听 =====================

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        // The cache is cleared before HiveBrain and the catalog are set up, so states from an
        // earlier world cannot carry over.
        MINDS.clear();
        HiveBrain.INSTANCE.initialize(event.getServer());
        SporeEntityCatalog.scan();
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Drops every cached state; any reply still in flight then fails the identity check in
        // complete.
        MINDS.clear();
    }

    /** LOW：只处理 HIGHEST..NORMAL 监听器没有拦截的聊天行；被拦截的战争命令由其自己的桥回话。 */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onServerChat(ServerChatEvent event) {
        ServerPlayer player = event.getPlayer();
        // A null message becomes empty and returns early; surrounding whitespace is removed before
        // any check.
        String message = event.getMessage() == null ? "" : event.getMessage().getString().strip();
        if (player == null || message.isEmpty()) {
            return;
        }
        if (message.toLowerCase(Locale.ROOT).startsWith(SPORE_COMMAND_PREFIX)) {
            // Non-operators get an error and their line is hidden. For operators, the line is
            // hidden only when the developer service reports it handled. Either way, a command
            // line never reaches the AI.
            if (!player.hasPermissions(2)) {
                player.sendSystemMessage(Component.literal("§c[系统] 开发者指令需要管理员权限。"));
                event.setCanceled(true);
            } else if (DormantMindTotemDeveloperCommandService.handle(player, message)) {
                event.setCanceled(true);
            }
            return;
        }
        MinecraftServer server = player.server;
        UUID activeMind = MindIdentityManager.resolveActiveMind(player);
        UUID mentionedMind = MindIdentityManager.findMentionedMind(server, message);
        // A mind named in the message takes priority over the player's active mind.
        UUID mindId = mentionedMind != null ? mentionedMind : activeMind;
        // Ordinary chat is refused for archived, permanently dead, recovering or respawning minds;
        // see canUseOrdinaryChat.
        if (mindId == null || !canUseOrdinaryChat(server, mindId)) {
            return;
        }
        MindKey key = new MindKey(mindId, player.getUUID());
        MindState state = state(server, key);
        // The player's line goes into conversation memory before enqueueing, so the recent
        // dialogue in the next prompt already contains it.
        state.memory.addPlayer(message);
        saveConversation(server, key, state);
        // Naming a mind directly counts as an important chat for affection; otherwise it counts as
        // normal chat.
        if (mentionedMind != null) {
            state.affection.onImportantChat();
        } else {
            state.affection.onChat();
        }
        saveAffection(server, key, state);
        // Urgent PLAYER_CHAT event; playerChatText later recovers the raw words from this exact
        // prefix and closing quote.
        enqueue(player, mindId, new HiveEvent(HiveEvent.Type.PLAYER_CHAT,
                player.serverLevel().getGameTime(), PLAYER_CHAT_PREFIX + message + "”", 2, true));
        // When the streak tracker returns true for this chat, the proactive chat achievement is
        // granted.
        if (MindAchievementWorldData.get(server.overworld()).recordProactiveChat(mindId, player.getUUID(),
                player.serverLevel().getGameTime())) {
            MindAchievementService.grantToPlayer(player, "spore_ai:proactive_chat_streak");
        }
    }

    /** 玩家血量跌破三成时告诉心智一次；PLAYER_LOW_HEALTH 是高频自动信号，不紧急，随批次合并。 */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // Runs for server-side players only.
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // Low means alive and at or below 30% of maximum health; with 20 max health that is 6 or
        // less.
        boolean low = player.isAlive() && player.getHealth() <= player.getMaxHealth() * LOW_HEALTH_RATIO;
        if (!low) {
            LOW_HEALTH_PLAYERS.remove(player.getUUID());
        } else if (LOW_HEALTH_PLAYERS.add(player.getUUID())) {
            // Not urgent, so it waits up to BATCH_WINDOW_TICKS unless something urgent or a chat
            // line arrives and dispatches it early.
            addPendingEvent(player, new HiveEvent(HiveEvent.Type.PLAYER_LOW_HEALTH, player.serverLevel().getGameTime(),
                    "玩家的生命值只剩 " + Math.round(player.getHealth()) + "/" + Math.round(player.getMaxHealth())
                            + "，处境危险。", 3, false));
        }
    }

    @SubscribeEvent
    public static void onAdvancementEarned(AdvancementEvent.AdvancementEarnEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // The analyzer may return null for advancements it ignores, and then neither affection nor
        // the queue changes.
        HiveEvent analyzed = AdvancementAnalyzer.analyze(event.getAdvancement(), player.serverLevel().getGameTime());
        UUID mindId = MindIdentityManager.resolveActiveMind(player);
        if (analyzed == null || mindId == null) {
            return;
        }
        MindKey key = new MindKey(mindId, player.getUUID());
        MindState state = state(player.server, key);
        // Analyzer intensity picks one of three affection tiers: major, important or normal.
        if (analyzed.intensity() >= AdvancementAnalyzer.MAJOR_INTENSITY) {
            state.affection.onMajorAdvancement();
        } else if (analyzed.intensity() >= AdvancementAnalyzer.IMPORTANT_INTENSITY) {
            state.affection.onImportantAdvancement();
        } else {
            state.affection.onNormalAdvancement();
        }
        saveAffection(player.server, key, state);
        // Queued for the active mind, the same mindId resolved above.
        addPendingEvent(player, analyzed);
    }

    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        LivingEntity victim = event.getEntity();
        // Only non-player victims whose damage source entity is a server player count.
        if (victim instanceof Player || event.getSource() == null
                || !(event.getSource().getEntity() instanceof ServerPlayer player)) {
            return;
        }
        UUID mindId = MindIdentityManager.resolveActiveMind(player);
        if (mindId == null) {
            return;
        }
        // A victim with 50 or more maximum health counts as powerful.
        boolean powerful = victim.getMaxHealth() >= 50.0F;
        MindKey key = new MindKey(mindId, player.getUUID());
        if (HiveBrain.isSporeEntity(victim)) {
            // Killing the mind's own spore unit only queues an event (intensity 4 if powerful,
            // else 2) and leaves affection alone.
            if (mindId.equals(MindAffiliationManager.getAffiliatedMindId(victim))) {
                addPendingEvent(player, new HiveEvent(
                        powerful ? HiveEvent.Type.PLAYER_KILLED_POWERFUL_SPORE : HiveEvent.Type.PLAYER_KILLED_SPORE,
                        player.serverLevel().getGameTime(),
                        "玩家刚刚杀死了你的子体 " + victim.getName().getString() + "。", powerful ? 4 : 2, false));
                return;
            }
            // Spores of other minds, or unaffiliated spores, change affection through onSporeKill
            // instead of being reported.
            MindState state = state(player.server, key);
            state.affection.onSporeKill(powerful);
            saveAffection(player.server, key, state);
        } else if (victim instanceof Enemy) {
            MindState state = state(player.server, key);
            state.affection.onMobKill(powerful);
            saveAffection(player.server, key, state);
        }
    }

    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        HiveWorldData data = HiveWorldData.get(player.server.overworld());
        // The guide is handed out whenever the player's memory lacks the received_spore_guide
        // flag.
        if (!data.getPlayerMemory(player.getUUID()).getBoolean("received_spore_guide")) {
            SporeGuideDelivery.give(player);
        }
        UUID mindId = MindIdentityManager.resolveActiveMind(player);
        // Affection for returning applies only when the active mind already has a relationship
        // with this player.
        if (mindId != null && data.hasMindPlayerRelationship(mindId, player.getUUID())) {
            MindKey key = new MindKey(mindId, player.getUUID());
            MindState state = state(player.server, key);
            state.affection.onPlayerReturns();
            saveAffection(player.server, key, state);
        }
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // Per-player caches are cleared on logout.
        MindRelationChatListener.clearPlayer(player.server, player.getUUID());
        LOW_HEALTH_PLAYERS.remove(player.getUUID());
        // Removing the states drops their queues and pending actions; replies still in flight fail
        // the identity check in complete.
        MINDS.keySet().removeIf(key -> player.getUUID().equals(key.playerId()));
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // Skips work entirely when no state is cached.
        if (MINDS.isEmpty()) {
            return;
        }
        // The overworld game time serves as the clock for cooldown, backoff and batch age.
        long now = server.overworld().getGameTime();
        for (Map.Entry<MindKey, MindState> entry : MINDS.entrySet()) {
            MindState state = entry.getValue();
            // A key is dispatched only with nothing in flight, a non-empty queue, the cooldown and
            // backoff both elapsed, and a ready batch.
            if (state.aiRequestInFlight || state.pendingEvents.isEmpty()
                    || now < state.lastApiTick + API_COOLDOWN || now < state.aiRetryNotBeforeTick
                    || !batchReady(state.pendingEvents, now)) {
                continue;
            }
            // An offline player's queue is kept until logout removes the state.
            ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey().playerId());
            if (player == null) {
                continue;
            }
            // With AI disabled, ready queues are emptied instead of sent, so events do not pile
            // up.
            if (!HiveConfig.ENABLE_AI.get()) {
                state.pendingEvents.clear();
                continue;
            }
            dispatch(server, player, entry.getKey(), state, now);
        }
    }

    // ===================== 队列与请求 =====================

    private static void enqueue(ServerPlayer player, UUID mindId, HiveEvent event) {
        if (player == null || mindId == null || event == null) {
            return;
        }
        // Creates or loads the state, so an event can be queued for a pair that has no cached
        // state yet.
        Deque<HiveEvent> queue = state(player.server, new MindKey(mindId, player.getUUID())).pendingEvents;
        while (queue.size() >= MAX_PENDING_EVENTS) {
            // Evicts the first non-urgent event; when every queued event is urgent, the oldest one
            // goes. The loop keeps going until the size drops below MAX_PENDING_EVENTS.
            HiveEvent dropped = queue.stream().filter(pending -> !pending.urgent()).findFirst().orElse(queue.peekFirst());
            queue.remove(dropped);
        }
        queue.addLast(event);
    }

    private static boolean batchReady(Deque<HiveEvent> queue, long now) {
        // Any urgent event or player chat makes the whole queue ready at once.
        for (HiveEvent event : queue) {
            if (event.urgent() || event.type() == HiveEvent.Type.PLAYER_CHAT) {
                return true;
            }
        }
        // Otherwise the oldest event must have waited the window; queued at tick 1000, it is not
        // ready at 1099 and is ready at 1100.
        HiveEvent oldest = queue.peekFirst();
        return oldest != null && now - oldest.gameTime() >= BATCH_WINDOW_TICKS;
    }

    private static void dispatch(MinecraftServer server, ServerPlayer player, MindKey key, MindState state, long now) {
        // The same snapshot is passed to consume later, so the events consumed are the ones this
        // request was built from.
        List<HiveEvent> batch = PendingEventBatchRules.snapshot(state.pendingEvents);
        Request request = buildRequest(server, player, key, state, batch, now);
        // A null request (archived or permanently dead mind) discards the batch without calling
        // the AI.
        if (request == null) {
            PendingEventBatchRules.consume(state.pendingEvents, batch);
            return;
        }
        // Flags are set before the async call starts, so the next tick cannot dispatch this key a
        // second time.
        state.aiRequestInFlight = true;
        state.lastApiTick = now;
        long generation = state.generation;
        // Only the client call and logging run off the server thread; all state changes happen
        // inside complete, scheduled with server.execute.
        CompletableFuture
                .supplyAsync(() -> DeepSeekClient.ask(key.mindId(), request.prompt(), request.options()))
                .handle((raw, failure) -> {
                    if (failure != null) {
                        Sporeai.LOGGER.warn("[HivemindAI] request for mind {} failed", key.mindId(), failure);
                    }
                    // A thrown failure becomes a null raw reply, which parseDecision turns into
                    // the backoff path.
                    server.execute(() -> complete(server, key, state, generation, batch, request,
                            failure == null ? raw : null));
                    return null;
                });
    }

    private static void complete(MinecraftServer server, MindKey key, MindState state, long generation,
                                 List<HiveEvent> batch, Request request, String raw) {
        // The reply is ignored when the cached state was replaced or removed (logout, forget,
        // server restart) or its generation was bumped.
        if (MINDS.get(key) != state || state.generation != generation) {
            return;
        }
        state.aiRequestInFlight = false;
        long now = server.overworld().getGameTime();
        // A null decision covers transport failure, an empty reply, a reply with no JSON object,
        // or an object with neither respond nor response.
        JsonObject decision = parseDecision(raw);
        if (decision == null) {
            state.consecutiveAiFailures++;
            // Example: a third failure in a row waits 100 << 2 = 400 ticks before the next try.
            long backoff = Math.min(RETRY_MAX_TICKS, RETRY_BASE_TICKS << Math.min(5, state.consecutiveAiFailures - 1));
            state.aiRetryNotBeforeTick = now + backoff;
            // The counter is not reset here, so later failures keep the longer backoff until a
            // success.
            if (state.consecutiveAiFailures >= MAX_FAILED_ATTEMPTS) {
                PendingEventBatchRules.consume(state.pendingEvents, batch);
            }
            return;
        }
        state.consecutiveAiFailures = 0;
        state.aiRetryNotBeforeTick = 0L;
        // A parsed decision consumes the batch even when the player has gone offline and the reply
        // is dropped.
        PendingEventBatchRules.consume(state.pendingEvents, batch);
        ServerPlayer player = server.getPlayerList().getPlayer(key.playerId());
        if (player != null) {
            applyReply(server, player, key, state, request, decision);
        }
    }

    private static void applyReply(MinecraftServer server, ServerPlayer player, MindKey key, MindState state,
                                   Request request, JsonObject decision) {
        MindDialogueRules.Capability capability = request.capability();
        UUID mindId = key.mindId();
        // When emotion_intensity is missing or unreadable it is taken as 20, which is below the
        // emphatic threshold.
        int intensity = intValue(decision, "emotion_intensity", 20);
        String modelResponse = stringValue(decision, "response").strip();
        String response = modelResponse;
        // Actions need both the capability and the routing plan to allow them.
        boolean actions = capability.executeActions() && request.executeActions();
        List<String> outcomes = new ArrayList<>();
        if (actions) {
            // Actions run before the line is spoken, so calamity reconciliation can rewrite the
            // text the player sees.
            response = applyActions(player, mindId, state, request, decision, response, outcomes).strip();
        }
        // The line is spoken only when respond is true, the text after actions is non-empty, and
        // the capability permits the response effect.
        if (booleanValue(decision, "respond") && !response.isEmpty()
                && MindDialogueRules.permitsDecisionEffect(capability, "response")) {
            HiveWorldData data = HiveWorldData.get(server.overworld());
            String name = MindIdentityManager.getContextualDisplayName(server, mindId, humanForm(data, mindId));
            player.sendSystemMessage(Component.literal("[" + name + "] " + response)
                    .withStyle(MindReplyStyle.formats(server, mindId, intensity >= EMPHATIC_INTENSITY)));
            state.memory.addHive(response);
            saveConversation(server, key, state);
            if (request.playerChat()) {
                MindHumanizationService.onConversation(player, mindId);
            }
        }
        // Relationship and memory effects apply even when the mind chose not to speak.
        if (MindDialogueRules.permitsDecisionEffect(capability, "relationship")) {
            // The mood becomes a signed affection change scaled by intensity; see moodDelta.
            state.affection.add(moodDelta(stringValue(decision, "mood"), intensity));
            if (booleanValue(decision, "provocation")) {
                state.affection.remove(2.0D);
            }
            saveAffection(server, key, state);
        }
        if (MindDialogueRules.permitsDecisionEffect(capability, "memory")) {
            rememberLongTerm(server, key, stringValue(decision, "memory"));
        }
        // Outcomes are shown after the mind's line. The pending-action update uses the raw model
        // text, not the reconciled one.
        if (actions) {
            reportOutcomes(server, player, key, state, outcomes);
            updatePendingAction(server, state, request, decision, modelResponse);
        }
    }

    // ===================== AI 动作 =====================

    /** 心智按玩家所在位置推算，聊天时玩家就在对话里，位置可信。 */
    private static final double CHAT_TRACKING_CONFIDENCE = 100.0D;
    /**
     * Each scan centre's block box is inflated by this amount in every direction.
     */
    private static final double UNIT_SCAN_RADIUS = 64.0D;

    /** 执行回复里本轮 schema 提供的动作字段；返回（灾厄结果对齐后的）台词，执行结果写进 outcomes。 */
    private static String applyActions(ServerPlayer player, UUID mindId, MindState state, Request request,
                                       JsonObject decision, String response, List<String> outcomes) {
        PromptRouteDecision route = request.decision();
        String meta = stringValue(decision, "meta_decision").strip();
        // A meta decision is processed only when it is present and not NONE, and the route is META
        // or offers the general capability.
        if (!meta.isEmpty() && !"NONE".equalsIgnoreCase(meta) && (route.route() == AIRequestRoute.META
                || MindWishRules.offers(route, AIActionCapability.GENERAL))) {
            MetamorphosisManager.processMetaDecision(meta, player, HiveWorldData.get(player.server.overworld()));
        }
        // A full-width or ASCII question mark means the mind is asking, so its own line is not
        // searched for a unit to summon.
        boolean asking = response.contains("？") || response.contains("?");
        // The resolver weighs units named by the player, units named in the mind's line, and the
        // explicit unit and wish_calamity fields.
        ExplicitSummonActionResolver.Resolution picked = ExplicitSummonActionResolver.resolve(route,
                catalogUnitId(request.playerText()), asking ? "" : catalogUnitId(response),
                stringValue(decision, "unit"), stringValue(decision, "wish_calamity"));
        // A calamity runs only when the route offers that capability; its success or failure is
        // then reflected in the spoken line.
        if (!picked.calamity().isBlank() && MindWishRules.offers(route, AIActionCapability.CALAMITY)) {
            boolean success = deployCalamity(player, mindId, request.playerChat(), picked.calamity(), outcomes);
            response = CalamityResponseReconciliationRules.reconcile(response,
                    SporeEntityCatalog.getLocalizedName(picked.calamity()), success);
        }
        // Summoning uses the unit the resolver picked, which may be blank.
        if (MindWishRules.offers(route, AIActionCapability.SUMMON)) {
            summonUnits(player, mindId, state, decision, picked.unit(), outcomes, request.lowHealth());
        }
        // The remaining wish fields go to MindWishService, and its outcome lines are added to the
        // outcomes list.
        outcomes.addAll(MindWishService.carryOut(player, mindId, state.affection.get(), route,
                new MindWishService.Wishes(stringValue(decision, "wish_item"), intValue(decision, "wish_item_count", 1),
                        stringValue(decision, "wish_buff"), intValue(decision, "wish_buff_level", 1),
                        stringValue(decision, "wish_enchant_id"), intValue(decision, "wish_enchant_level", 1),
                        stringValue(decision, "wish_assassinate"), stringValue(decision, "wish_catch_animal"),
                        booleanValue(decision, "wish_summon_enchanter"), booleanValue(decision, "wish_summon_sacrificer"),
                        booleanValue(decision, "recall_helpers"))));
        return response;
    }

    private static boolean deployCalamity(ServerPlayer player, UUID mindId, boolean playerChat, String calamity,
                                          List<String> outcomes) {
        // The name is qualified into the spore namespace and canonicalized before any lookup.
        String id = SporeUnitCatalog.canonicalizeId(MindWishRules.qualify(calamity, "spore"));
        String name = SporeEntityCatalog.getLocalizedName(id);
        // A refusal is checked before deploying, so a refused request reports that no nutrients
        // were spent.
        String refusal = MindWishService.summonRefusal(id);
        if (refusal != null) {
            outcomes.add("没能召唤灾厄 " + name + "：" + refusal + "，没有消耗养分。");
            return false;
        }
        ServerLevel level = player.serverLevel();
        HiveWorldData hive = HiveWorldData.get(player.server.overworld());
        // Deploys with cost applied; chat origin is passed along.
        CalamityDeploymentService.Runtime.Result result = executeWishCalamity(player, id, false, playerChat);
        if (result == null || !result.success()) {
            // The failure reason is rebuilt from the cooldown, whether a managed womb exists, the
            // mind's points and the configured costs.
            outcomes.add("没能召唤灾厄 " + name + "：" + MindWishRules.calamityRefusal(level.getGameTime(),
                    hive.getCalamityCooldownUntil(mindId), CalamityCultivationRuntime.hasManagedWomb(level, mindId),
                    hive.getMindInfectionPoints(mindId), HiveConfig.COST_CALAMITY_BASE.get(),
                    HiveConfig.CALAMITY_WOMB_MINIMUM_NUTRIENTS.get()) + "，没有消耗养分。");
            return false;
        }
        MindWarAchievementManager.onRequestedCalamitySupportSucceeded(player, playerChat, result);
        // A womb result reports cultivation starting rather than a direct summon, with the cost
        // the deployment reports.
        outcomes.add((CalamityDeploymentService.WOMB_ID.equals(result.unitId())
                ? "灾厄胚胎已在玩家附近开始培育 " + name : "已在玩家附近召唤灾厄 " + name)
                + "（消耗养分 " + result.cost() + "）。");
        return true;
    }

    private static void summonUnits(ServerPlayer player, UUID mindId, MindState state, JsonObject decision,
                                    String unit, List<String> outcomes, boolean lowHealth) {
        // The action label is derived from the action field and whether a unit was named; labels
        // that do not summon stop here.
        String label = MindWishRules.actionLabel(stringValue(decision, "action"), !unit.isBlank());
        if (!MindWishRules.summons(label)) {
            return;
        }
        // A blank unit leaves the id empty, meaning unspecified, and the refusal then depends only
        // on whether summoning is enabled.
        String unitId = unit.isBlank() ? "" : SporeUnitCatalog.canonicalizeId(MindWishRules.qualify(unit, "spore"));
        String refusal = !unitId.isEmpty() ? MindWishService.summonRefusal(unitId)
                : HiveConfig.ENABLE_SUMMON.get() ? null : "服务器关闭了召唤";
        if (refusal != null) {
            outcomes.add("没能召唤子体：" + refusal + "。");
            return;
        }
        ServerLevel level = player.serverLevel();
        HiveWorldData hive = HiveWorldData.get(player.server.overworld());
        long now = level.getGameTime();
        Vec3 target = targetPos(player, decision);
        // Units present before executeAction are recorded so newly deployed ones can be found by
        // difference afterwards.
        Set<UUID> before = new HashSet<>();
        ownUnitsNear(player, mindId, target).forEach(mob -> before.add(mob.getUUID()));
        // Points before the action give the spent cost by subtraction, and the required cost when
        // nothing spawns.
        int pointsBefore = hive.getMindInfectionPoints(mindId);
        double affection = state.affection.get();
        // Count is at least 1 and distance at least 0. Relationship comes from affection: with a
        // threshold of 60, affection 75 is BONDED, 10 is ACQUAINTANCE and -5 is HOSTILE.
        HiveBrain.INSTANCE.executeAction(player, label, stringValue(decision, "role"), unitId,
                Math.max(1, intValue(decision, "count", 1)), Math.max(0, intValue(decision, "distance", 0)),
                affection >= HiveConfig.YANDERE_AFFECTION_THRESHOLD.get() ? PlayerRelationship.BONDED
                        : affection >= 0.0D ? PlayerRelationship.ACQUAINTANCE : PlayerRelationship.HOSTILE,
                HiveBrain.INSTANCE.state(player, mindId),
                new PlayerTrackingState(player.position(), player.getDeltaMovement(), now, CHAT_TRACKING_CONFIDENCE),
                state.affection, target);
        List<Mob> deployed = ownUnitsNear(player, mindId, target).stream()
                .filter(mob -> !before.contains(mob.getUUID())).toList();
        // With no new units, the reason is the calamity cooldown (unless affection reaches the
        // bond threshold), then a shortage of points, then a general failure.
        if (deployed.isEmpty()) {
            int cost = HiveBrain.INSTANCE.getDeploymentCost(unitId.isEmpty() ? null : unitId);
            outcomes.add("没能召唤子体：" + (now < hive.getCalamityCooldownUntil(mindId)
                    && affection < HiveConfig.YANDERE_AFFECTION_THRESHOLD.get() ? "心智仍在灾厄冷却中"
                    : pointsBefore < cost ? "养分不足（每只至少需要 " + cost + "，心智现有 " + pointsBefore + "）"
                    : "没有可调遣的子体或这里无法生成") + "。");
            return;
        }
        // The report names the type of the first new unit, even if several types were deployed.
        String deployedId = String.valueOf(BuiltInRegistries.ENTITY_TYPE.getKey(deployed.get(0).getType()));
        MindWarAchievementManager.onPersonalCombatSupportDeployed(level, mindId, deployedId, deployed.size(), now);
        // lowHealth is true when the batch behind this request contained a PLAYER_LOW_HEALTH
        // event.
        if (lowHealth && label.equals("REINFORCE")) {
            hive.setHasRescued(mindId, true); // 玩家濒危时心智派兵来护：心智救过玩家（羽化的条件之一）
        }
        // The spent cost is never negative; for example, points going from 120 to 90 report 30
        // spent and 90 remaining.
        outcomes.add("已调遣 " + deployed.size() + " 只 " + SporeEntityCatalog.getLocalizedName(deployedId)
                + (target == null ? " 到玩家附近" : " 到目标位置") + "（消耗养分 "
                + Math.max(0, pointsBefore - hive.getMindInfectionPoints(mindId))
                + "，心智剩余 " + hive.getMindInfectionPoints(mindId) + "）。");
    }

    /** 玩家（和 target_pos）附近归属该心智的孢子单位，用来比较 executeAction 前后多出来的子体。 */
    private static List<Mob> ownUnitsNear(ServerPlayer player, UUID mindId, Vec3 target) {
        // Scans around the player, and also around the target when there is one, keeping each unit
        // once by UUID.
        List<Mob> units = new ArrayList<>();
        Set<UUID> seen = new HashSet<>();
        for (Vec3 center : target == null ? List.of(player.position()) : List.of(player.position(), target)) {
            // Alive spore mobs affiliated with this mind are kept; mind entities themselves are
            // excluded.
            for (Mob mob : player.serverLevel().getEntitiesOfClass(Mob.class,
                    new net.minecraft.world.phys.AABB(BlockPos.containing(center)).inflate(UNIT_SCAN_RADIUS),
                    mob -> mob.isAlive() && HiveBrain.isSporeEntity(mob) && !MindIdentityManager.isMindEntity(mob)
                            && mindId.equals(MindAffiliationManager.getAffiliatedMindId(mob)))) {
                if (seen.add(mob.getUUID())) {
                    units.add(mob);
                }
            }
        }
        return units;
    }

    /** target_pos：[x, y, z]、{x, y, z} 或 "x y z"；离玩家太远或无法解析时为 null。 */
    private static Vec3 targetPos(ServerPlayer player, JsonObject decision) {
        // Any malformed value (missing key, non-number, short array) throws inside the try and
        // yields null.
        JsonElement raw = decision.get("target_pos");
        double[] xyz = new double[3];
        try {
            if (raw == null || raw.isJsonNull()) {
                return null;
            } else if (raw.isJsonArray() && raw.getAsJsonArray().size() >= 3) {
                for (int i = 0; i < 3; i++) {
                    xyz[i] = raw.getAsJsonArray().get(i).getAsDouble();
                }
            } else if (raw.isJsonObject()) {
                JsonObject object = raw.getAsJsonObject();
                xyz = new double[] {object.get("x").getAsDouble(), object.get("y").getAsDouble(),
                        object.get("z").getAsDouble()};
            } else {
                // Strings split on whitespace, commas or full-width commas, so "10, 64，-5" becomes
                // (10, 64, -5).
                String[] parts = raw.getAsString().trim().split("[\\s,，]+");
                if (parts.length < 3) {
                    return null;
                }
                for (int i = 0; i < 3; i++) {
                    xyz[i] = Double.parseDouble(parts[i]);
                }
            }
        } catch (RuntimeException ignored) {
            return null;
        }
        Vec3 target = new Vec3(xyz[0], xyz[1], xyz[2]);
        // Targets farther from the player than MindWishRules.MAX_TARGET_DISTANCE are rejected as
        // null.
        return target.distanceTo(player.position()) <= MindWishRules.MAX_TARGET_DISTANCE ? target : null;
    }

    /** 玩家原话或台词里唯一点名的孢子实体 ID。 */
    private static String catalogUnitId(String text) {
        // Blank text, or a match outside the spore namespace, gives an empty string.
        String id = text == null || text.isBlank() ? null : SporeEntityCatalog.fuzzyMatchId(text);
        return id != null && id.startsWith("spore:") ? id : "";
    }

    /** 每个执行结果都告诉玩家，并作为“系统”一行记进对话记忆，下一轮提示词里心智能看到。 */
    private static void reportOutcomes(MinecraftServer server, ServerPlayer player, MindKey key, MindState state,
                                       List<String> outcomes) {
        // Each outcome is shown as a grey system line and stored as a 系统 turn tagged as an action
        // result.
        for (String outcome : outcomes) {
            player.sendSystemMessage(Component.literal("§7[系统] " + outcome));
            state.memory.restoreTurn("系统", "【动作结果】" + outcome);
        }
        // The conversation is persisted only when there was at least one outcome.
        if (!outcomes.isEmpty()) {
            saveConversation(server, key, state);
        }
    }

    /** 动作轮之后：心智缺参数追问时记下待续的多轮动作，执行了或没追问时清掉。 */
    private static void updatePendingAction(MinecraftServer server, MindState state, Request request,
                                            JsonObject decision, String modelResponse) {
        // Only ACTION-route requests can start, continue or clear a pending multi-turn action.
        if (request.decision().route() != AIRequestRoute.ACTION) {
            return;
        }
        long now = server.overworld().getGameTime();
        boolean payload = hasActionPayload(decision);
        // A transaction from the rules takes priority; otherwise, when the model asked about a
        // capability, a new WAITING_VALUE transaction starts; otherwise the pending action is
        // cleared.
        PendingActionTransaction next = PendingActionTransactionRules.afterModelResponse(request.decision(), payload,
                modelResponse, now);
        AIActionCapability asked = PendingActionIntentRules.pendingCapabilityAfterResponse(request.decision(), payload,
                modelResponse);
        state.pendingAction = next != null ? next
                : asked == null ? null : PendingActionTransaction.start(asked, PendingActionStage.WAITING_VALUE, now);
    }

    private static boolean hasActionPayload(JsonObject decision) {
        // Any non-blank wish or unit field counts as a payload.
        for (String field : new String[] {"unit", "wish_item", "wish_buff", "wish_enchant_id", "wish_calamity",
                "wish_assassinate", "wish_catch_animal"}) {
            if (!stringValue(decision, field).isBlank()) {
                return true;
            }
        }
        String action = stringValue(decision, "action").trim().toUpperCase(Locale.ROOT);
        // So do the three boolean flags, or any action other than OBSERVE or TAUNT; a blank action
        // counts as none.
        return booleanValue(decision, "wish_summon_enchanter") || booleanValue(decision, "wish_summon_sacrificer")
                || booleanValue(decision, "recall_helpers")
                || !action.isEmpty() && !action.equals("OBSERVE") && !action.equals("TAUNT");
    }

    private static Request buildRequest(MinecraftServer server, ServerPlayer player, MindKey key, MindState state,
                                        List<HiveEvent> batch, long now) {
        ServerLevel overworld = server.overworld();
        HiveWorldData data = HiveWorldData.get(overworld);
        MultiMindWorldData multi = MultiMindWorldData.get(overworld);
        UUID mindId = key.mindId();
        // Archived or permanently dead minds get no request, and dispatch discards their batch.
        boolean archived = multi.isArchived(mindId);
        if (archived || data.isPermanentlyDead(mindId)) {
            return null;
        }
        UUID activeMind = MindIdentityManager.resolveActiveMind(player);
        boolean human = humanForm(data, mindId);
        // The capability depends on whether this mind is the player's active mind.
        MindDialogueRules.Capability capability = MindDialogueRules.capabilityFor(activeMind, mindId);
        // Lifecycle rules downgrade the request to dialogue only, for example while the mind
        // hibernates or while its body is unavailable.
        if (!MindLifecycleRules.canExecuteWorldActions(mindId.equals(activeMind), archived, false,
                data.getHibernationUntil(mindId) > now, human, data.isMindGirlDormant(mindId),
                data.hasTrackedProto(mindId))) {
            capability = MindDialogueRules.dialogueOnly();
        }
        boolean executeActions = capability.executeActions();

        String playerText = "";
        boolean lowHealth = false;
        List<String> eventDescriptions = new ArrayList<>();
        // If several chat events are batched, the last one's words are used as the player text.
        for (HiveEvent event : batch) {
            lowHealth |= event.type() == HiveEvent.Type.PLAYER_LOW_HEALTH;
            eventDescriptions.add(event.description());
            if (event.type() == HiveEvent.Type.PLAYER_CHAT) {
                playerText = playerChatText(event.description());
            }
        }
        int metaState = data.getMetaState(mindId);
        // The metamorphosis phase runs from STATE_AWAITING to STATE_HATCHING inclusive, and only
        // applies when actions are allowed.
        boolean metaPhase = executeActions && metaState >= MetamorphosisManager.STATE_AWAITING
                && metaState <= MetamorphosisManager.STATE_HATCHING;
        PromptRouter.RouteInput input = new PromptRouter.RouteInput(
                executeActions && metaState == MetamorphosisManager.STATE_AWAITING, executeActions, lowHealth,
                playerText, eventDescriptions);
        PromptRouteDecision decision = PromptRouter.route(input);

        String botName = human ? "心智娘" : "心智";
        String recent = state.memory.toPrompt(botName);
        boolean playerChat = batch.stream().anyMatch(event -> event.type() == HiveEvent.Type.PLAYER_CHAT);
        // Pending-action routing is only allowed when actions are on and the mind is outside the
        // metamorphosis phase.
        decision = resolvePendingAction(state, decision, executeActions && !metaPhase, playerChat, now, playerText,
                recent);
        List<String> memories = longTermMemories(data, key);
        // Memories are ranked against the player text, the event descriptions and the recent
        // dialogue, up to the routing limit.
        List<String> selected = LongTermMemorySelector.select(memories, playerText, eventDescriptions, recent,
                decision.route(), TokenRoutingIntegrationRules.MEMORY_SELECTION_LIMIT);
        TokenRoutingIntegrationRules.RequestPlan plan = TokenRoutingIntegrationRules.composeResolved(input, decision,
                TokenRoutingIntegrationRules.CATALOG_TOP_K, memories.size(), selected.size(), 0);

        // The relation context for this mind is rebuilt on every request, from current relations
        // and archived minds.
        MindRelationContextCache.put(mindId, MindRelationContextBuilder.build(mindId, multi.getRelationsFor(mindId),
                multi.getArchivedMindIds(), data::getMindName, now));

        StringBuilder prompt = new StringBuilder();
        // In the metamorphosis phase, the override prompt replaces the context, conversation and
        // memory sections.
        if (metaPhase) {
            prompt.append(MetamorphosisManager.buildOverridePrompt(player, state.memory, data)).append('\n');
        } else {
            appendContext(prompt, server, player, data, mindId, state, human);
            prompt.append(CONVERSATION_MARKER).append('\n').append(recent).append('\n');
            prompt.append(MEMORY_MARKER).append('\n');
            if (selected.isEmpty()) {
                prompt.append("暂无与当前话题相关的长期记忆。\n");
            }
            selected.forEach(memory -> prompt.append("- ").append(memory).append('\n'));
            prompt.append('\n');
        }
        prompt.append(CURRENT_EVENTS).append('\n');
        for (HiveEvent event : batch) {
            // Descriptions that already begin with 【 are used as they are; others go through
            // toPromptLine.
            prompt.append("- ").append(event.description().startsWith("【")
                    ? event.description() : event.toPromptLine()).append('\n');
        }
        if (!executeActions) {
            prompt.append('\n').append(BACKGROUND_DIALOGUE_ONLY_MARKER).append('\n')
                    .append("你不是玩家当前连接的心智，或当前无法执行世界动作：只能说话、记忆和调整关系，")
                    .append("不得答应、描述或声称执行任何召唤、许愿、部署或其他世界动作。\n");
        }
        if (!metaPhase) {
            appendRules(prompt, plan);
        }
        // The unit catalog is included only when the plan asks for it, narrowed to the top entries
        // matching the player text.
        if (plan.includeCatalog()) {
            SporeEntityCatalog.CatalogSelection catalog =
                    SporeEntityCatalog.selectAiCatalog(playerText, TokenRoutingIntegrationRules.CATALOG_TOP_K);
            if (!catalog.text().isBlank()) {
                prompt.append('\n').append(catalog.text().strip()).append('\n');
            }
        }
        // The plan's options, action flag and decision are used rather than the local values,
        // since the plan may adjust them.
        return new Request(prompt.toString(), plan.options(), capability, plan.executeActions(), playerChat,
                plan.decision(), playerText, lowHealth);
    }

    /**
     * 多轮动作：玩家这句话若是在补充上一轮追问的参数，把路由升级为那项动作。
     * 先看本心智与玩家之间记着的事务；没有事务时（例如重启后）再从最近对话的形态判断。
     */
    private static PromptRouteDecision resolvePendingAction(MindState state, PromptRouteDecision decision,
                                                            boolean executeActions, boolean playerChat, long now,
                                                            String playerText, String recent) {
        // The coordinator decides whether a stored transaction applies to this turn and returns
        // the next transaction, which may be null.
        PendingActionRoutingCoordinator.Result resolved = PendingActionRoutingCoordinator.resolve(decision,
                state.pendingAction, executeActions, playerChat, now, playerText, recent);
        state.pendingAction = resolved.nextTransaction();
        // The fallback runs only for a player chat with actions allowed, on a plain DIALOGUE
        // route, and when no stored transaction was used.
        if (resolved.usedExplicitPending() || !executeActions || !playerChat
                || resolved.decision().route() != AIRequestRoute.DIALOGUE) {
            return resolved.decision();
        }
        // The recent dialogue is wrapped in the same markers as the prompt, so the detector sees
        // the layout it expects.
        AIActionCapability followUp = ActionFollowUpPromptResolver.detect(
                CONVERSATION_MARKER + "\n" + recent + "\n" + MEMORY_MARKER,
                new AIRequestOptions(AIRequestRoute.DIALOGUE, 1, 0, 0, 0, 0L));
        // A detected follow-up upgrades the route to an action for that capability.
        return followUp == null ? resolved.decision() : PromptRouteDecision.action(followUp);
    }

    private static void appendContext(StringBuilder prompt, MinecraftServer server, ServerPlayer player,
                                      HiveWorldData data, UUID mindId, MindState state, boolean human) {
        String mindName = MindIdentityManager.getContextualDisplayName(server, mindId, human);
        // The generic personality comes first; the note tells the model that the personality layer
        // rendered later takes priority.
        prompt.append(new HivePersonality().prompt())
                .append("以上是心智的通用身份与说话习惯；具体性格与强度以下方的人格表达层说明为准。\n\n");
        prompt.append("【当前心智事实】\n")
                .append("心智：").append(mindName).append("（").append(MindIdentityManager.shortId(mindId)).append("）\n")
                .append("当前形态：").append(human ? "心智娘躯体" : "Proto 核心").append('\n')
                .append(data.getLifeStatus(mindId)).append('\n')
                .append(data.deathPrompt(mindId)).append('\n')
                .append("当前心智可用养分：").append(data.getMindInfectionPoints(mindId)).append('\n');
        prompt.append(MindDialogueIdentityFacts.participants(mindName, player.getName().getString())).append('\n');
        prompt.append(PlayerHomeSavedData.get(server.overworld()).buildPrompt(player)).append('\n');
        MindPersonalitySavedData personalities = MindPersonalitySavedData.get(server.overworld());
        // MIND_GIRL needs human form and not dormant; PROTO needs non-human form with a tracked
        // proto; anything else, including a dormant human form, is BODY_UNAVAILABLE.
        MindPersonalityPromptPolicy.FormContext form = human && !data.isMindGirlDormant(mindId)
                ? MindPersonalityPromptPolicy.FormContext.MIND_GIRL
                : !human && data.hasTrackedProto(mindId)
                ? MindPersonalityPromptPolicy.FormContext.PROTO
                : MindPersonalityPromptPolicy.FormContext.BODY_UNAVAILABLE;
        prompt.append(MindPersonalityPromptPolicy.render(personalities.profile(mindId),
                personalities.styleTraits(mindId), personalities.advancedScript(mindId),
                state.affection.stage(), form)).append('\n');
        prompt.append(state.affection.toPrompt()).append('\n');
    }

    private static void appendRules(StringBuilder prompt, TokenRoutingIntegrationRules.RequestPlan plan) {
        // Shared rules come first, then numbered rules for the route; the output schema is always
        // written last.
        prompt.append('\n').append(BEHAVIOR_MARKER).append('\n')
                .append("- 只依据上面的事实、对话和事件说话，不编造没有发生的事情、实体、资源或结果。\n")
                .append("- 没有值得回应的内容时设 respond=false 并保持 response 为空；回应时 response 只写角色台词，一到两句口语。\n")
                .append("- mood 取 CALM、HAPPY、AFFECTIONATE、PLAYFUL、SHY、JEALOUS、SAD、ANGRY、AFRAID、DISGUSTED 之一，emotion_intensity 为 0-100。\n")
                .append("- provocation：只有玩家这一轮在挑衅、侮辱或激将你时才为 true。\n")
                .append("- memory：只有出现值得长期记住的新事实（玩家的名字、承诺、喜好、重要经历）时写一句第三人称短句，否则留空。\n");
        AIRequestRoute route = plan.decision().route();
        if (route == AIRequestRoute.DIALOGUE) {
            prompt.append(DIALOGUE_RULE_1).append(DIALOGUE_RULE_2);
        } else if (route == AIRequestRoute.META) {
            prompt.append("1. 当前处于命运抉择阶段：根据玩家刚才的话填写 meta_decision，不确定时保持 NONE。\n");
        } else {
            prompt.append("1. 玩家这一轮明确提出了请求：只能使用下方 schema 中提供的动作字段，缺少必要参数时用 response 追问，并保持对应字段为空/false。\n")
                    .append("2. 动作由服务器执行和校验；台词只表达态度与意愿，不得声称已经完成。\n");
            // The action vocabulary is explained only when the schema actually offers an action
            // field.
            if (plan.schema().contains("\"action\"")) {
                prompt.append("3. action 取 OBSERVE（不召唤）、SCOUT（侦察）、STALK（跟踪）、REINFORCE（召唤护卫到玩家身边）、ASSAULT（进攻 target_pos 或玩家附近）之一；")
                        .append("target_pos 为 [x, y, z] 或 null，召唤与许愿都从心智养分里支付。\n");
            }
        }
        prompt.append("【最终输出】\n只返回一个 JSON 对象：\n").append(plan.schema()).append('\n');
    }

    // ===================== 状态、记忆与好感 =====================

    private static MindState state(MinecraftServer server, MindKey key) {
        // Loads lazily and caches the result, so later calls for the key share one MindState.
        return MINDS.computeIfAbsent(key, ignored -> load(server, key));
    }

    private static MindState load(MinecraftServer server, MindKey key) {
        HiveWorldData data = HiveWorldData.get(server.overworld());
        MindState state = new MindState(data.getStoredAffection(key.mindId(), key.playerId(),
                HiveConfig.INITIAL_AFFECTION.get()));
        // Restores saved turns in order and skips blank messages.
        ListTag conversation = data.getPlayerMemory(key.mindId(), key.playerId()).getList("Conversation", Tag.TAG_COMPOUND);
        for (int i = 0; i < conversation.size(); i++) {
            CompoundTag turn = conversation.getCompound(i);
            String message = turn.getString("Message");
            if (!message.isBlank()) {
                state.memory.restoreTurn(turn.getString("Speaker"), message);
            }
        }
        return state;
    }

    /**
     * The whole conversation list is rewritten on every save.
     */
    private static void saveConversation(MinecraftServer server, MindKey key, MindState state) {
        HiveWorldData data = HiveWorldData.get(server.overworld());
        CompoundTag memory = data.getPlayerMemory(key.mindId(), key.playerId());
        ListTag conversation = new ListTag();
        String lastHive = null;
        for (ConversationMemory.Turn turn : state.memory.getTurns()) {
            CompoundTag entry = new CompoundTag();
            entry.putString("Speaker", turn.speaker());
            entry.putString("Message", turn.message());
            conversation.add(entry);
            // LastMessage is set to the latest turn whose speaker is HIVE; if there is none, the
            // previous value stays.
            if ("HIVE".equals(turn.speaker())) {
                lastHive = turn.message();
            }
        }
        memory.put("Conversation", conversation);
        if (lastHive != null) {
            memory.putString("LastMessage", lastHive);
        }
        data.setPlayerMemory(key.mindId(), key.playerId(), memory);
    }

    private static List<String> longTermMemories(HiveWorldData data, MindKey key) {
        // Reads the stored string list in order, oldest first.
        ListTag stored = data.getPlayerMemory(key.mindId(), key.playerId()).getList("LongTermMemory", Tag.TAG_STRING);
        List<String> memories = new ArrayList<>(stored.size());
        for (int i = 0; i < stored.size(); i++) {
            memories.add(stored.getString(i));
        }
        return memories;
    }

    private static void rememberLongTerm(MinecraftServer server, MindKey key, String memory) {
        // Control characters become spaces before stripping, so a multi-line memory is stored on
        // one line.
        String fact = memory == null ? "" : memory.replaceAll("[\\p{Cntrl}]", " ").strip();
        if (fact.isEmpty()) {
            return;
        }
        HiveWorldData data = HiveWorldData.get(server.overworld());
        List<String> memories = longTermMemories(data, key);
        // Exact duplicates are ignored.
        if (memories.contains(fact)) {
            return;
        }
        memories.add(fact);
        // Walks from the oldest entry and removes non-critical ones until the size is back at the
        // limit. With 41 entries where the first is critical and the second is not, the second is
        // removed.
        Iterator<String> oldest = memories.iterator();
        while (memories.size() > LONG_TERM_MEMORY_LIMIT && oldest.hasNext()) {
            if (!isCriticalMemory(oldest.next())) {
                oldest.remove();
            }
        }
        ListTag stored = new ListTag();
        memories.forEach(entry -> stored.add(StringTag.valueOf(entry)));
        CompoundTag tag = data.getPlayerMemory(key.mindId(), key.playerId());
        tag.put("LongTermMemory", stored);
        data.setPlayerMemory(key.mindId(), key.playerId(), tag);
    }

    private static boolean isCriticalMemory(String memory) {
        // An entry containing any of these phrases is never evicted.
        return memory.contains("绝不遗忘") || memory.contains("永远记住") || memory.contains("永久记忆");
    }

    private static void saveAffection(MinecraftServer server, MindKey key, MindState state) {
        HiveWorldData data = HiveWorldData.get(server.overworld());
        // The favored player is recomputed as the highest stored affection over every player of
        // this mind; on a tie, the first entry seen wins because of the strict comparison.
        data.setStoredAffection(key.mindId(), key.playerId(), state.affection.get());
        UUID favored = null;
        double best = Double.NEGATIVE_INFINITY;
        for (Map.Entry<UUID, Double> entry : data.getAffectionsForMind(key.mindId()).entrySet()) {
            if (entry.getValue() > best) {
                best = entry.getValue();
                favored = entry.getKey();
            }
        }
        if (favored == null) {
            return;
        }
        if (!favored.equals(data.getFavoredPlayer(key.mindId()))) {
            data.setFavoredPlayer(key.mindId(), favored);
        }
        // For the primary mind, the global current favored player is also updated, and the first
        // master is set once if it is still empty.
        if (data.isPrimaryMind(key.mindId())) {
            if (!favored.equals(data.getCurrentFavored())) {
                data.setCurrentFavored(favored);
            }
            if (data.getFirstMaster() == null) {
                data.setFirstMaster(favored);
            }
        }
    }

    private static double moodDelta(String mood, int intensity) {
        // Unknown or missing moods give 0; LOVE is accepted as a synonym for AFFECTIONATE.
        double base = switch (mood == null ? "" : mood.trim().toUpperCase(Locale.ROOT)) {
            case "AFFECTIONATE", "LOVE" -> 1.2D;
            case "HAPPY", "SHY" -> 0.8D;
            case "PLAYFUL" -> 0.4D;
            case "JEALOUS", "SAD" -> -0.3D;
            case "ANGRY" -> -1.0D;
            case "DISGUSTED" -> -1.2D;
            default -> 0.0D;
        };
        // Intensity is clamped to 0..100, giving a factor of 0.5 to 1.5: HAPPY at 70 gives 0.8 ×
        // 1.2 = 0.96, and ANGRY at 100 gives -1.5.
        return base * (0.5D + Math.max(0, Math.min(100, intensity)) / 100.0D);
    }

    private static boolean canUseOrdinaryChat(MinecraftServer server, UUID mindId) {
        HiveWorldData data = HiveWorldData.get(server.overworld());
        long now = server.overworld().getGameTime();
        // Ordinary chat depends on the archived and dead flags, native recovery, and whether a
        // respawn is still pending.
        return MindLifecycleRules.canUseOrdinaryChat(MultiMindWorldData.get(server.overworld()).isArchived(mindId),
                data.isPermanentlyDead(mindId), data.isNativeRecoveryActive(mindId), data.getRespawnAt(mindId) > now);
    }

    private static boolean humanForm(HiveWorldData data, UUID mindId) {
        // Human form means either a humanoid body stage or the human metamorphosis state.
        return data.getBodyStage(mindId) == MindBodyStage.HUMANOID || data.getMetaState(mindId) == MetamorphosisManager.STATE_HUMAN;
    }

    private static String playerChatText(String description) {
        // For example, 【玩家主动交流】玩家说：“你好” gives 你好; descriptions without the prefix give an empty
        // string.
        if (description == null || !description.startsWith(PLAYER_CHAT_PREFIX)) {
            return "";
        }
        String text = description.substring(PLAYER_CHAT_PREFIX.length());
        return text.endsWith("”") ? text.substring(0, text.length() - 1) : text;
    }

    // ===================== 回复解析 =====================

    private static JsonObject parseDecision(String raw) {
        // Accepts either a chat-completions envelope or the decision object itself.
        JsonObject root = parseObject(raw);
        if (root == null) {
            return null;
        }
        try {
            // In an envelope, the first choice's message content is parsed again as an object,
            // without the respond/response check used for a bare object.
            if (root.has("choices") && root.get("choices").isJsonArray() && !root.getAsJsonArray("choices").isEmpty()) {
                JsonObject message = root.getAsJsonArray("choices").get(0).getAsJsonObject().getAsJsonObject("message");
                return message == null || !message.has("content") ? null : parseObject(message.get("content").getAsString());
            }
        } catch (RuntimeException ignored) {
            return null;
        }
        // A bare object must contain respond or response to count as a decision.
        return root.has("respond") || root.has("response") ? root : null;
    }

    /**
     * Parses from the first { to the last }, so prose or code fences around the JSON are ignored.
     */
    private static JsonObject parseObject(String text) {
        if (text == null || text.isBlank()) {
            return null;
        }
        int start = text.indexOf('{');
        int end = text.lastIndexOf('}');
        if (start < 0 || end <= start) {
            return null;
        }
        try {
            JsonElement element = JsonParser.parseString(text.substring(start, end + 1));
            return element.isJsonObject() ? element.getAsJsonObject() : null;
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Non-primitive values give an empty string; numbers and booleans come back as their text.
     */
    private static String stringValue(JsonObject object, String name) {
        try {
            JsonElement value = object.get(name);
            return value == null || !value.isJsonPrimitive() ? "" : value.getAsString();
        } catch (RuntimeException ignored) {
            return "";
        }
    }

    /**
     * Gson reads a string primitive with Boolean.parseBoolean, so "true" is true and "1" is false.
     */
    private static boolean booleanValue(JsonObject object, String name) {
        try {
            JsonElement value = object.get(name);
            return value != null && value.isJsonPrimitive() && value.getAsBoolean();
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * A number 70.5 reads as 70, while the string "70.5" fails to parse and gives the fallback.
     */
    private static int intValue(JsonObject object, String name, int fallback) {
        try {
            JsonElement value = object.get(name);
            return value == null || !value.isJsonPrimitive() ? fallback : value.getAsInt();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }
}
