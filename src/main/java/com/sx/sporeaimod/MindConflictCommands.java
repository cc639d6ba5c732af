/*
 * Registers the Brigadier "conflict" command subtree and runs each subcommand against relation
 * records kept in the overworld's MultiMindWorldData. Each handler turns its text arguments into
 * mind UUIDs through MindCommandResolver, or uses the player's active mind for a bare status. On
 * any failure it sends a message and returns 0; otherwise it reads or writes the record and
 * returns 1. Handlers that change a relation then clear MindRelationContextCache for both minds. A
 * static set of player UUIDs, toggled by debug on/off, decides who receives sendDebug messages
 * from anywhere in the server.
 */
package com.sx.sporeaimod;

import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Command tree for inspecting and administering the mind-relation simulation.
 *
 * <p>Minds are resolved through {@link MindCommandResolver}.  Dynamic edits of relations involving
 * ARCHIVED minds are rejected; only explicit war/truce/reset administration touches them.</p>
 */
public final class MindConflictCommands {

    /**
     * UUIDs of players who ran "debug on"; the concurrent set lets sendDebug be called from other
     * code while commands edit it. Nothing in this class saves it, and clearRuntimeDebug empties
     * it.
     */
    private static final Set<UUID> DEBUG_ADMINS = ConcurrentHashMap.newKeySet();

    /**
     * Static-only holder; never instantiated.
     */
    private MindConflictCommands() {
    }

    /**
     * Builds the {@code conflict} command subtree.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> build() {
        // Every branch except status requires permission level 2, so ordinary players can only
        // query status.
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal("conflict");

        // Without an argument, status reports on the executing player's active mind; with one, on
        // any resolvable mind.
        root.then(Commands.literal("status")
                .executes(context -> status(context.getSource(), null))
                .then(Commands.argument("mind", StringArgumentType.string())
                        .executes(context -> status(context.getSource(), StringArgumentType.getString(context, "mind")))));

        // StringArgumentType.string() accepts quoted text, so mind names containing spaces can be
        // passed as "name with spaces".
        root.then(Commands.literal("inspect")
                .requires(source -> source.hasPermission(2))
                .then(Commands.argument("mindA", StringArgumentType.string())
                        .then(Commands.argument("mindB", StringArgumentType.string())
                                .executes(context -> inspect(
                                        context.getSource(),
                                        StringArgumentType.getString(context, "mindA"),
                                        StringArgumentType.getString(context, "mindB")))))
        );

        root.then(Commands.literal("history")
                .requires(source -> source.hasPermission(2))
                .then(Commands.argument("mindA", StringArgumentType.string())
                        .then(Commands.argument("mindB", StringArgumentType.string())
                                .executes(context -> history(
                                        context.getSource(),
                                        StringArgumentType.getString(context, "mindA"),
                                        StringArgumentType.getString(context, "mindB")))))
        );

        // Brigadier enforces each range before setValue runs, so an out-of-range value such as
        // tension 150 never reaches the record; attitude alone allows negatives down to -100.
        root.then(Commands.literal("set")
                .requires(source -> source.hasPermission(2))
                .then(Commands.argument("mindA", StringArgumentType.string())
                        .then(Commands.argument("mindB", StringArgumentType.string())
                                .then(numericField("tension", 0.0D, 100.0D, RelationField.TENSION))
                                .then(numericField("territory", 0.0D, 100.0D, RelationField.TERRITORY))
                                .then(numericField("attitude", -100.0D, 100.0D, RelationField.ATTITUDE))
                                .then(numericField("jealousy", 0.0D, 100.0D, RelationField.JEALOUSY))))
        );

        // eventType uses word(), a single unquoted token, which parseEventType then matches
        // case-insensitively against the enum.
        root.then(Commands.literal("event")
                .requires(source -> source.hasPermission(2))
                .then(Commands.argument("mindA", StringArgumentType.string())
                        .then(Commands.argument("mindB", StringArgumentType.string())
                                .then(Commands.argument("eventType", StringArgumentType.word())
                                        .executes(context -> applyEvent(
                                                context.getSource(),
                                                StringArgumentType.getString(context, "mindA"),
                                                StringArgumentType.getString(context, "mindB"),
                                                StringArgumentType.getString(context, "eventType")))))));

        // war and truce share adminStateOverride and, unlike set and event, do not check the
        // archive flag, so they also work on archived minds.
        root.then(Commands.literal("war")
                .requires(source -> source.hasPermission(2))
                .then(Commands.argument("mindA", StringArgumentType.string())
                        .then(Commands.argument("mindB", StringArgumentType.string())
                                .executes(context -> adminStateOverride(
                                        context.getSource(),
                                        StringArgumentType.getString(context, "mindA"),
                                        StringArgumentType.getString(context, "mindB"),
                                        MindRelationState.CONFLICT)))));

        root.then(Commands.literal("truce")
                .requires(source -> source.hasPermission(2))
                .then(Commands.argument("mindA", StringArgumentType.string())
                        .then(Commands.argument("mindB", StringArgumentType.string())
                                .executes(context -> adminStateOverride(
                                        context.getSource(),
                                        StringArgumentType.getString(context, "mindA"),
                                        StringArgumentType.getString(context, "mindB"),
                                        MindRelationState.TRUCE)))));

        // "reset all" wipes every relation and related runtime state, while "reset <mindA>
        // <mindB>" clears one pair only.
        root.then(Commands.literal("reset")
                .requires(source -> source.hasPermission(2))
                .then(Commands.literal("all")
                        .executes(context -> resetAll(context.getSource())))
                .then(Commands.argument("mindA", StringArgumentType.string())
                        .then(Commands.argument("mindB", StringArgumentType.string())
                                .executes(context -> resetPair(
                                        context.getSource(),
                                        StringArgumentType.getString(context, "mindA"),
                                        StringArgumentType.getString(context, "mindB")))))
        );

        // Debug hints are toggled per player, not globally; each admin opts in separately.
        root.then(Commands.literal("debug")
                .requires(source -> source.hasPermission(2))
                .then(Commands.literal("on")
                        .executes(context -> setDebug(context.getSource(), true)))
                .then(Commands.literal("off")
                        .executes(context -> setDebug(context.getSource(), false)))
        );

        return root;
    }

    /**
     * Builds "<name> <value>" with the given bounds; the executor reads "mindA" and "mindB" from
     * the context, so this node must be attached beneath arguments with exactly those names.
     */
    private static com.mojang.brigadier.builder.ArgumentBuilder<CommandSourceStack, ?> numericField(
            String name, double min, double max, RelationField field
    ) {
        return Commands.literal(name)
                .then(Commands.argument("value", DoubleArgumentType.doubleArg(min, max))
                        .executes(context -> setValue(
                                context.getSource(),
                                StringArgumentType.getString(context, "mindA"),
                                StringArgumentType.getString(context, "mindB"),
                                field,
                                DoubleArgumentType.getDouble(context, "value"))));
    }

