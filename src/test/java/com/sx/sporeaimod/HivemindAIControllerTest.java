/*
 * Sends chat lines through Console and checks the mind's reply line, the saved hive memory, the
 * first-login guide book, an advancement counted once, a retry after a failed reply, and the AI
 * switch in the config file.
 */
package com.sx.sporeaimod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HivemindAIControllerTest {
    /**
     * Starts at the closing bracket so that it matches the reply text right after the speaker tag.
     */
    private static final String REPLY = "] 收到：你好呀";

    @Test
    void aChatLineGetsTheMindsReplyAndBothStayInItsMemory(@TempDir Path run) throws Exception {
        String out = Console.run(run, "你好呀", "wait 100");
        assertTrue(out.contains("[Dev] [心智" + REPLY), out);
        String memory = Console.savedData(run, "spore_ai_hive").toString();
        assertTrue(memory.contains("你好呀") && memory.contains("收到：你好呀"), memory);
    }

    @Test
    void theSporeGuideIsGivenAtAPlayersFirstLoginOnly(@TempDir Path run) throws Exception {
        String first = Console.run(run, "carry 0");
        assertTrue(first.contains("[Host] carried: 1 patchouli:guide_book"), first);
        // The first run must also record in saved memory that the guide was received, which is
        // what keeps the second run from giving it again.
        assertTrue(Console.savedData(run, "spore_ai_hive").toString().contains("Memory:{received_spore_guide:1}"));
        String second = Console.run(run, "carry 0");
        assertTrue(second.contains("[Host] carried: nothing"), second);
    }

    /** The grant announces itself with the advancement's title key. */
    @Test
    void threeLinesToTheMindEarnTheProactiveChatStreakOnce(@TempDir Path run) {
        String out = Console.run(run, "你好呀", "今天天气不错", "你在做什么", "wait 70", "再见", "wait 70");
        // Splitting with limit -1 keeps trailing empty pieces, so the number of pieces minus one
        // is the number of times the title key occurs.
        assertEquals(1, out.split("advancements\\.spore_ai\\.proactive_chat_streak\\.title", -1).length - 1, out);
    }

    @Test
    void aFailedReplyLeavesTheLineQueuedForARetry(@TempDir Path run) {
        // The first reply body has an empty choices array. No reply may appear before the marker
        // command, and exactly one must appear in the whole output, the one from the retry.
        String out = Console.run(run, "ai {\"choices\":[]}", "你好呀", "wait 60", "/sporemind current", "wait 200");
        int failed = out.indexOf("/sporemind current");
        assertFalse(out.substring(0, failed).contains(REPLY), out);
        assertEquals(1, out.split(java.util.regex.Pattern.quote(REPLY), -1).length - 1, out);
    }

    @Test
    void withTheAiSwitchedOffNoRequestIsSent(@TempDir Path run) throws Exception {
        // This run only creates the config file, so the next line has a file to edit before the
        // second run reads it.
        Console.run(run, "/sporemind current");
        Path config = run.resolve("config/spore_ai-common.toml");
        Files.writeString(config, Files.readString(config).replace("enableAI = true", "enableAI = false"));
        String out = Console.run(run, "你好呀", "wait 100");
        assertFalse(out.contains("[AI]"), out);
        assertFalse(out.contains(REPLY), out);
    }
}
