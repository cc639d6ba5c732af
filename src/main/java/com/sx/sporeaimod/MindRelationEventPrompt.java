/*
 * Builds the event text shown to a mind and checks whether an assembled prompt's newest events
 * block holds such an event. render prefixes the fact with EVENT_MARKER and appends fixed speaking
 * rules. hasCompactCurrentEvent searches for that same marker.
 */
package com.sx.sporeaimod;

import java.util.List;

public final class MindRelationEventPrompt {
    /**
     * hasCompactCurrentEvent recognizes an event by a line that starts with a dash, a space and
     * this marker.
     */
    private static final String EVENT_MARKER = "【本次关系事件】";
    private static final String CURRENT_EVENTS =
            "========== 最新发生的客观事件 (请结合上下文评估是否需要回应) ==========";

    private MindRelationEventPrompt() {
    }

    public static String coreVictimFact(MindRelationEvent.Type type, String opponentName) {
        // A blank name falls back to a generic word. Any other event type yields an empty fact,
        // which render turns into no prompt.
        String name = opponentName == null || opponentName.isBlank()
                ? "对方" : opponentName.strip();
        if (type == MindRelationEvent.Type.CORE_ATTACK) {
            return name + "刚刚攻击了你的核心。";
        }
        if (type == MindRelationEvent.Type.CORE_DESTROYED) {
            return name + "刚刚摧毁了你的核心。";
        }
        return "";
    }

    public static String render(String fact,
                                MindRelationState current,
                                MindRelationEvent.Type eventType) {
        if (fact == null || fact.isBlank()) {
            return "";
        }
        // case null maps a missing state to an unknown label instead of throwing.
        String relation = switch (current) {
            case NEUTRAL -> "中立";
            case UNEASY -> "戒备";
            case HOSTILE -> "敌视";
            case CONFLICT -> "交战";
            case TRUCE -> "停战";
            case null -> "未知";
        };
        // Only PLAYER_SIDED permits reacting to the player.
        String playerBoundary = eventType == MindRelationEvent.Type.PLAYER_SIDED
                ? "只针对这次已确认的玩家行为表达感受，不把一次行为扩大成永久立场或替玩家编造动机。"
                : "本次事件没有确认玩家站队；不要从旧聊天、嫉妒或沉默推断玩家背叛，也不要质问玩家的忠诚或逼玩家选边。";
        return EVENT_MARKER + fact.strip() + "当前关系：" + relation + "。\n"
                + "沿用当前人格与高级提示词，以自己的口吻自然回应；不要复述这些说明、关系报告或内部标签。"
                + "参照最近对话中你已经说过的话，避免连续复用同一开头、意象、句式和情绪焦点；"
                + "不要只替换名字重说上一句，也不必每次都威胁或使用比喻。\n"
                + playerBoundary
                + "不得虚构尚未发生的攻击、停战、胜负或已经执行的行动。";
    }

    public static boolean hasCompactCurrentEvent(String prompt) {
        if (prompt == null || prompt.isBlank()) {
            return false;
        }
        // Only the last header counts. For example, a block listing a relation event passes, but
        // it fails if it also lists a player-exchange line.
        int marker = prompt.lastIndexOf(CURRENT_EVENTS);
        if (marker < 0) {
            return false;
        }
        List<String> lines = prompt.substring(marker + CURRENT_EVENTS.length())
                .lines()
                .map(String::stripLeading)
                .toList();
        boolean relationEvent = lines.stream().anyMatch(line -> line.startsWith("- " + EVENT_MARKER));
        boolean playerExchange = lines.stream()
                .anyMatch(line -> line.startsWith("- 【玩家主动交流】"));
        return relationEvent && !playerExchange;
    }
}