    /**
     * Shows the subject's single most significant relation plus up to three human-readable
     * reasons; the absence of any record counts as success.
     */
    private static int status(CommandSourceStack source, String mindQuery) {
        // A null query means no argument was given, so the executing player's active mind is used;
        // both lookups send their own failure message before returning null.
        UUID mindId = mindQuery == null ? activeMind(source) : resolveMind(source, mindQuery);
        if (mindId == null) {
            return 0;
        }
        MultiMindWorldData data = MultiMindWorldData.get(source.getServer().overworld());
        // Picks the relation with the highest severity, then the most recent state change; see
        // selectStatusRelation.
        MindRelationRecord relation = selectStatusRelation(data, mindId);
        String subject = displayMind(source.getServer(), mindId);
        if (relation == null) {
            source.sendSuccess(() -> Component.literal("§d[心智关系] " + subject + "：§7中立；暂无已记录的主要矛盾。"), false);
            return 1;
        }

        UUID opponent = otherMind(relation, mindId);
        String opponentName = displayMind(source.getServer(), opponent);
        String state = stateName(relation.state());
        // Only the subject's archive flag is shown; the opponent being archived adds no suffix.
        boolean archived = data.isArchived(mindId);
        String suffix = archived ? " §8[已归档历史]" : "";
        source.sendSuccess(() -> Component.literal("§d[心智关系] " + subject + " ↔ " + opponentName + "：§f" + state + suffix), false);

        List<String> reasons = statusReasons(relation, mindId, opponent, opponentName);
        // statusReasons already caps at three; the min also keeps this loop within bounds of a
        // shorter list.
        for (int i = 0; i < Math.min(3, reasons.size()); i++) {
            String line = "§7  " + (i + 1) + ". " + reasons.get(i);
            source.sendSuccess(() -> Component.literal(line), false);
        }
        return 1;
    }

