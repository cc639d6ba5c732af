/*
 * Tests AI routing through the server profile file: reloading and listing profiles, binding a
 * provider and request profile to the current mind, answering edit-permission checks per mode, and
 * editing or deleting provider profiles through MindAIProviderProfileMutationService.
 * writeProfiles rewrites the file before each test with one provider profile, offline, and one
 * request profile, economy. The file lives at a path relative to the working directory, and the
 * last test reads it there after the service saves, so both use the same file. Console runs use a
 * fresh temporary directory per test.
 */
package com.sx.sporeaimod;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sx.sporeaimod.ai.MindAIProviderProfileDraft;
import com.sx.sporeaimod.ai.MindAIProviderProfileMutationResult;
import com.sx.sporeaimod.ai.MindAIProviderProfileMutationResult.Reason;
import com.sx.sporeaimod.ai.MindAIProviderProfileMutationService;
import com.sx.sporeaimod.ai.MindAIRoutingSelection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MindAIRoutingTest {
    private static final Path PROFILES = Path.of("config/spore_ai/ai_routing_profiles.json");
    /**
     * Requests routed to this URL are expected to yield no [AI] reply, which the first test checks
     * after binding.
     */
    private static final String OFFLINE_URL = "http://127.0.0.1:1/v1/chat/completions";

    @BeforeEach
    void writeProfiles() throws Exception {
        // createDirectories does nothing if the folder already exists, so each test overwrites the
        // file in place.
        Files.createDirectories(PROFILES.getParent());
        // apiKey old-key is the value a blank-key save must keep later; formatted() puts
        // OFFLINE_URL into apiUrl.
        Files.writeString(PROFILES, """
            {"providerProfiles": {"offline": {"providerPreset": "CUSTOM", "apiUrl": "%s", "apiKey": "old-key",
                "model": "offline-model", "displayName": "Offline", "publicModelName": "off"}},
             "requestProfiles": {"economy": {"displayName": "Low Cost", "maxOutputTokensCap": 256}}}
            """.formatted(OFFLINE_URL), UTF_8);
    }

    @Test
    void anOperatorBindsAProfileToTheMindAndItsNextRequestGoesThere(@TempDir Path run) {
        // 你好呀 is sent before binding and must be received; 再见 is sent after binding to offline and
        // economy.
        String out = Console.run(run, "/sporemind ai reload", "/sporemind ai profiles", "你好呀", "wait 40",
            "/sporemind ai set offline economy", "/sporemind ai current", "再见", "wait 60");
        // The counts come from the file written in writeProfiles: one provider profile and one
        // request profile.
        assertTrue(out.contains("[Dev] §a[AI 路由] 已重新加载服务器 profile 配置：1 个 Provider，1 个 Request profile。"), out);
        assertTrue(out.contains("[Dev] §d[AI 路由] Provider profiles: §foffline"), out);
        assertTrue(out.contains("[Dev] §d[AI 路由] Request profiles: §feconomy"), out);
        assertTrue(out.contains("[Dev] [心智] 收到：你好呀"), out);
        assertTrue(out.contains("[Dev] §a[AI 路由] 已更新当前心智：provider=offline, request=economy"), out);
        // The mind's name code and # id are matched as any four word characters, since the test
        // does not fix them.
        assertTrue(out.matches("(?s).*\\[Dev] §d\\[AI 路由] 心智-\\w{4}（#\\w{4}） provider=offline, request=economy.*"), out);
        // Only output from the set command on is checked, so the earlier chat's receipt cannot
        // affect the result: after binding neither an [AI] reply nor a receipt of 再见 may appear.
        String bound = out.substring(out.indexOf("/sporemind ai set"));
        assertFalse(bound.contains("[AI]") || bound.contains("收到：再见"), out);
    }

    @Test
    void theEditCheckAnswersPerModeForOperatorsAndGrantedPlayers(@TempDir Path run) {
        String check = "/sporemind ai permission check ";
        // The mind is renamed Hive so the checks and the grant can name it; Alex runs a list
        // command before the permission steps.
        String out = Console.run(run, "/sporemind rename Hive", "as Alex /sporemind list",
            "/sporemind ai permission mode per_mind_allowlist", check + "Alex Hive",
            "/sporemind ai permission mind grant Alex Hive", check + "Alex Hive", check + "Dev Hive",
            "/sporemind ai permission mode op_only", check + "Alex Hive");
        assertTrue(out.contains("[Dev] §a[AI 权限] 权限模式已切换为 PER_MIND_ALLOWLIST。"), out);
        String alex = "[Dev] §d[AI 权限] Alex -> #";
        // Splitting on the check prefix gives one segment before the first check and one after
        // each of the four checks, hence 5; segment n holds the reply to check n plus any commands
        // up to the next check.
        String[] checks = out.split("\\Q" + check + "\\E");
        assertEquals(5, checks.length, out);
        // In allowlist mode with no grant Alex is denied: no OP, no global, no per-mind grant,
        // final=false.
        assertTrue(checks[1].contains(alex) && checks[1].contains("：mode=PER_MIND_ALLOWLIST, OP=false, global=false, perMind=false, final=false"), out);
        // The grant's confirmation falls in segment 1 because it is printed after the first check
        // and before the second.
        assertTrue(checks[1].contains("[Dev] §a[AI 权限] 已授予玩家 Alex 对 Hive（#"), out);
        // After the grant perMind=true alone makes final=true; for Dev, OP=true alone does the
        // same without a grant.
        assertTrue(checks[2].contains(alex) && checks[2].contains("：mode=PER_MIND_ALLOWLIST, OP=false, global=false, perMind=true, final=true"), out);
        assertTrue(checks[3].contains("：mode=PER_MIND_ALLOWLIST, OP=true, global=false, perMind=false, final=true"), out);
        // Under op_only Alex's grant still shows perMind=true, but final is false because he is
        // not an operator.
        assertTrue(checks[4].contains("：mode=OP_ONLY, OP=false, global=false, perMind=true, final=false"), out);
    }

    @Test
    void anEditorSaveWithABlankKeyKeepsTheKeyAndAProfileAMindUsesIsNotDeleted(@TempDir Path run) throws Exception {
        // This binds the mind to provider offline with request profile global, which makes offline
        // count as in use below.
        Console.run(run, "/sporemind ai reload", "/sporemind ai set offline global");
        HiveWorldData hive = HiveWorldData.load(Console.savedData(run, "spore_ai_hive"), null);
        // used gathers the provider profile id of every known mind that has a selection; minds
        // with a null selection are skipped.
        Set<String> used = new HashSet<>();
        for (UUID mind : hive.getKnownMindIds()) {
            MindAIRoutingSelection selection = hive.getMindAIRoutingSelection(mind);
            if (selection != null) used.add(selection.providerProfileId());
        }

        // delete is given the in-use set, so it refuses with PROFILE_IN_USE while any mind names
        // offline.
        MindAIProviderProfileMutationResult refused = MindAIProviderProfileMutationService.delete("offline", used);
        assertEquals(Reason.PROFILE_IN_USE, refused.reason());
        assertEquals("删除失败：仍有心智绑定独立 AI 配置「offline」，请先解除这些心智的绑定。", refused.message());

        MindAIProviderProfileMutationResult saved = MindAIProviderProfileMutationService.upsert(new MindAIProviderProfileDraft(
            "offline", "Offline 2", "off", "custom", OFFLINE_URL, " ", "new-model"));
        assertEquals(Reason.OK, saved.reason(), saved.message());
        JsonObject profile = JsonParser.parseString(Files.readString(PROFILES, UTF_8)).getAsJsonObject()
            .getAsJsonObject("providerProfiles").getAsJsonObject("offline");
        assertEquals("old-key", profile.get("apiKey").getAsString(), profile.toString());
        assertEquals("new-model", profile.get("model").getAsString(), profile.toString());

        MindAIProviderProfileMutationResult keyless = MindAIProviderProfileMutationService.upsert(new MindAIProviderProfileDraft(
            "fresh", "Fresh", "", "CUSTOM", OFFLINE_URL, "", "m"));
        assertEquals(Reason.MISSING_API_KEY, keyless.reason(), keyless.message());
    }
}
