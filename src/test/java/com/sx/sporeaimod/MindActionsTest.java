/*
 * Tests how a mind's scripted decisions turn into paid actions: summoned units, wished items,
 * enchantments, caught animals and calamities. Each test builds a script for Console.run and
 * checks the returned output text for the report lines and their costs. It also reads the saved
 * hive data and entities afterwards to confirm the nutrient balance, unit positions, ownership and
 * remembered results. The ai helper builds each decision, noPursuit removes the proto's own
 * spending, and nutrients reads the balance that the arithmetic in the asserts relies on.
 */
package com.sx.sporeaimod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MindActionsTest {
    /** The mind's decision for an ACTION route, with the given action fields added. */
    private static String ai(String response, String fields) {
        // The response is spliced in unescaped, so it must not hold a double quote or backslash;
        // fields are appended after the memory member without a leading comma, e.g.
        // "\"wish_item\":\"arrow\"" closes the object as ...,"memory":"","wish_item":"arrow"}.
        return "ai {\"respond\":true,\"response\":\"" + response + "\",\"mood\":\"CALM\",\"emotion_intensity\":20,"
            + "\"provocation\":false,\"memory\":\"\"," + fields + "}";
    }

    /** Proto pursuit also spends nutrients; switched off so only the actions under test pay. */
    private static void noPursuit(Path run) throws Exception {
        // Files.writeString does not create parent folders, so the config directory has to exist
        // first; each test calls this before its first Console.run.
        Files.createDirectories(run.resolve("config"));
        Files.writeString(run.resolve("config/spore_ai-common.toml"), "[Summons]\n\tprotoHostileBelowThreshold = false\n");
    }

    private static int nutrients(Path run) throws Exception {
        HiveWorldData hive = HiveWorldData.load(Console.savedData(run, "spore_ai_hive"), null);
        // iterator().next() throws when no mind is known; with several minds the result is
        // whichever the set yields first, so the tests rely on there being just one.
        UUID mind = hive.getKnownMindIds().iterator().next();
        return hive.getMindInfectionPoints(mind);
    }

    @Test
    void summonedUnitsAndAWishedItemArePaidFromTheMindToldAndRemembered(@TempDir Path run) throws Exception {
        noPursuit(run);
        // Each ai line is placed right before the chat message it answers, and the waits leave
        // time for the action to finish before the next decision.
        String out = Console.run(run, "/tp 100 -60 100", "/sporeai hivepts 1000",
            ai("好，我派兵来。", "\"action\":\"REINFORCE\",\"role\":\"any\",\"unit\":\"spore:inf_human\",\"count\":2,"
                + "\"distance\":0,\"target_pos\":null"),
            "召唤几只子体保护我", "wait 65",
            ai("拿去吧。", "\"wish_item\":\"arrow\",\"wish_item_count\":3"),
            "送我箭", "wait 20");
        // Two units cost 20, so 1000 falls to 980; three arrows then cost 30 more.
        String summoned = "已调遣 2 只 保护者 到玩家附近（消耗养分 20，心智剩余 980）。";
        String given = "已把 3 个 minecraft:arrow 放进玩家背包（消耗养分 30）。";
        assertTrue(out.contains("[Dev] §7[系统] " + summoned), out);
        assertTrue(out.contains("[Dev] §7[系统] " + given), out);
        // 1000 - 20 - 30 = 950.
        assertEquals(950, nutrients(run));

        List<double[]> units = new ArrayList<>();
        ListTag entities = NbtIo.readCompressed(run.resolve("world/entities.dat"), NbtAccounter.unlimitedHeap())
            .getList("Entities", Tag.TAG_COMPOUND);
        for (int i = 0; i < entities.size(); i++) {
            CompoundTag entity = entities.getCompound(i);
            ListTag pos = entity.getList("Pos", Tag.TAG_DOUBLE);
            // Only x and z (Pos indices 0 and 2) are kept, and only for spore:protector, the kind
            // the dispatch report names.
            if (entity.getString("id").equals("spore:protector")) units.add(new double[] {((NumericTag) pos.get(0)).getAsDouble(), ((NumericTag) pos.get(2)).getAsDouble()});
        }
        assertEquals(2, units.size(), entities.toString());
        // Each unit must stand within 32 blocks horizontally of the teleport point 100,100; height
        // is ignored.
        for (double[] xz : units) assertTrue(Math.hypot(xz[0] - 100, xz[1] - 100) <= 32, entities.toString());

        String memory = Console.savedData(run, "spore_ai_hive").toString();
        // The hive's saved text must hold both report lines under the action-result tag, so the
        // outcomes are kept in the mind's memory.
        assertTrue(memory.contains("【动作结果】" + summoned) && memory.contains("【动作结果】" + given), memory);
    }

    @Test
    void guardsSentWhileDevIsLowOnHealthRescueHimAndTheOfferingsThenBringTheFinalQuestion(@TempDir Path run) throws Exception {
        noPursuit(run);
        String offer = "interact spore:delusioner";
        // Three items are offered before the reinforcement, then the damage and the long wait come
        // before the last offering.
        String out = Console.run(run, "/sporeai affection 200", "/sporeai hivepts 1000", "/sporeai summon_sacrificer",
            "/give Dev minecraft:totem_of_undying", "key 2", offer, "/give Dev minecraft:nether_star", offer,
            "/give Dev minecraft:dragon_egg", offer,
            ai("撑住，我派兵来了。", "\"action\":\"REINFORCE\",\"role\":\"any\",\"unit\":\"spore:inf_human\",\"count\":2,"
                + "\"distance\":0,\"target_pos\":null"),
            "/damage Dev 16", "wait 130", offer, "wait 2");
        // indexOf gives -1 for a missing line, so rescued > 0 requires the dispatch report to be
        // present.
        int rescued = out.indexOf("[Dev] §7[系统] 已调遣 ");
        assertTrue(out.indexOf("但我还需要一个契机") < rescued && rescued > 0, out);
        // The final question must come after the rescue report.
        assertTrue(out.indexOf("[Dev] §4[心智] 你……愿意亲手用剑刺穿我的核心") > rescued, out);
        HiveWorldData hive = HiveWorldData.load(Console.savedData(run, "spore_ai_hive"), null);
        UUID mind = hive.getKnownMindIds().iterator().next();
        assertTrue(hive.hasRescued(mind));
        // After the rescue the mind is flagged as having rescued and its meta state is 1.
        assertEquals(1, hive.getMetaState(mind));
    }

    @Test
    void anEnchantWishEnchantsTheSwordInHandAtTheEnchanter(@TempDir Path run) throws Exception {
        noPursuit(run);
        // key 2 comes before the wish, and the sword is given first so it is in hand when the
        // enchanter is right-clicked.
        String out = Console.run(run, "/sporeai hivepts 1000", "/give Dev minecraft:iron_sword 1", "key 2",
            ai("好。", "\"wish_enchant_id\":\"sharpness\",\"wish_enchant_level\":3"), "给我的剑附魔锋利", "wait 40",
            "interact spore:delusioner");
        assertTrue(out.contains("[Dev] §7[系统] 附魔师已备好 minecraft:sharpness 3 级，玩家拿着要强化的装备右击附魔师即可注入（消耗养分 40）。"), out);
        assertTrue(out.contains("[Dev] §d[附魔师] minecraft:sharpness 已注入手中的装备。"), out);
    }

    @Test
    void vanillaItemsAndAnimalsAreGivenWishedAndCaught(@TempDir Path run) throws Exception {
        noPursuit(run);
        String out = Console.run(run, "/tp 100 -60 100", "/sporeai hivepts 1000", "/give Dev minecraft:bread 1",
            ai("拿去吧。", "\"wish_item\":\"bread\",\"wish_item_count\":2"), "送我面包", "wait 65",
            "/summon minecraft:pig 103 -60 100", ai("抓来了。", "\"wish_catch_animal\":\"pig\""), "抓一只猪", "wait 65",
            ai("拿去吧。", "\"wish_item\":\"bread\",\"wish_item_count\":2"), "就这样吧，再送我面包", "wait 20");
        assertTrue(out.contains("[Dev] Gave 1 [minecraft:bread] to Dev"), out);
        // The second bread wish says "就这样", an everyday phrase and no taunt.
        assertEquals(2, out.split("已把 2 个 minecraft:bread 放进玩家背包（消耗养分 20）").length - 1, out);
        assertTrue(out.contains("[Dev] §7[系统] 已把 2 个 minecraft:bread 放进玩家背包（消耗养分 20）。"), out);
        // The pig was summoned at 103 -60 100, three blocks from the player; catching it costs 10.
        assertTrue(out.contains("[Dev] §7[系统] 子体已把一只 minecraft:pig 抓到玩家身边（消耗养分 10）。"), out);
    }

    @Test
    void aCalamityTheMindCannotPayOrIsCoolingDownForIsRefusedAndCostsNothing(@TempDir Path run) throws Exception {
        noPursuit(run);
        String calamity = ai("兴登堡来了。", "\"wish_calamity\":\"spore:hindenburg\"");
        // 900 is below the stated minimum of 1000, so the wish is refused and nothing is deducted.
        String poor = Console.run(run, "/sporeai hivepts 900", calamity, "召唤灾厄兴登堡", "wait 20");
        assertTrue(poor.contains("[Dev] §7[系统] 没能召唤灾厄 兴登堡：养分不足（至少需要 1000，心智现有 900），没有消耗养分。"), poor);
        assertEquals(900, nutrients(run));

        // The first wish succeeds for 500; the second comes 65 waits later and is refused while
        // the calamity is still cooling down.
        String cooling = Console.run(run, "/sporeai hivepts 5000", calamity, "召唤灾厄兴登堡", "wait 65",
            calamity, "召唤灾厄兴登堡", "wait 20");
        assertTrue(cooling.contains("[Dev] §7[系统] 灾厄胚胎已在玩家附近开始培育 兴登堡（消耗养分 500）。"), cooling);
        // (?s) lets . cross the newlines of the whole output, and \d+ accepts whatever number of
        // seconds remains.
        assertTrue(cooling.matches("(?s).*\\[Dev] §7\\[系统] 没能召唤灾厄 兴登堡：灾厄仍在冷却（约 \\d+ 秒），没有消耗养分。.*"), cooling);
        // 5000 - 500 = 4500; the refused second wish adds no cost.
        assertEquals(4500, nutrients(run));
    }

    @Test
    void hittingAnUnbondedProtoBringsItsPursuitAndHittingAMindGirlBringsHerGuards(@TempDir Path run) {
        Console.run(run, "wait 25");
        // substring(1) drops the leading # of the first listed id before binding.
        String out = Console.run(run, "/sporemind bind " + Console.mindIds(Console.run(run, "/sporemind list")).get(0).substring(1),
            "你好", "wait 70", "attack spore:proto", "wait 25", "/summon spore_ai:mind_girl 3 -60 3", "wait 5", "attack spore_ai:mind_girl");
        assertTrue(out.contains("[Dev] [心智] 你偏要惹我注意你，是吧？你主动挑衅了我。"), out);
        // Only the part after "] " is matched, so the prefix before it is not checked.
        assertTrue(out.contains("] 你竟敢主动伤害我？很好……护卫，立刻让你清醒一点。"), out);
    }

    @Test
    void aWishedCalamityGrowsInItsWombOnTheMindsNutrientsHatchesOwnedAndCarriesItsPlayer(@TempDir Path run) throws Exception {
        noPursuit(run);
        // Five inf_human summoned near the player serve as feed.
        String feed = "/summon spore:inf_human 3 -60 0";
        String out = Console.run(run, "/sporeai hivepts 5000", ai("来了。", "\"wish_calamity\":\"spore:sieger\""), "召唤灾厄攻城者",
            "wait 65", feed, feed, feed, feed, feed, "wait 120");
        assertTrue(out.contains("[Dev] §7[系统] 灾厄胚胎已在玩家附近开始培育 Sieger（攻城者）（消耗养分 500）。"), out);
        assertTrue(out.contains(" Dev advancements.spore_ai.requested_calamity_support.title"), out);
        // No fed inf_human or reconstructor is left in the saved entities.
        assertTrue(Console.savedEntities(run, "spore:(reconstructor|inf_human)").isEmpty(), out);
        List<CompoundTag> born = Console.savedEntities(run, "spore:(sieger|howitzer|stahl|hohlfresser|gazenbreacher|hindenburg)");
        assertEquals(1, born.size(), out);
        UUID mind = HiveWorldData.load(Console.savedData(run, "spore_ai_hive"), null).getKnownMindIds().iterator().next();
        assertEquals(mind.toString(), born.get(0).getCompound("NeoForgeData").getString("spore_ai_affiliated_mind_id"));
        // 5000 - 500 = 4500 at the start of growth, so a lower balance shows the womb spent more
        // nutrients while growing.
        assertTrue(nutrients(run) < 4500, out);

        // affection 200 comes before the interaction; /summon without a position places the pig at
        // the command source.
        String ride = Console.run(run, "/sporeai affection 200", "interact " + born.get(0).getString("id"), "move 1 0", "wait 100",
            "/summon minecraft:pig");
        assertTrue(ride.contains("[Dev] spore_ai.mount.started"), ride);
        assertFalse(ride.contains("[Host] tick"), ride);
        // The pig stands where Dev sits: on the calamity's seat, off its centre, not on the vehicle's own rider point.
        ListTag seat = Console.savedEntities(run, "minecraft:pig").get(0).getList("Pos", Tag.TAG_DOUBLE);
        ListTag vehicle = Console.savedEntities(run, born.get(0).getString("id")).get(0).getList("Pos", Tag.TAG_DOUBLE);
        double dx = ((NumericTag) seat.get(0)).getAsDouble() - ((NumericTag) vehicle.get(0)).getAsDouble();
        double dz = ((NumericTag) seat.get(2)).getAsDouble() - ((NumericTag) vehicle.get(2)).getAsDouble();
        assertTrue(Math.hypot(dx, dz) > 0.01, ride);
        // Held forward, Dev steered it away from where it hatched.
        ListTag hatched = born.get(0).getList("Pos", Tag.TAG_DOUBLE);
        assertTrue(Math.abs(((NumericTag) vehicle.get(2)).getAsDouble() - ((NumericTag) hatched.get(2)).getAsDouble()) > 10, ride);
    }
}