    /**
     * Dumps the raw numeric state of one pair in both directions, plus the remaining
     * war-qualification and truce times.
     */
    private static int inspect(CommandSourceStack source, String mindAQuery, String mindBQuery) {
        Pair pair = resolvePair(source, mindAQuery, mindBQuery);
        if (pair == null) {
            return 0;
        }
        MultiMindWorldData data = MultiMindWorldData.get(source.getServer().overworld());
        MindRelationRecord relation = data.getRelation(pair.first(), pair.second());
        // A pair with no stored record is reported as NEUTRAL with zero pressure rather than as an
        // error.
        if (relation == null) {
            source.sendSuccess(() -> Component.literal("§d[心智关系/Inspect] 未保存该 Pair；等价于 NEUTRAL / 0 压力。"), false);
            return 1;
        }
        String a = displayMind(source.getServer(), pair.first());
        String b = displayMind(source.getServer(), pair.second());
        long now = source.getLevel().getGameTime();
        // Deadlines are absolute game ticks, so remaining time is deadline minus now, clamped at
        // zero: warQualifiedUntil 1200 at tick 1000 gives 200 ticks, shown as "10.0s"; an expired
        // deadline shows "0s".
        long qualification = Math.max(0L, relation.warQualifiedUntil() - now);
        long truce = Math.max(0L, relation.truceUntil() - now);
        source.sendSuccess(() -> Component.literal("§d[心智关系/Inspect] " + a + " ↔ " + b
                + " state=" + relation.state().name()
                + ", tension=" + format(relation.tension())
                + ", territory=" + format(relation.territorialPressure())), false);
        // Attitude and jealousy are directional, so each is read twice with the argument order
        // swapped: first line A toward B, second line B toward A.
        source.sendSuccess(() -> Component.literal("§7A→B attitude=" + format(relation.attitudeToward(pair.first(), pair.second()))
                + ", jealousy=" + format(relation.jealousyToward(pair.first(), pair.second()))), false);
        source.sendSuccess(() -> Component.literal("§7B→A attitude=" + format(relation.attitudeToward(pair.second(), pair.first()))
                + ", jealousy=" + format(relation.jealousyToward(pair.second(), pair.first()))), false);
        source.sendSuccess(() -> Component.literal("§7warQualification=" + ticksText(qualification)
                + ", truceRemaining=" + ticksText(truce)), false);
        MajorRelationEvent latest = latestEvent(relation);
        if (latest != null) {
            source.sendSuccess(() -> Component.literal("§7latest=" + latest.reason() + " @" + latest.gameTime()), false);
        }
        return 1;
    }

    /**
     * Lists at most five major events for the pair, newest first.
     */
    private static int history(CommandSourceStack source, String mindAQuery, String mindBQuery) {
        Pair pair = resolvePair(source, mindAQuery, mindBQuery);
        if (pair == null) {
            return 0;
        }
        MultiMindWorldData data = MultiMindWorldData.get(source.getServer().overworld());
        MindRelationRecord relation = data.getRelation(pair.first(), pair.second());
        if (relation == null || relation.majorEvents().isEmpty()) {
            source.sendSuccess(() -> Component.literal("§8[心智关系/History] 没有重大关系历史。"), false);
            return 1;
        }
        // Sorting a copy leaves the record's own event list in its stored order.
        List<MajorRelationEvent> events = new ArrayList<>(relation.majorEvents());
        events.sort(Comparator.comparingLong(MajorRelationEvent::gameTime).reversed());
        source.sendSuccess(() -> Component.literal("§d[心智关系/History] 最近重大事件（最多 5 条）："), false);
        for (MajorRelationEvent event : events.stream().limit(5L).toList()) {
            // Events may carry no source or target mind; those sides print as "?".
            String from = event.sourceMindId() == null ? "?" : displayMind(source.getServer(), event.sourceMindId());
            String to = event.targetMindId() == null ? "?" : displayMind(source.getServer(), event.targetMindId());
            String line = "§7- " + event.reason() + " | " + from + " → " + to + " | tick=" + event.gameTime();
            source.sendSuccess(() -> Component.literal(line), false);
        }
        return 1;
    }

