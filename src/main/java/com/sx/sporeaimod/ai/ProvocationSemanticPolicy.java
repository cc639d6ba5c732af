/*
 * Supplies a fixed block of prompt instructions telling a model how to set a provocation field in
 * its JSON reply.
 */
package com.sx.sporeaimod.ai;

public final class ProvocationSemanticPolicy {
    private ProvocationSemanticPolicy() {
    }

    /**
     * The text block begins with an empty line, so it starts with a newline when appended to other
     * prompt text.
     */
    public static String promptRule() {
        return """

                【挑衅语义判定】
                仅针对本轮真实的玩家主动发言设置 JSON 字段 provocation。
                不要依赖固定关键词；请根据完整语义判断玩家是否正在直接侮辱、嘲讽、激将、挑衅、威胁或故意挑战当前心智。
                新俚语、反讽、阴阳怪气、委婉挖苦、谐音或没有预设词的挑战，只要语义明确针对当前心智，也可以判为 true。
                引用或转述他人的攻击性语言、讨论“什么算挑衅”、评价武器/第三者、普通提问、普通移动陈述都应为 false。
                系统事件、环境事实和心智自己的情绪绝不能凭空把 provocation 设为 true；没有本轮真实玩家发言时必须为 false。
                provocation 只是语义信号，不授予召唤、攻击或任何世界动作权限。
                """;
    }
}
