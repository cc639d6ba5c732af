/*
 * Tests three client screens against server data through scripted sessions. A queued AI chat reply
 * with usage figures must appear as token totals on the token screen, and its export must hold a
 * snapshot of the record. A personality set on the personality screen must be saved by the server
 * and shown again after a restart. The AI settings screen must reflect routing profiles loaded
 * from a config file and then assigned by command. Export folders are found by comparing the
 * reports folder before and after a session.
 */
package com.sx.sporeaimod;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TokenAndPersonalityTest {
    /** The game directory is the working directory, as in the game: the export lands here. */
    private static final Path REPORTS = Path.of("sporeai-reports");

    @Test
    void anExchangesTokenUsageShowsOnTheScreenAndItsExportHoldsIt(@TempDir Path run) throws Exception {
        // This is the mind's reply text in the JSON format the dialogue expects, carried as the
        // message content.
        String content = "{\"respond\":true,\"response\":\"收到：你好呀\",\"mood\":\"CALM\",\"emotion_intensity\":20,"
            + "\"provocation\":false,\"memory\":\"\"}";
        // A chat-completions response with usage figures. The content is added afterwards with
        // addProperty, so Gson escapes it as a JSON string inside the response.
        JsonObject reply = JsonParser.parseString("{\"choices\":[{\"index\":0,\"message\":{\"role\":\"assistant\"},"
            + "\"finish_reason\":\"stop\"}],\"usage\":{\"prompt_tokens\":1234,\"completion_tokens\":56,"
            + "\"prompt_cache_hit_tokens\":1000}}").getAsJsonObject();
        reply.getAsJsonArray("choices").get(0).getAsJsonObject().getAsJsonObject("message").addProperty("content", content);
        // Folders already present are recorded so the single new export can be picked out
        // afterwards.
        List<Path> before = reports();
        String out = Console.run(run, "ai " + reply, "你好呀", "wait 70", "key I", "wait 5", "click AI 设置", "wait 5",
            "click spore_ai.tokens.title", "wait 5", "screen", "click spore_ai.tokens.web", "screen");
        assertTrue(out.contains("[Dev] [心智] 收到：你好呀"), out);
        // Worked numbers: total 1234 + 56 = 1290, shown as 1,290. Cache 1000 / 1234 ≈ 0.810, shown
        // as 81.0%. There is one dialogue call.
        for (String line : List.of("totals 1 1,290", "split 1,234 56", "cache 81.0%",
                "route spore_ai.tokens.route.DIALOGUE 1 1,290", "opened"))
            assertTrue(out.contains("[Text] spore_ai.tokens." + line + "\n"), line + "\n" + out);

        // The export folder is whichever folder was not there before the session.
        List<Path> exported = reports().stream().filter(dir -> !before.contains(dir)).toList();
        assertEquals(1, exported.size(), exported.toString());
        Path dir = exported.get(0);
        for (String file : List.of("index.html", "style.css", "parser.js", "app.js", "brief.js"))
            assertTrue(Files.size(dir.resolve(file)) > 0, file);
        // snapshot.js assigns the JSON to a global and ends with ";". The JSON is cut out between
        // the first "=" and the final character.
        String js = Files.readString(dir.resolve("snapshot.js"), UTF_8).strip();
        assertTrue(js.startsWith("window.SPORE_TOKEN_SNAPSHOT=") && js.endsWith(";"), js);
        JsonObject snapshot = JsonParser.parseString(js.substring(js.indexOf('=') + 1, js.length() - 1)).getAsJsonObject();
        assertEquals("sporeai-token-snapshot-v1", snapshot.get("schema").getAsString());
        assertEquals(1, snapshot.getAsJsonArray("records").size(), js);
        JsonObject record = snapshot.getAsJsonArray("records").get(0).getAsJsonObject();
        assertEquals("DIALOGUE", record.get("route").getAsString());
        // Miss is input minus hit: 1234 − 1000 = 234.
        assertEquals(List.of(1234L, 56L, 1000L, 234L), Stream.of("input", "output", "hit", "miss")
            .map(key -> record.get(key).getAsLong()).toList(), js);
        assertTrue(record.get("mindName").getAsString().startsWith("心智-"), js);
    }

    @Test
    void aPersonalitySavedFromTheScreenComesBackFromTheServerAndSurvivesARestart(@TempDir Path run) throws Exception {
        String open = "click 人格剧本";
        // Dev opens the personality screen, picks this mind, clicks the yandere trait and the
        // reply color once each, and saves.
        String out = Console.run(run, "key I", "wait 5", open, "wait 5", "click 选择此心智", "wait 5",
            "click 病娇", "click 回复颜色", "click 保存完整人格", "wait 5", "screen");
        assertTrue(out.contains("[Widget] \"病娇：50\""), out);
        assertTrue(out.contains("[Widget] \"回复颜色：BLACK\""), out);
        assertTrue(out.contains("[Text] 已同步服务端版本；"), out);
        // The first full save gives revision 1.
        assertTrue(out.contains(" · revision 1\n"), out);

        // The start has only one mind, so the first known id is the one that was edited.
        UUID mind = HiveWorldData.load(Console.savedData(run, "spore_ai_hive"), null).getKnownMindIds().iterator().next();
        MindPersonalitySavedData saved = MindPersonalitySavedData.load(Console.savedData(run, MindPersonalitySavedData.DATA_NAME), null);
        assertEquals(50, saved.profile(mind).yandere());
        assertEquals(HiveConfig.MindReplyColor.BLACK, saved.replyColor(mind));

        // A new session: the screen is filled from what the server saved, still at revision 1.
        String again = Console.run(run, "key I", "wait 5", open, "wait 5", "click 选择此心智", "wait 5", "screen");
        assertTrue(again.contains("[Widget] \"病娇：50\"") && again.contains("[Widget] \"回复颜色：BLACK\""), again);
        assertTrue(again.contains(" · revision 1\n"), again);
    }

    @Test
    void theAiProfileScreenShowsTheRoutingTheServerSends(@TempDir Path run) throws Exception {
        // Relative to the working directory, the game directory where the routing file is read.
        Path profiles = Path.of("config/spore_ai/ai_routing_profiles.json");
        Files.createDirectories(profiles.getParent());
        Files.writeString(profiles, """
            {"providerProfiles": {"offline": {"providerPreset": "CUSTOM", "apiUrl": "http://127.0.0.1:1/v1/chat/completions",
                "apiKey": "k", "model": "offline-model", "displayName": "Offline", "publicModelName": "off"}},
             "requestProfiles": {"economy": {"displayName": "Low Cost", "maxOutputTokensCap": 256}}}
            """, UTF_8);
        // Splitting on the screen marker gives four pieces: text before the first dump, the mind
        // screen, the AI settings screen before the assignment, and the same screen after refresh.
        String out = Console.run(run, "/sporemind ai reload", "key I", "wait 5", "screen", "click AI 设置", "wait 5", "screen",
            "/sporemind ai set offline economy", "click 刷新", "wait 5", "screen");
        String[] screens = out.split("\\[Screen] ");
        assertEquals(4, screens.length, out);
        assertTrue(screens[1].contains("[Text] AI：继承服务器全局配置\n"), out);
        // Before any assignment the mind inherits the server's global AI, and its config version
        // is 0.
        assertTrue(screens[2].contains("[Widget] \"AI 来源：继承服务器全局 AI\"") && screens[2].contains("[Text] 配置版本：0\n"), out);
        assertTrue(screens[3].contains("[Widget] \"AI 来源：Offline · off\""), out);
        // After "ai set" and a refresh, the source shows displayName and publicModelName, the
        // request profile shows its name and its 256 cap, and the version has risen to 1.
        assertTrue(screens[3].contains("[Widget] \"请求策略：Low Cost · 上限 256\"") && screens[3].contains("[Text] 配置版本：1\n"), out);
    }

    private static List<Path> reports() throws Exception {
        // Returns an empty list when no export has been made yet. Paths are made absolute so the
        // before and after lists compare equal.
        if (!Files.isDirectory(REPORTS)) return List.of();
        try (Stream<Path> dirs = Files.list(REPORTS)) {
            return dirs.map(Path::toAbsolutePath).toList();
        }
    }
}
