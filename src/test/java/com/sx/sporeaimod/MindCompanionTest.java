/*
 * Tests the mind girl as a companion: chat phrases switching her behaviour, death-drop recovery,
 * bag pages, sleeping beside her player, monitor readouts, recall, gun use from her bag, drive
 * binding and hand cranking. Most tests start with bondedGirl, which summons and binds her and
 * returns her short id, and many add humanForm, which edits the saved hive data between runs to
 * set her mind's meta state to 4 and body stage to HUMANOID. What she is doing is read back with
 * behaviours from the 行为 lines printed each time BAG opens and dumps her screen.
 */
package com.sx.sporeaimod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MindCompanionTest {
    /**
     * Unlike the pattern in the entity test, the # stays outside group 1, so the group is the bare
     * four-hex id used by bind and shortId.
     */
    private static final Pattern HER_LINE = Pattern.compile("§8#([0-9A-F]{4}) §7\\[minecraft:overworld 3, -60, 3\\]");
    /**
     * Tests join these steps with newlines to pass the whole bag check as one script argument.
     */
    private static final String[] BAG = {"interact spore_ai:mind_girl", "wait 2", "screen", "close"};

    /** Summons a mind girl, binds Dev to her mind and lets the controller make Dev her favored player; her short id. */
    private static String bondedGirl(Path run) {
        String listed = Console.run(run, "/summon spore_ai:mind_girl 3 -60 3", "wait 25", "/sporemind list");
        Matcher her = HER_LINE.matcher(listed);
        // Fails at once with the transcript if no mind lists her at 3, -60, 3.
        assertTrue(her.find(), listed);
        Console.run(run, "/sporemind bind " + her.group(1), "/sporeai affection 200", "你好", "wait 70");
        return her.group(1);
    }

    /** Her mind has been through metamorphosis (a story the console plays only in part): human form, in the saved data. */
    private static void humanForm(Path run, String id) throws Exception {
        HiveWorldData hive = HiveWorldData.load(Console.savedData(run, "spore_ai_hive"), null);
        for (UUID mind : hive.getKnownMindIds()) {
            // Only the mind whose short id matches is changed; if none matches, the data is saved
            // back unchanged.
            if (!MindIdentityManager.shortId(mind).equals(id)) continue;
            hive.setMetaState(mind, 4);
            hive.setBodyStage(mind, MindBodyStage.HUMANOID);
        }
        // Written back under spore_ai_hive so the next run loads the altered state.
        Console.writeSavedData(run, "spore_ai_hive", hive.save(new net.minecraft.nbt.CompoundTag(), null));
    }

    /** What her bag screen says she is doing, each time it was opened. */
    private static String behaviours(String out) {
        StringBuilder seen = new StringBuilder();
        // Each screen dump holds a 行为：line; the captured word ends at the first whitespace.
        Matcher m = Pattern.compile("\\[Text\\] 行为：(\\S+)").matcher(out);
        while (m.find()) seen.append(m.group(1)).append(' ');
        // strip drops the trailing space, so three openings give e.g. "待命 跟随 待命" and no openings
        // give an empty string.
        return seen.toString().strip();
    }

    @Test
    void herBoundPlayersPhrasesSwitchWhatSheDoesAndAnUnboundPlayersDoNot(@TempDir Path run) throws Exception {
        String id = bondedGirl(run);
        humanForm(run, id);
        // The order is open, 跟着我, open, 待命, open, 别过来, open, Alex says 跟着我, open.
        String out = Console.run(run, String.join("\n", BAG), "跟着我", "wait 5", String.join("\n", BAG),
            "待命", "wait 5", String.join("\n", BAG), "别过来", "wait 5", String.join("\n", BAG),
            "as Alex 跟着我", "wait 5", String.join("\n", BAG));
        // Traced: standing by at first, following after 跟着我, standing by after 待命, still standing
        // by after 别过来, and Alex's phrase changes nothing.
        assertEquals("待命 跟随 待命 待命 待命", behaviours(out), out);

        // Follow is set again, then a separate run only opens the bag, so 跟随 must come from her
        // saved state.
        Console.run(run, "跟着我", "wait 5");
        String restarted = Console.run(run, String.join("\n", BAG));
        assertEquals("跟随", behaviours(restarted), restarted);
    }

    @Test
    void herBondedPlayersDeathGivesTheDropsBackTheCarriedModuleAddsABagPageAndHerDroppedCoreIsPickedUp(@TempDir Path run) throws Exception {
        String id = bondedGirl(run);
        // Dev dies holding 16 arrows; then a storage module is given and held with carry 1 when 扩容
        // is clicked in her bag, 40 attacks kill her, and Dev uses the block under 3 -60 3 where
        // she fell.
        String out = Console.run(run, "/give Dev minecraft:arrow 16", "/kill Dev", "wait 2",
            "/give Dev spore_ai:mind_storage_module 1", "interact spore_ai:mind_girl", "wait 2", "carry 1", "click 扩容", "wait 2",
            "screen", "close", "carry 0", String.join("\n", java.util.Collections.nCopies(40, "attack spore_ai:mind_girl")),
            "wait 2", "/tp 3 -60 3", "wait 12", "use 3 -61 3");
        assertTrue(out.contains("[Dev] message.spore_ai.death_drop_recovery.complete"), out);
        // Page 1/2 shows the click added a second bag page, and the 16 arrows given before his
        // death are reported carried.
        assertTrue(out.contains("[Text] 第 1/2 页") && out.contains("[Host] carried: 16 minecraft:arrow"), out);
        // Using her dropped core revives her mind, named by the same short id.
        assertTrue(out.contains("心智-" + id + " 睁开了眼睛。"), out);
    }

    @Test
    void whileHerPlayerSleepsInABedSheSleepsInTheOtherAndTheNightPasses(@TempDir Path run) throws Exception {
        humanForm(run, bondedGirl(run));
        // Beds are placed at 0 -61 2 and 4 -61 2; Dev uses his bed once by day and once after
        // night is set.
        String beds = String.join("\n", "跟着我", "wait 5", "/give Dev minecraft:red_bed 1", "use 0 -61 2",
            "/give Dev minecraft:red_bed 1", "use 4 -61 2", "use 0 -60 2", "/time set night", "use 0 -60 2");
        String bedtime = "ai {\"respond\":true,\"response\":\"晚安，我就睡在你旁边。\",\"mood\":\"CALM\",\"emotion_intensity\":20,"
            + "\"provocation\":false,\"memory\":\"\"}";
        String out = Console.run(run, beds, bedtime, "wait 80");
        // The daytime use gives no_sleep, printed just before the host's use report.
        assertTrue(out.contains("[Dev] block.minecraft.bed.no_sleep\n[Host] use minecraft:red_bed"), out);
        assertTrue(out.contains("] 晚安，我就睡在你旁边。"), out);
        String saved = NbtIo.readCompressed(run.resolve("world/entities.dat"), NbtAccounter.unlimitedHeap()).toString();
        // She is saved sleeping at 4, -60, 3, in the second bed, not Dev's at x 0.
        assertTrue(saved.matches("(?s).*SleepingX:4,SleepingY:-60,SleepingZ:3,.*id:\"spore_ai:mind_girl\".*"), saved);
        // A second run repeats the bed script; a saved DayTime from 24000 up to 24200 means the
        // night passed and the next morning began.
        Console.run(run, beds, "wait 110");
        long dayTime = NbtIo.readCompressed(run.resolve("world/level.dat"), NbtAccounter.unlimitedHeap()).getLong("DayTime");
        assertTrue(dayTime >= 24000L && dayTime < 24200L, "day time " + dayTime);
    }

    @Test
    void theStorageUpgradeWithoutAModuleInHandIsRefusedWithTheReasonAndUnlocksNothing(@TempDir Path run) throws Exception {
        bondedGirl(run);
        // The module is given but never carried, so 扩容 is refused.
        String out = Console.run(run, "/give Dev spore_ai:mind_storage_module 1", "interact spore_ai:mind_girl", "wait 2",
            "click 扩容", "wait 2", "screen", "close");
        assertTrue(out.contains("[Text] §e需要手持心智存储模块"), out);
        assertTrue(out.contains("[Text] 第 1/1 页"), out);
        HiveWorldData hive = HiveWorldData.load(Console.savedData(run, "spore_ai_hive"), null);
        // Every known mind must still have one bag page in the saved data.
        for (UUID mind : hive.getKnownMindIds()) assertEquals(1, hive.getMindGirlInventoryPages(mind));
    }

    @Test
    void theNutrientPoolsSetByAnAdminAreWhatTheMindMonitorShows(@TempDir Path run) throws Exception {
        String out = Console.run(run, "/sporeai nutrients 1234", "/sporeai hivepts 567", "key I", "wait 5", "screen");
        assertTrue(out.contains("[Dev] §a[调试] 你的个人储备养分已被设为: 1234"), out);
        assertTrue(out.contains("[Dev] §a[调试] 蜂巢全局可用养分已被设为: 567"), out);
        // The trailing \n keeps 567 and 1234 from matching the start of larger numbers.
        assertTrue(out.contains("[Text] 心智养分：567\n") && out.contains("[Text] 私人养分：1234\n"), out);

        // An overdrawn mind (as an overdrawn revival leaves it) is set to exactly the value reported.
        HiveWorldData hive = HiveWorldData.load(Console.savedData(run, "spore_ai_hive"), null);
        // The pool is forced to -50 in saved data; hivepts 500 must then show exactly 500, not -50
        // + 500 = 450.
        hive.setMindInfectionPoints(hive.getKnownMindIds().iterator().next(), -50);
        Console.writeSavedData(run, "spore_ai_hive", hive.save(new net.minecraft.nbt.CompoundTag(), null));
        String overdrawn = Console.run(run, "/sporeai hivepts 500", "key I", "wait 5", "screen");
        assertTrue(overdrawn.contains("[Text] 心智养分：500\n"), overdrawn);
    }

    @Test
    void recallFromTheMonitorBringsHerToThePlayerFollowing(@TempDir Path run) {
        String id = bondedGirl(run);
        // Dev moves to 40, -60, 40 before recalling her from the monitor; the list then gives her
        // position and the bag her behaviour.
        String out = Console.run(run, "/tp 40 -60 40", "wait 5", "key I", "wait 5", "click recall_mind_girl", "wait 10",
            "close", "/sporemind list", String.join("\n", BAG));
        assertTrue(out.contains("[Dev] §a[系统] 心智娘已回到你身边。"), out);
        Matcher at = Pattern.compile("§8#" + id + " §7\\[minecraft:overworld (-?\\d+), -60, (-?\\d+)\\]").matcher(out);
        assertTrue(at.find(), out);
        // Her listed block position must be within 3 blocks of 40, 40 on the horizontal plane.
        assertTrue(Math.hypot(Integer.parseInt(at.group(1)) - 40, Integer.parseInt(at.group(2)) - 40) <= 3, out);
        assertEquals("跟随", behaviours(out), out);
    }

    @Test
    void givenAGunAndAmmoInHerBagSheShootsWhatDevHitAndReloadsFromHerBag(@TempDir Path run) throws Exception {
        bondedGirl(run);
        // Recalled to Dev and standing; his gun (hotbar 0, menu slot 87) and ammo (88) shift-clicked into her bag.
        String out = Console.run(run, "/tp 40 -60 40", "wait 5", "key I", "wait 5", "click recall_mind_girl", "wait 10", "close",
            "/give Dev tacz:modern_kinetic_gun 1", "/give Dev tacz:ammo 64", "interact spore_ai:mind_girl", "wait 2",
            "quick 87", "quick 88", "close", "/summon minecraft:iron_golem 40 -60 50", "/tp 40 -60 30",
            "attack minecraft:iron_golem", "wait 120");
        // The golem's health before any shot is read from Dev's own attack line.
        Matcher hit = Pattern.compile("\\[Host\\] attack entity\\.minecraft\\.iron_golem #\\d+: health (\\S+)").matcher(out);
        assertTrue(hit.find(), out);
        float golem = Console.savedEntities(run, "minecraft:iron_golem").get(0).getFloat("Health");
        // After the wait, her shots must have taken it below half of that health.
        assertTrue(golem < Float.parseFloat(hit.group(1)) / 2, "golem health " + golem + "\n" + out);

        CompoundTag her = Console.savedEntities(run, "spore_ai:mind_girl").get(0);
        CompoundTag hand = her.getList("HandItems", Tag.TAG_COMPOUND).getCompound(0);
        // The gun ended up in her main hand, the first HandItems entry.
        assertEquals("tacz:modern_kinetic_gun", hand.getString("id"), her.toString());
        // The magazine (20 rounds) emptied and was filled once from the 64 rounds in her bag.
        CompoundTag ammo = her.getList("Inventory", Tag.TAG_COMPOUND).getCompound(0);
        assertEquals("tacz:ammo", ammo.getString("id"), her.toString());
        // 64 rounds minus one 20-round refill leaves 64 - 20 = 44 in her first bag slot.
        assertEquals(44, ammo.getInt("count"), her.toString());
    }

    @Test
    void aDrivePlacedAndOpenedWithEmptyHandsBindsToTheChosenMind(@TempDir Path run) {
        // The drive is placed at 0 -61 2 and opened at 0 -60 2; the 心智- entry is chosen and
        // connect binds the drive to that mind.
        String out = Console.run(run, "/summon spore_ai:mind_girl 3 -60 3", "wait 25", "/give Dev spore_ai:mind_resonance_drive 1",
            "key 2", "use 0 -61 2", "key 9", "use 0 -60 2", "wait 2", "click 心智-", "click connect", "wait 2", "screen", "close");
        assertTrue(out.contains("[Screen] block.spore_ai.mind_resonance_drive (MindDriveBindingScreen)"), out);
        assertTrue(out.contains("[Text] screen.spore_ai.mind_drive.bound 心智-"), out);
    }

    @Test
    void aHandCrankRightClickedWithTheTotemSetsHerToCranking(@TempDir Path run) throws Exception {
        humanForm(run, bondedGirl(run));
        // The mind gets 500 nutrients, a crank is placed at 4 -61 4, and using it at 4 -60 4 with
        // the totem sets her to 摇曲柄.
        String out = Console.run(run, "/sporeai hivepts 500", "/give Dev create:hand_crank 1", "use 4 -61 4",
            "/give Dev spore_ai:hive_totem 1", "use 4 -60 4", "wait 5", String.join("\n", BAG));
        assertEquals("摇曲柄", behaviours(out), out);
    }
}
