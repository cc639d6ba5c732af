/*
 * Tests the war campaign between two minds in two ways: through scripted game sessions and
 * directly through the rule classes. Console.run plays one session against the temporary run
 * directory, feeding it commands, waits, queued AI replies and client input, and returns the chat
 * and screen log. The tests then load MultiMindWorldData or HiveWorldData from that session's
 * saved data to check the campaign. A later Console.run call starts a new session on the same
 * directory, so anything checked after it has come back through save and load. The last test needs
 * no game: it calls WarCampaignLifecycleRules, WarPhaseEngine and a save/load round trip directly.
 */
package com.sx.sporeaimod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MindConflictTest {
    @Test
    void aWarRunsACampaignThatClimbsWithPressureSurvivesARestartAndEndsByTruceOrReset(@TempDir Path run) throws Exception {
        // Summoning the initial mind next to the start's own mind gives exactly two minds.
        // Console.mindIds reads their "#"-prefixed short ids from the list output.
        List<String> ids = Console.mindIds(Console.run(run, "/sporeai summon_initial_mind", "/sporemind list"));
        assertEquals(2, ids.size(), ids::toString);
        // mind() turns each listed short id back into the full UUID kept in the saved hive data.
        UUID a = mind(run, ids.get(0)), b = mind(run, ids.get(1));
        // Both ids are quoted and start with a space, so this string can be appended directly to
        // any conflict subcommand.
        String pair = " \"" + ids.get(0) + "\" \"" + ids.get(1) + "\"";
        // Mobilization may end at once, as soon as one unit attack's pressure (1.0) is reached.
        Path config = run.resolve("config/spore_ai-common.toml");
        // The file is rewritten after the first session has created it and before the next session
        // reads it. Each search string must match the default text exactly, or nothing is replaced
        // and the campaign keeps its default mobilization settings.
        Files.writeString(config, Files.readString(config)
            .replace("warMobilizationMinSeconds = 60", "warMobilizationMinSeconds = 0")
            .replace("warMobilizationPromotionPressure = 10.0", "warMobilizationPromotionPressure = 1.0"));

        // The first wait lets the war declaration take hold before one unit_attack event is
        // injected. The second wait lets that event be applied before the session saves.
        String war = Console.run(run, "/sporemind conflict war" + pair, "wait 30", "/sporemind conflict status",
            "/sporemind conflict event" + pair + " unit_attack", "wait 30");
        assertTrue(war.contains("：§f交战"), war);
        WarCampaignRecord campaign = campaign(run, a, b);
        assertNotNull(campaign, war);
        // One unit attack adds 1.0 pressure. That meets the lowered promotion pressure with no
        // minimum time, so the phase is already SKIRMISH.
        assertEquals(1.0, campaign.pressure());
        assertEquals(1, campaign.sideCounters(a).unitAttacks());
        assertEquals(WarPhase.SKIRMISH, campaign.phase());

        // After a restart the same campaign goes on: same start and phase, and the next attack adds to its counters.
        Console.run(run, "/sporemind conflict event" + pair + " unit_attack", "wait 30");
        // A fresh load from the second session's save, not the object read after the first
        // session.
        WarCampaignRecord reloaded = campaign(run, a, b);
        assertEquals(campaign.startTick(), reloaded.startTick());
        assertEquals(WarPhase.SKIRMISH, reloaded.phase());
        // Counters add up across sessions: 1 attack from before plus 1 now gives 2 attacks and 2.0
        // pressure.
        assertEquals(2, reloaded.sideCounters(a).unitAttacks());
        assertEquals(2.0, reloaded.pressure());

        // A truce removes the whole campaign record, not only its phase, which is why the lookup
        // below returns null.
        String truce = Console.run(run, "/sporemind conflict truce" + pair, "wait 30", "/sporemind conflict status");
        assertTrue(truce.contains("：§f停战"), truce);
        assertNull(campaign(run, a, b));

        // War is declared again and then reset in the same session. The status falls back to
        // neutral with no recorded conflict, and again no campaign is left.
        String reset = Console.run(run, "/sporemind conflict war" + pair, "wait 30", "/sporemind conflict reset" + pair,
            "wait 30", "/sporemind conflict status");
        assertTrue(reset.contains("：§7中立；暂无已记录的主要矛盾。"), reset);
        assertNull(campaign(run, a, b));
    }

    @Test
    void eightUnitsDeployedInAWarAnnounceTheMassDeploymentAdvancement(@TempDir Path run) throws Exception {
        List<String> ids = Console.mindIds(Console.run(run, "/sporeai summon_initial_mind", "/sporemind list"));
        Path config = run.resolve("config/spore_ai-common.toml");
        Files.writeString(config, Files.readString(config).replace("protoHostileBelowThreshold = true", "protoHostileBelowThreshold = false"));
        // The "ai " prefix queues this JSON as the mind's next reply. Each following chat line
        // ("派子体过来") is then answered with a REINFORCE order for 3 spore:inf_human units.
        String reinforce = "ai {\"respond\":true,\"response\":\"好\",\"mood\":\"CALM\",\"emotion_intensity\":20,\"provocation\":false,"
            + "\"memory\":\"\",\"action\":\"REINFORCE\",\"role\":\"any\",\"unit\":\"spore:inf_human\",\"count\":3,\"distance\":0,\"target_pos\":null}";
        // Per round: Dev teleports, gets 1000 hive points, queues the reply, chats, and waits 65
        // ticks so the deployment can resolve. This runs twice.
        String out = Console.run(run, "/sporemind conflict war \"" + ids.get(0) + "\" \"" + ids.get(1) + "\"", "wait 30",
            "/tp 100 -60 100", "/sporeai hivepts 1000", reinforce, "派子体过来", "wait 65", reinforce, "派子体过来", "wait 65");
        // The war's opening deployment (4 units) and the first 3 stay below 8; the next 3 reach it.
        String announced = "chat.type.advancement.task Dev advancements.spore_ai.mass_deployment.title";
        // Splitting with limit -1 keeps trailing empty pieces, so the piece count minus one is the
        // number of matches: two deployments of 3.
        assertEquals(2, out.split("已调遣 3 只 ", -1).length - 1, out);
        // The advancement is announced exactly once. 4 + 3 = 7 stays below 8, and 4 + 3 + 3 = 10
        // crosses it.
        assertEquals(1, out.split(java.util.regex.Pattern.quote(announced), -1).length - 1, out);
        // indexOf finds the first deployment message, so this checks that the announcement came
        // after that message.
        assertTrue(out.indexOf(announced) > out.indexOf("已调遣 3 只"), out);
    }

    @Test
    void aPlacedWarNodeIsClaimedByThePlayersMind(@TempDir Path run) {
        // The item is given into the hotbar, "key 2" selects that slot, and "use" places it
        // against a block next to the teleport spot. The claim names the owning mind as 心智-
        // followed by four hex digits.
        String out = Console.run(run, "/tp 100 -60 100", "/give Dev spore_ai:mind_war_node 1", "key 2", "use 102 -61 100");
        assertTrue(out.matches("(?s).*\\[Dev] §a已建立前哨节点，归属心智 心智-[0-9A-F]{4}。.*"), out);
    }

    @Test
    void anAdoptedStrategyIsShownAndAnnouncedAndSendsItsDetachmentToTheFront(@TempDir Path run) throws Exception {
        // Dev talks to his mind, which makes him its favored player (the one its war bulletins go to).
        String setup = Console.run(run, "/sporeai summon_initial_mind", "/sporemind current", "/sporemind list", "你好", "wait 70");
        // The current-mind line ends with the bound mind's short id in parentheses. The group
        // keeps the "#".
        Matcher current = Pattern.compile("当前心智：.*?（(#[0-9A-F]{4})）").matcher(setup);
        assertTrue(current.find(), setup);
        String own = current.group(1);
        String other = Console.mindIds(setup).stream().filter(id -> !id.equals(own)).findFirst().orElseThrow();
        UUID a = mind(run, own), b = mind(run, other);
        // The other side's strategist asks a provider that is not there: the queued reply is the own side's.
        Files.createDirectories(Path.of("config/spore_ai"));
        Files.writeString(Path.of("config/spore_ai/ai_routing_profiles.json"), "{\"providerProfiles\": {\"offline\": {"
            + "\"providerPreset\": \"CUSTOM\", \"apiUrl\": \"http://127.0.0.1:1/v1/chat/completions\", \"apiKey\": \"k\","
            + " \"model\": \"m\"}}, \"requestProfiles\": {\"economy\": {\"maxOutputTokensCap\": 256}}}");
        // Its revision is the game tick it is first asked at: the war driver's pass 20 ticks into the run opens the
        // campaign, whose opening is merged for warAiEventCoalesceSeconds (5). Its one target is the other core,
        // aliased in the order of the node ids.
        long revision = NbtIo.readCompressed(run.resolve("world/level.dat"), NbtAccounter.unlimitedHeap()).getLong("Time") + 120;
        UUID ownCore = WarTerritoryRules.coreNodeId(a, "minecraft:overworld");
        UUID otherCore = WarTerritoryRules.coreNodeId(b, "minecraft:overworld");
        // Node aliases follow UUID order. If ownCore sorts first it is N0 and the enemy core is
        // N1; otherwise the enemy core is N0.
        String reply = "ai {\"revision\":" + revision + ",\"action\":\"ASSAULT_FRONT\",\"targetIds\":[\""
            + (ownCore.compareTo(otherCore) < 0 ? "N1" : "N0") + "\"],\"bulletin\":\"让它们见识一下我的菌潮。\"}";
        // Order matters: reload routing, bind to the other mind so "ai set" applies to it, bind
        // back, queue the reply, declare war, wait 300 ticks, then open the mind screen and its
        // war overview.
        List<String> lines = new ArrayList<>(List.of("/sporemind ai reload", "/sporemind bind " + other,
            "/sporemind ai set offline economy", "/sporemind bind " + own, reply,
            "/sporemind conflict war \"" + own + "\" \"" + other + "\"", "wait 300", "key I", "wait 5",
            "click war_overview", "wait 10"));
        // Nine ▼ clicks move through the overview before "screen" prints it, so the strategy line
        // is among the printed text.
        lines.addAll(Collections.nCopies(9, "click ▼"));
        lines.add("screen");
        String out = Console.run(run, lines.toArray(String[]::new));
        // The bulletin is delivered to Dev because chatting with his mind earlier made him its
        // favored player.
        assertTrue(out.contains("[Dev] spore_ai.war_bulletin.prefix 让它们见识一下我的菌潮。\n"), out);
        assertTrue(out.contains("[Text] spore_ai.war_overview.strategy_action.ASSAULT_FRONT\n"), out);

        // Its detachment holds the front joining the two cores, and its units stand in the world.
        WarDetachmentRecord detachment = MultiMindWorldData.load(Console.savedData(run, "spore_ai_multi_mind"), null)
            .getWarDetachments().get(0);
        assertEquals(WarTerritoryRules.frontId(ownCore, otherCore), detachment.frontId());
        assertEquals(WarDetachmentState.MATERIALIZED, detachment.state());
        // Units are matched through the detachment UUID stored in each entity's NeoForgeData in
        // the saved entities file.
        ListTag entities = NbtIo.readCompressed(run.resolve("world/entities.dat"), NbtAccounter.unlimitedHeap())
            .getList("Entities", Tag.TAG_COMPOUND);
        assertTrue(entities.stream().map(e -> ((CompoundTag) e).getCompound("NeoForgeData"))
            .anyMatch(data -> data.hasUUID("spore_ai_war_detachment")
                && data.getUUID("spore_ai_war_detachment").equals(detachment.detachmentId())), entities.toString());
    }

    @Test
    void theCampaignRulesReleaseGateAndKeepEveryCounter() {
        // Fixed UUIDs keep the order of the two sides the same on every run.
        UUID a = UUID.fromString("00000000-0000-0000-0000-00000000000a");
        UUID b = UUID.fromString("00000000-0000-0000-0000-00000000000b");
        WarTuning tuning = WarTuning.defaults();
        MindRelationState conflict = MindRelationState.CONFLICT;
        // Passing null as the campaign makes applyEvent open a new one, and the first unit attack
        // gives it 1.0 pressure.
        WarCampaignRecord war = WarCampaignLifecycleRules.applyEvent(null, a, b, conflict, false, false, true, true,
            attack(a, b, 100L), tuning).campaign();
        assertEquals(1.0, war.pressure());
        // A side's unit attacks count once a second; the other side's still count.
        WarCampaignLifecycleRules.applyEvent(war, a, b, conflict, false, false, true, true, attack(a, b, 110L), tuning);
        WarCampaignLifecycleRules.applyEvent(war, b, a, conflict, false, false, true, true, attack(b, a, 110L), tuning);
        assertEquals(2.0, war.pressure());
        assertEquals(1, war.sideCounters(a).unitAttacks());
        // An archived or no longer operational side ends the campaign.
        assertNull(WarCampaignLifecycleRules.tick(war, a, b, conflict, true, false, true, true, tuning, 120L, 20L).campaign());
        assertNull(WarCampaignLifecycleRules.tick(war, a, b, conflict, false, false, true, false, tuning, 120L, 20L).campaign());
        // Escalation turns into calamity only once the whole campaign is old enough.
        war.setPhase(WarPhase.ESCALATION);
        war.setPressure(1000.0);
        war.setLastMeaningfulCombatTick(0L);
        // The campaign started at tick 100. At 4900 ticks it is 240 s old and stays in ESCALATION;
        // at 12100 ticks it is 600 s old and becomes CALAMITY. Pressure and combat time are the
        // same in both calls, so age alone makes the difference.
        assertEquals(WarPhase.ESCALATION, WarPhaseEngine.tick(war, tuning, 240L * 20L + 100L, 20L).afterPhase());
        assertEquals(WarPhase.CALAMITY, WarPhaseEngine.tick(war, tuning, 600L * 20L + 100L, 20L).afterPhase());

        // An empty compound loads as empty world data.
        MultiMindWorldData data = MultiMindWorldData.load(new CompoundTag(), null);
        WarCampaignRecord saved = data.getOrCreateWarCampaign(a, b, b, 40L);
        saved.setPhase(WarPhase.BATTLE);
        saved.setPressure(42.5);
        // Each field gets its own value, so a dropped or swapped field makes the two snapshots
        // differ.
        saved.setSideCounters(a, new WarCampaignRecord.SideCounters(1, 2, 3, 4));
        saved.setSideCounters(b, new WarCampaignRecord.SideCounters(5, 6, 7, 8));
        saved.setExhaustion(b, 9);
        saved.setTerritorialHoldSince(a, 500L);
        saved.setLastUnitAttackPressureTick(b, 77L);
        saved.setLastBackgroundResolutionTick(300L);
        // Save into a new tag, load that tag into new world data, then read the same pair back.
        WarCampaignRecord loaded = MultiMindWorldData.load(data.save(new CompoundTag(), null), null).getWarCampaign(a, b);
        assertEquals(WarCampaignPersistenceRules.snapshot(saved), WarCampaignPersistenceRules.snapshot(loaded));
    }

    /**
     * Builds a UNIT_ATTACK event from source to target at the given tick, with the fourth field
     * left null.
     */
    private static MindRelationEvent attack(UUID source, UUID target, long tick) {
        return new MindRelationEvent(MindRelationEvent.Type.UNIT_ATTACK, source, target, null, tick);
    }

    /**
     * Scans the saved known mind ids for the one whose "#" plus shortId equals the listed id.
     * orElseThrow fails the test when none matches.
     */
    private static UUID mind(Path run, String shortId) throws Exception {
        return HiveWorldData.load(Console.savedData(run, "spore_ai_hive"), null).getKnownMindIds().stream()
            .filter(id -> ("#" + MindIdentityManager.shortId(id)).equals(shortId)).findFirst().orElseThrow();
    }

    /**
     * Returns null when the pair has no campaign, which the truce and reset checks rely on.
     */
    private static WarCampaignRecord campaign(Path run, UUID a, UUID b) throws Exception {
        return MultiMindWorldData.load(Console.savedData(run, "spore_ai_multi_mind"), null).getWarCampaign(a, b);
    }
}
