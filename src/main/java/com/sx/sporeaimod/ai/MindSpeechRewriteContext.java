/*
 * Builds a reduced context for speech rewriting by cutting the personality section and the
 * recent-conversation section out of a full prompt at fixed marker strings, then wrapping them in
 * a fixed header and closing instruction; the long-term memory section and any other prompt text
 * are dropped.
 */
package com.sx.sporeaimod.ai;

/** Extracts only safe personality/conversation context for speech rewriting. */
public final class MindSpeechRewriteContext {
    private static final String PERSONALITY_MARKER = "【Mind Personality Script：表达层】";
    private static final String CONVERSATION_MARKER = "========== 最近对话 ==========";
    private static final String MEMORY_MARKER = "========== 长期记忆 ==========";

    private MindSpeechRewriteContext() {}

    public static String extract(String originalPrompt) {
        // A null prompt yields just the header and the closing line.
        String source = originalPrompt == null ? "" : originalPrompt;
        String personality = section(source, PERSONALITY_MARKER, CONVERSATION_MARKER);
        String conversation = section(source, CONVERSATION_MARKER, MEMORY_MARKER);
        StringBuilder safe = new StringBuilder("【当前心智的表达上下文】\n");
        if (!personality.isBlank()) safe.append(personality).append('\n');
        if (!conversation.isBlank()) safe.append("【紧邻对话】\n").append(conversation).append('\n');
        safe.append("只沿用以上人格、形态、关系阶段与对话语境；不得补入未列出的内部资料或动作规则。");
        return safe.toString();
    }

    private static String section(String text, String startMarker, String endMarker) {
        int start = text.indexOf(startMarker);
        if (start < 0) return "";
        int contentStart = start + startMarker.length();
        int end = text.indexOf(endMarker, contentStart);
        // If the end marker is missing, the section stops at the memory marker, else runs to the
        // end of the text.
        if (end < 0) end = text.indexOf(MEMORY_MARKER, contentStart);
        if (end < 0) end = text.length();
        // Trimming makes whitespace-only sections count as blank, so extract omits them.
        return text.substring(contentStart, end).trim();
    }
}