    /**
     * Overwrites one numeric field of a pair, creating the record if needed, then persists and
     * invalidates cached context.
     */
    private static int setValue(CommandSourceStack source, String mindAQuery, String mindBQuery, RelationField field, double value) {
        Pair pair = resolvePair(source, mindAQuery, mindBQuery);
        if (pair == null) {
            return 0;
        }
        MultiMindWorldData data = MultiMindWorldData.get(source.getServer().overworld());
        // The archive check comes before getOrCreateRelation, so no record is created for a pair
        // involving an archived mind.
        if (!writableDynamicPair(source, data, pair)) {
            return 0;
        }
        MindRelationRecord relation = data.getOrCreateRelation(pair.first(), pair.second());
        // getOrCreateRelation can still yield null; that is treated as a silent failure.
        if (relation == null) {
            return 0;
        }
        // Attitude and jealousy are written only in the A→B direction; B→A keeps its value, and
        // the success message says so.
        switch (field) {
            case TENSION -> relation.setTension(value);
            case TERRITORY -> relation.setTerritorialPressure(value);
            case ATTITUDE -> relation.setAttitudeToward(pair.first(), pair.second(), value);
            case JEALOUSY -> relation.setJealousyToward(pair.first(), pair.second(), value);
        }
        // setDirty marks the world data for saving; without it the edit could be lost on restart.
        data.setDirty();
        invalidateContext(pair);
        // The true flag also broadcasts the change to other operators, unlike the read-only
        // commands.
        source.sendSuccess(() -> Component.literal("§a[心智关系] 已设置 "
                + field.name().toLowerCase(Locale.ROOT) + "=" + format(value)
                + "（attitude/jealousy 方向为 A→B）。"), true);
        return 1;
    }

    /**
     * Feeds a synthetic event, with A as source and B as target, into the relation engine and the
     * war campaign logic.
     */
    private static int applyEvent(CommandSourceStack source, String mindAQuery, String mindBQuery, String eventName) {
        Pair pair = resolvePair(source, mindAQuery, mindBQuery);
        if (pair == null) {
            return 0;
        }
        MultiMindWorldData data = MultiMindWorldData.get(source.getServer().overworld());
        if (!writableDynamicPair(source, data, pair)) {
            return 0;
        }
        MindRelationEvent.Type type = parseEventType(eventName);
        // MUTUAL_CEASEFIRE parses as a valid type but is refused here; the error lists the
        // accepted names in lowercase.
        if (type == null || type == MindRelationEvent.Type.MUTUAL_CEASEFIRE) {
            source.sendFailure(Component.literal("§c[心智关系] eventType 必须是 intrusion / unit_attack / unit_kill / mind_girl_attack / core_attack / core_destroyed / player_sided / break_truce。"));
            return 0;
        }
        // Tuning is read from config at call time; if the conflict system is disabled nothing is
        // written, but the archive and type checks above have already run.
        MindConflictTuning tuning = MindConflictTuning.fromConfig();
        if (!tuning.enabled()) {
            source.sendFailure(Component.literal("§e[心智关系] 主冲突系统当前关闭，事件没有写入关系状态。"));
            return 0;
        }
        long now = source.getLevel().getGameTime();
        // The fourth constructor argument is left null for events issued from the command.
        MindRelationEvent event = new MindRelationEvent(type, pair.first(), pair.second(), null, now);
        data.applyRelationEvent(event, tuning);
        // The same event object goes to both the relation engine and the war campaign handler, in
        // that order, with the overworld's HiveWorldData supplied for the latter.
        data.applyWarCampaignEvent(event, WarTuning.fromConfig(), HiveWorldData.get(source.getServer().overworld()));
        invalidateContext(pair);
        source.sendSuccess(() -> Component.literal("§a[心智关系] 已将 " + type.name() + " 送入关系引擎（A 为事件源，B 为事件目标）。"), true);
        return 1;
    }

