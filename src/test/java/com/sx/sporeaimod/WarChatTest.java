/*
 * Tests war through chat and commands, by scripted sessions on two minds. It covers manual unit
 * dispatch at peace and at war, a war declaration by chat that waits for confirmation, a ceasefire
 * that needs both sides, strategy plans and bulletins for both sides at war, and a core raid
 * ordered by chat. twoMinds sets up Dev's bound mind plus one summoned mind and returns their bare
 * short ids. Later sessions act on those ids. replies() extracts dispatch reply keys from the log,
 * and the checks then read saved world data.
 */
package com.sx.sporeaimod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WarChatTest {
    @Test
    void manualDispatchByCommandOrChatOrdersOrSaysWhyAndTakesNothing(@TempDir Path run) throws Exception {
        String[] minds = twoMinds(run);
        String enemy = "心智-" + minds[1];
        // The command suffix is count 3, destination 5 -60 5, and the target mind's name. The chat
        // order says the same in words.
        String order = " 3 5 -60 5 " + enemy, chatOrder = "派3个新兵到 5 -60 5 进攻 " + enemy;
        // At peace an order is refused and nothing is paid (at war, the war itself spends nutrients).
        String peace = Console.run(run, "/sporeai dispatch", "/sporeai hivepts 1000", "/sporeai dispatch new" + order,
            chatOrder, "/sporeai dispatch new 3 5 -60 5 无名之辈");
        // A bare dispatch gives help. The command and the chat order are both refused at peace. A
        // target name that is no mind fails with target_near_destination.
        assertEquals(List.of("spore_ai.dispatch.help", "spore_ai.dispatch.failed spore_ai.dispatch.reason.peace",
            "spore_ai.dispatch.failed spore_ai.dispatch.reason.peace",
            "spore_ai.dispatch.failed spore_ai.dispatch.reason.target_near_destination"), replies(peace), peace);
        // The 1000 granted points are untouched, so no refused order charged anything.
        assertEquals(1000, hive(run).getMindInfectionPoints(mind(run, minds[0])), peace);

        // At war a known target passes every rule up to the paid roster, which a campaign still mobilizing keeps
        // empty. The chat order takes the same path as the command; a question or a negation only gets the details text.
        String war = Console.run(run, "/sporemind conflict war \"#" + minds[0] + "\" \"#" + minds[1] + "\"", "wait 30",
            "/sporeai dispatch new" + order, chatOrder, "能不能" + chatOrder + "？", "不要派新兵到 5 -60 5 进攻 " + enemy,
            "/sporeai dispatch cancel", "取消派遣");
        // Both orders reach the roster rule and fail there. The question and the negated order
        // each get only the details text. Cancelling by command or chat finds 0 dispatches.
        assertEquals(List.of("spore_ai.dispatch.failed spore_ai.dispatch.reason.roster",
            "spore_ai.dispatch.failed spore_ai.dispatch.reason.roster",
            "spore_ai.dispatch.chat_details", "spore_ai.dispatch.chat_details",
            "spore_ai.dispatch.cancelled 0", "spore_ai.dispatch.cancelled 0"), replies(war), war);
        // No core raid was recorded by any of these orders.
        assertTrue(multi(run).getWarCoreRaids().isEmpty(), war);
    }

    @Test
    void aChatDeclarationNeedsConfirmingAndACeasefireNeedsBothSides(@TempDir Path run) throws Exception {
        String[] minds = twoMinds(run);
        String enemy = "心智-" + minds[1];
        UUID own = mind(run, minds[0]), other = mind(run, minds[1]);
        // A negated declaration followed by a confirmation starts no campaign.
        String refused = Console.run(run, "不要向" + enemy + "宣战", "确认", "wait 20");
        assertNull(multi(run).getWarCampaign(own, other), refused);
        String declared = Console.run(run, "向" + enemy + "宣战", "/sporemind conflict status", "确认",
            "wait 20", "/sporemind conflict status");
        // The log is split at Dev's confirmation line. Status before it is still neutral; after
        // it, the pair is at war.
        int confirmed = declared.indexOf("<Dev> 确认");
        assertTrue(declared.substring(0, confirmed).contains("：§7中立"), declared);
        assertTrue(declared.substring(confirmed).contains("↔ " + enemy + "（#" + minds[1] + "）：§f交战"), declared);
        assertEquals(MindRelationState.CONFLICT, multi(run).getRelation(own, other).state());
        assertNotNull(multi(run).getWarCampaign(own, other), declared);

        // Dev's ceasefire only registers his side. A second player, Bob, binds to the enemy mind
        // and agrees, and only then does a truce begin.
        String ceasefire = Console.run(run, "停火", "/sporemind conflict status",
            "as Bob /sporemind bind " + enemy, "as Bob 停火", "/sporemind conflict status");
        assertTrue(ceasefire.contains("[Dev] [心智关系] 心智-" + minds[0] + " 已登记停手，但 " + enemy
            + " 也必须在两分钟内同意，战争才会真正结束。"), ceasefire);
        // Before Bob joins, no status line shows a truce.
        int agreed = ceasefire.indexOf("Bob joined the game");
        assertFalse(ceasefire.substring(0, agreed).contains("：§f停战"), ceasefire);
        assertTrue(ceasefire.contains("[Bob] [心智关系] 双方都已停手：" + enemy + " 与 心智-" + minds[0] + " 进入停战期。"),
            ceasefire);
        assertTrue(ceasefire.contains("：§f停战"), ceasefire);
        assertEquals(MindRelationState.TRUCE, multi(run).getRelation(own, other).state());
    }

    @Test
    void twoMindsAtWarGetAStrategyAndABulletinWithNothingQueued(@TempDir Path run) throws Exception {
        String[] minds = twoMinds(run);
        // Affection and a chat make Dev the favored player so bulletins reach him. No AI reply is
        // queued, yet both sides still get a plan within 200 ticks.
        String out = Console.run(run, "/sporeai affection 200", "你好", "wait 70",
            "/sporemind conflict war \"#" + minds[0] + "\" \"#" + minds[1] + "\"", "wait 200");
        assertTrue(out.contains("[Dev] spore_ai.war_bulletin.prefix "), out);
        UUID own = mind(run, minds[0]), other = mind(run, minds[1]);
        // The campaign id is derived from the two mind ids and is used as the key for each side's
        // plan.
        UUID campaign = WarStrategyFactRules.campaignIdFor(own, other);
        assertNotNull(multi(run).getWarStrategyPlan(campaign, own), out);
        assertNotNull(multi(run).getWarStrategyPlan(campaign, other), out);
    }

    @Test
    void aCoreRaidByChatSendsItsScoutIn(@TempDir Path run) {
        String[] minds = twoMinds(run);
        String out = Console.run(run, "/sporemind conflict war \"#" + minds[0] + "\" \"#" + minds[1] + "\"", "wait 30",
            "/sporeai hivepts 5000", "对心智-" + minds[1] + "的核心发动突袭", "wait 20");
        assertTrue(out.contains("[Dev] 心智-" + minds[0] + ": Reconnaissance of 心智-" + minds[1] + " has started."), out);
        assertFalse(out.contains("spore_ai.dispatch.reason.scout_animation"), out);
    }

    /** The start's mind and a summoned one: [the one Dev is bound to, the other], as short ids. */
    private static String[] twoMinds(Path run) {
        // Summoning the initial mind next to the start's mind gives exactly two minds, and
        // /sporemind current names the bound one.
        String out = Console.run(run, "/sporeai summon_initial_mind", "/sporemind current", "/sporemind list");
        Matcher current = Pattern.compile("当前心智：.*?（#([0-9A-F]{4})）").matcher(out);
        assertTrue(current.find(), out);
        List<String> ids = Console.mindIds(out);
        assertEquals(2, ids.size(), out);
        String own = current.group(1);
        // substring(1) drops the "#", so both returned ids are bare hex digits.
        return new String[]{own, ids.stream().filter(id -> !id.equals("#" + own)).findFirst().orElseThrow().substring(1)};
    }

    @Test
    void aDispatchOnceTheCampaignHasClimbedSendsUnitsAndCanBeCancelled(@TempDir Path run) throws Exception {
        String[] minds = twoMinds(run);
        Path config = run.resolve("config/spore_ai-common.toml");
        // Same config change as in the campaign test, so one unit attack moves the campaign out of
        // mobilization before the dispatch.
        Files.writeString(config, Files.readString(config).replace("warMobilizationMinSeconds = 60", "warMobilizationMinSeconds = 0")
            .replace("warMobilizationPromotionPressure = 10.0", "warMobilizationPromotionPressure = 1.0"));
        String a = "\"#" + minds[0] + "\"", b = "\"#" + minds[1] + "\"";
        String out = Console.run(run, "/tp 30 -60 30", "/sporemind conflict war " + a + " " + b, "wait 30",
            "/sporemind conflict event " + a + " " + b + " unit_attack", "wait 30", "/sporeai hivepts 1000",
            "/sporeai dispatch new 2 3 -60 3 心智-" + minds[1], "wait 40", "/sporeai dispatch cancel");
        // The dispatch starts 2 units, and the cancel 40 ticks later reports 1.
        assertEquals(List.of("spore_ai.dispatch.started 2", "spore_ai.dispatch.cancelled 1"), replies(out), out);
    }

    private static List<String> replies(String out) {
        List<String> replies = new ArrayList<>();
        // Captures a dispatch key plus at most one following token, such as
        // "spore_ai.dispatch.failed spore_ai.dispatch.reason.peace" or
        // "spore_ai.dispatch.cancelled 0".
        Matcher m = Pattern.compile("\\[Dev\\] (spore_ai\\.dispatch\\.\\S+(?: \\S+)?)").matcher(out);
        while (m.find()) replies.add(m.group(1));
        return replies;
    }

    private static HiveWorldData hive(Path run) throws Exception {
        return HiveWorldData.load(Console.savedData(run, "spore_ai_hive"), null);
    }

    private static MultiMindWorldData multi(Path run) throws Exception {
        return MultiMindWorldData.load(Console.savedData(run, "spore_ai_multi_mind"), null);
    }

    private static UUID mind(Path run, String shortId) throws Exception {
        // Compares with bare short ids, without the "#" that the list output carries.
        return hive(run).getKnownMindIds().stream()
            .filter(id -> MindIdentityManager.shortId(id).equals(shortId)).findFirst().orElseThrow();
    }
}