    /**
     * Forces a pair into CONFLICT or TRUCE with fresh timers and records an ADMIN_OVERRIDE event;
     * any state other than CONFLICT is handled as TRUCE.
     */
    private static int adminStateOverride(CommandSourceStack source, String mindAQuery, String mindBQuery, MindRelationState targetState) {
        Pair pair = resolvePair(source, mindAQuery, mindBQuery);
        if (pair == null) {
            return 0;
        }
        MultiMindWorldData data = MultiMindWorldData.get(source.getServer().overworld());
        // No archive check here; this is the explicit administrative path, and it creates the
        // record if missing.
        MindRelationRecord relation = data.getOrCreateRelation(pair.first(), pair.second());
        if (relation == null) {
            return 0;
        }
        long now = source.getLevel().getGameTime();
        MindConflictTuning tuning = MindConflictTuning.fromConfig();
        if (targetState == MindRelationState.CONFLICT) {
            relation.setState(MindRelationState.CONFLICT);
            // Tension is raised to at least the war threshold but never lowered: tension 20 with
            // threshold 60 becomes 60, while tension 80 stays 80.
            relation.setTension(Math.max(relation.tension(), tuning.warThreshold()));
            relation.setLastHostileTick(now);
            // War qualification restarts from now for WAR_QUALIFICATION_TICKS, and any truce timer
            // is cancelled.
            relation.setWarQualifiedUntil(now + MindRelationEngine.WAR_QUALIFICATION_TICKS);
            relation.setTruceUntil(0L);
        } else {
            relation.setState(MindRelationState.TRUCE);
            // A forced truce cancels war qualification and lasts truceMinimumTicks from now.
            relation.setWarQualifiedUntil(0L);
            relation.setTruceUntil(now + tuning.truceMinimumTicks());
        }
        relation.setLastStateChangeTick(now);
        // Console or command-block executions record a null actor.
        UUID actor = source.getEntity() instanceof ServerPlayer player ? player.getUUID() : null;
        // The ADMIN_OVERRIDE reason is one that humanEventReason recognises, so status will show
        // it as a reason.
        relation.addMajorEvent(new MajorRelationEvent("ADMIN_OVERRIDE", pair.first(), pair.second(), actor, now));
        data.setDirty();
        invalidateContext(pair);
        source.sendSuccess(() -> Component.literal("§a[心智关系] 管理员已将该 Pair 强制设为 " + targetState.name() + "。"), true);
        // Reaches only players who have opted in with "debug on".
        sendDebug(source.getServer(), Component.literal("[关系调试] ADMIN_OVERRIDE -> " + targetState.name()
                + " #" + MindIdentityManager.shortId(pair.first()) + "/#" + MindIdentityManager.shortId(pair.second())));
        return 1;
    }

    /**
     * Clears the stored pair and the runtime data for both minds; the cache, attention and chat
     * clears take a single mind, not the pair.
     */
    private static int resetPair(CommandSourceStack source, String mindAQuery, String mindBQuery) {
        Pair pair = resolvePair(source, mindAQuery, mindBQuery);
        if (pair == null) {
            return 0;
        }
        MultiMindWorldData data = MultiMindWorldData.get(source.getServer().overworld());
        data.clearRelation(pair.first(), pair.second());
        MindRelationContextCache.clearMind(pair.first());
        MindRelationContextCache.clearMind(pair.second());
        MindAttentionTracker.global().clearMind(pair.first());
        MindAttentionTracker.global().clearMind(pair.second());
        MindRelationChatListener.clearMind(source.getServer(), pair.first());
        MindRelationChatListener.clearMind(source.getServer(), pair.second());
        source.sendSuccess(() -> Component.literal("§a[心智关系] 已清除该 Pair 的持久关系与相关运行时缓存。"), true);
        return 1;
    }

    /**
     * Besides all relations, this also clears war progress in the achievement data and pending war
     * declarations from the chat bridge.
     */
    private static int resetAll(CommandSourceStack source) {
        MultiMindWorldData data = MultiMindWorldData.get(source.getServer().overworld());
        data.clearAllRelations();
        MindAchievementWorldData.get(source.getServer().overworld()).clearWarProgress();
        WarCommandServerChatBridge.clearPendingDeclarations();
        MindRelationContextCache.clearAll();
        MindAttentionTracker.global().clearAll();
        MindRelationChatListener.clearServer(source.getServer());
        source.sendSuccess(() -> Component.literal("§a[心智关系] 已清除全部关系记录与运行时关系缓存。"), true);
        return 1;
    }

    /**
     * Debug opt-in is keyed by player UUID, so console and non-player sources are refused.
     */
    private static int setDebug(CommandSourceStack source, boolean enabled) {
        if (!(source.getEntity() instanceof ServerPlayer player)) {
            source.sendFailure(Component.literal("§c[心智关系] debug on/off 需要由游戏内管理员执行。"));
            return 0;
        }
        if (enabled) {
            DEBUG_ADMINS.add(player.getUUID());
        } else {
            DEBUG_ADMINS.remove(player.getUUID());
        }
        source.sendSuccess(() -> Component.literal(enabled
                ? "§a[心智关系] 运行时关系调试提示已开启。"
                : "§7[心智关系] 运行时关系调试提示已关闭。"), false);
        return 1;
    }

    /**
     * A null id is never enabled.
     */
    public static boolean isDebugEnabled(UUID playerId) {
        return playerId != null && DEBUG_ADMINS.contains(playerId);
    }

    public static void sendDebug(MinecraftServer server, Component message) {
        // Returning early when no one has opted in skips scanning the player list on every debug
        // call.
        if (server == null || message == null || DEBUG_ADMINS.isEmpty()) {
            return;
        }
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (DEBUG_ADMINS.contains(player.getUUID())) {
                // The true flag shows the message on the action bar instead of in chat.
                player.displayClientMessage(message, true);
            }
        }
    }

    /**
     * Drops every debug opt-in at once.
     */
    public static void clearRuntimeDebug() {
        DEBUG_ADMINS.clear();
    }

    /**
     * Returns the mind linked to the executing player, or null after sending a failure message
     * that explains why.
     */
    private static UUID activeMind(CommandSourceStack source) {
        if (!(source.getEntity() instanceof ServerPlayer player)) {
            source.sendFailure(Component.literal("§c[心智关系] 控制台使用 status 时请显式指定心智。"));
            return null;
        }
        UUID mindId = MindIdentityManager.resolveActiveMind(player);
        if (mindId == null) {
            source.sendFailure(Component.literal("§c[心智关系] 当前没有已连接的心智。"));
        }
        return mindId;
    }

    /**
     * Returns the resolved mind, or null after a failure message; ambiguous queries list up to six
     * candidates, comma-separated.
     */
    private static UUID resolveMind(CommandSourceStack source, String query) {
        MindCommandResolver.Resolution result = MindCommandResolver.resolve(source.getServer(), query);
        if (result.found()) {
            return result.mindId();
        }
        if (result.status() == MindCommandResolver.Status.AMBIGUOUS) {
            String candidates = result.candidates().stream()
                    .limit(6L)
                    .map(id -> displayMind(source.getServer(), id))
                    .reduce((a, b) -> a + ", " + b)
                    .orElse("");
            source.sendFailure(Component.literal("§e[心智关系] “" + query + "”存在歧义，请改用完整 UUID 或明确短 ID：" + candidates));
        } else {
            source.sendFailure(Component.literal("§c[心智关系] 找不到心智“" + query + "”。可使用完整 UUID、#短ID 或精确名称。"));
        }
        return null;
    }

    /**
     * Resolves both queries in command order and stops at the first failure, so only one error is
     * shown; order matters because A→B fields and event source/target follow it.
     */
    private static Pair resolvePair(CommandSourceStack source, String firstQuery, String secondQuery) {
        UUID first = resolveMind(source, firstQuery);
        if (first == null) {
            return null;
        }
        UUID second = resolveMind(source, secondQuery);
        if (second == null) {
            return null;
        }
        // A mind cannot be paired with itself, even if two different queries resolve to the same
        // id.
        if (first.equals(second)) {
            source.sendFailure(Component.literal("§c[心智关系] 关系 Pair 必须由两个不同 MindId 组成。"));
            return null;
        }
        return new Pair(first, second);
    }

    /**
     * Rejects dynamic edits when either mind is archived; the archived history stays readable
     * through status, inspect and history.
     */
    private static boolean writableDynamicPair(CommandSourceStack source, MultiMindWorldData data, Pair pair) {
        if (data.isArchived(pair.first()) || data.isArchived(pair.second())) {
            source.sendFailure(Component.literal("§e[心智关系] ARCHIVED 心智的历史关系只读；只能使用显式 war/truce/reset 管理覆盖或 purge。"));
            return false;
        }
        return true;
    }

    private static MindRelationRecord selectStatusRelation(MultiMindWorldData data, UUID mindId) {
        // Sort keys: higher stateSeverity first, then the latest lastStateChangeTick, then the
        // other mind's UUID string ascending as a stable tie-break. A HOSTILE relation (4)
        // outranks a newer TRUCE (3).
        return data.getRelationsFor(mindId).stream()
                .sorted(Comparator.comparingInt((MindRelationRecord relation) -> stateSeverity(relation.state())).reversed()
                        .thenComparing(Comparator.comparingLong(MindRelationRecord::lastStateChangeTick).reversed())
                        .thenComparing(relation -> {
                            UUID other = otherMind(relation, mindId);
                            return other == null ? "" : other.toString();
                        }))
                .findFirst()
                .orElse(null);
    }

    /**
     * Builds at most three reasons: event texts first, newest first and deduplicated by the
     * LinkedHashSet, then numeric fallbacks in fixed order. With no events, jealousy 40, territory
     * 10 and tension 50 give exactly two lines, jealousy then tension.
     */
    private static List<String> statusReasons(MindRelationRecord relation, UUID subject, UUID opponent, String opponentName) {
        LinkedHashSet<String> reasons = new LinkedHashSet<>();
        List<MajorRelationEvent> events = new ArrayList<>(relation.majorEvents());
        events.sort(Comparator.comparingLong(MajorRelationEvent::gameTime).reversed());
        for (MajorRelationEvent event : events) {
            if (reasons.size() >= 3) {
                break;
            }
            String reason = humanEventReason(event, subject, opponent, opponentName);
            if (reason != null && !reason.isBlank()) {
                reasons.add(reason);
            }
        }
        if (reasons.size() < 3 && relation.jealousyToward(subject, opponent) >= 35.0D) {
            reasons.add("玩家关注分配正在引发争宠");
        }
        if (reasons.size() < 3 && relation.territorialPressure() >= 35.0D) {
            reasons.add("双方领地压力持续存在");
        }
        if (reasons.size() < 3 && relation.tension() >= 30.0D) {
            reasons.add("近期摩擦使双方持续处于紧张状态");
        }
        if (reasons.size() < 3 && relation.attitudeToward(subject, opponent) <= -20.0D) {
            reasons.add("你与对方的长期关系已经明显恶化");
        }
        // The truce note appears only when nothing else produced a reason.
        if (reasons.isEmpty() && relation.state() == MindRelationState.TRUCE) {
            reasons.add("双方当前处于停战阶段");
        }
        return reasons.stream().limit(3L).toList();
    }

    /**
     * Maps a stored event reason to first-person text for the subject; recognised names are
     * matched after trimming and uppercasing, and any other reason returns null and is skipped.
     */
    private static String humanEventReason(MajorRelationEvent event, UUID subject, UUID opponent, String opponentName) {
        if (event == null || event.reason() == null) {
            return null;
        }
        boolean subjectSource = subject.equals(event.sourceMindId());
        // When the event's source mind is null, both flags are false, so most cases credit the
        // opponent while INTRUSION credits the subject.
        boolean opponentSource = opponent.equals(event.sourceMindId());
        return switch (event.reason().trim().toUpperCase(Locale.ROOT)) {
            case "INTRUSION" -> opponentSource
                    ? opponentName + " 最近进入了你的活动范围"
                    : "你最近进入了对方活动范围";
            case "UNIT_ATTACK" -> subjectSource ? "你最近攻击了对方子体" : opponentName + " 最近攻击了你的子体";
            case "UNIT_KILL" -> subjectSource ? "你最近杀死了对方单位" : opponentName + " 最近杀死了你的单位";
            case "MIND_GIRL_ATTACK" -> subjectSource ? "你最近袭击了对方心智本体" : opponentName + " 最近袭击了你的心智本体";
            case "CORE_ATTACK" -> subjectSource ? "你最近攻击了对方核心" : opponentName + " 最近攻击了你的核心";
            case "CORE_DESTROYED" -> subjectSource ? "你最近摧毁了对方核心" : opponentName + " 最近摧毁了你的核心";
            case "PLAYER_SIDED" -> "玩家最近在双方矛盾中明确站队";
            case "BREAK_TRUCE" -> subjectSource ? "你最近打破了停战" : opponentName + " 最近打破了停战";
            case "MUTUAL_CEASEFIRE" -> "双方最近共同同意停手";
            case "NEGOTIATED_TRUCE" -> "双方最近通过协商停战";
            case "STALEMATE_TRUCE" -> "双方最近因战线僵持而停战";
            case "EXHAUSTION_SURRENDER" -> "双方最近因一方耗尽战力而停战";
            case "TERRITORIAL_SURRENDER" -> "双方最近因领地失守而停战";
            case "ADMIN_OVERRIDE" -> "这段关系最近被管理员明确调整";
            case "LEGACY_CONFLICT_MIGRATION" -> "旧世界的冲突历史仍在影响双方";
            default -> null;
        };
    }

    /**
     * Case-insensitive lookup: "unit_attack" becomes UNIT_ATTACK; blank or unknown names return
     * null instead of throwing.
     */
    private static MindRelationEvent.Type parseEventType(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        try {
            return MindRelationEvent.Type.valueOf(value.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * The event with the greatest gameTime, or null when the record has none.
     */
    private static MajorRelationEvent latestEvent(MindRelationRecord relation) {
        return relation.majorEvents().stream()
                .max(Comparator.comparingLong(MajorRelationEvent::gameTime))
                .orElse(null);
    }

    /**
     * Returns the partner of subject in the record, or null when subject is neither of its two
     * minds.
     */
    private static UUID otherMind(MindRelationRecord relation, UUID subject) {
        if (relation == null || subject == null) {
            return null;
        }
        if (subject.equals(relation.firstMindId())) {
            return relation.secondMindId();
        }
        if (subject.equals(relation.secondMindId())) {
            return relation.firstMindId();
        }
        return null;
    }

    /**
     * Clears cached relation context for both minds so it is rebuilt after an edit.
     */
    private static void invalidateContext(Pair pair) {
        MindRelationContextCache.clearMind(pair.first());
        MindRelationContextCache.clearMind(pair.second());
    }

    /**
     * Renders as the display name followed by the short id in full-width parentheses, matching the
     * chat text.
     */
    private static String displayMind(MinecraftServer server, UUID mindId) {
        String name = MindIdentityManager.getDisplayName(server, mindId);
        return name + "（#" + MindIdentityManager.shortId(mindId) + "）";
    }

    private static String stateName(MindRelationState state) {
        return switch (state) {
            case NEUTRAL -> "中立";
            case UNEASY -> "戒备";
            case HOSTILE -> "敌对";
            case CONFLICT -> "交战";
            case TRUCE -> "停战";
        };
    }

    /**
     * Ranking used only by selectStatusRelation; TRUCE sits at 3, above UNEASY but below HOSTILE
     * and CONFLICT.
     */
    private static int stateSeverity(MindRelationState state) {
        return switch (state) {
            case NEUTRAL -> 1;
            case UNEASY -> 2;
            case HOSTILE -> 4;
            case CONFLICT -> 5;
            case TRUCE -> 3;
        };
    }

    private static String format(double value) {
        // Whole values print without decimals and others with one: 40.0 gives "40", 12.34 gives
        // "12.3".
        if (Math.rint(value) == value) {
            return Long.toString(Math.round(value));
        }
        return String.format(Locale.ROOT, "%.1f", value);
    }

    /**
     * Converts game ticks to seconds at 20 ticks per second: 30 ticks gives "1.5s"; zero or
     * negative gives "0s".
     */
    private static String ticksText(long ticks) {
        if (ticks <= 0L) {
            return "0s";
        }
        return String.format(Locale.ROOT, "%.1fs", ticks / 20.0D);
    }

    /**
     * Selects which setter setValue calls; its lowercase name appears in the confirmation message.
     */
    private enum RelationField {
        TENSION,
        TERRITORY,
        ATTITUDE,
        JEALOUSY
    }

    /**
     * Ordered pair: first is mind A and second is mind B as typed, which sets direction for
     * attitude, jealousy and events.
     */
    private record Pair(UUID first, UUID second) {
    }
}
