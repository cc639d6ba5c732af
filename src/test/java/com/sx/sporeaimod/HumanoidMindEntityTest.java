/*
 * Drives the mod through scripted console runs to check that a mind girl summoned at 3, -60, 3
 * keeps the same mind id over a second run on the same world, and that her bag, death and revival
 * follow what the world stored. Console.run calls that share a run directory share its saved
 * files. The second test edits world/entities.dat and the spore_ai_hive saved data between runs,
 * so the next run loads the changes. Her mind is identified by the /sporemind list line that
 * HER_LINE matches at her summon position.
 */
package com.sx.sporeaimod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HumanoidMindEntityTest {
    /**
     * The summon coordinates must stay in step with the position HER_LINE expects in the list
     * output.
     */
    private static final String SPAWN = "/summon spore_ai:mind_girl 3 -60 3";
    /** Her line in /sporemind list: the mind she belongs to, where she stands. */
    private static final Pattern HER_LINE = Pattern.compile("§8(#[0-9A-F]{4}) §7\\[minecraft:overworld 3, -60, 3\\]");

    @Test
    void aMindGirlSpawnedInTheWorldKeepsHerMindAcrossARestart(@TempDir Path run) {
        // The wait before listing gives her time to appear under a mind; if no line matches,
        // find() fails with the whole transcript as the message.
        String first = Console.run(run, SPAWN, "wait 25", "/sporemind list");
        Matcher mind = HER_LINE.matcher(first);
        assertTrue(mind.find(), first);

        // This run summons nothing, so her line can only come from the world saved by the first
        // run; equal group(1) values show the same mind id was loaded again rather than a new one.
        String second = Console.run(run, "wait 25", "/sporemind list");
        Matcher again = HER_LINE.matcher(second);
        assertTrue(again.find(), second);
        assertEquals(mind.group(1), again.group(1), second);
    }

    @Test
    void herFavoredPlayerOpensHerBagAndHerDeathLeavesADormantCoreThatBringsHerBack(@TempDir Path run) throws Exception {
        Matcher mind = HER_LINE.matcher(Console.run(run, SPAWN, "wait 25", "/sporemind list"));
        assertTrue(mind.find());
        // group(1) keeps the leading #, for example #1A2B, and substring(1) drops it because
        // /sporemind bind is given the bare id.
        String id = mind.group(1).substring(1);

        // Binding, affection 200, a greeting and a wait come before interact, so the interaction
        // is expected to open her MindGirlScreen, which the screen step prints.
        String bonded = Console.run(run, "/sporemind bind " + id, "/sporeai affection 200", "你好", "wait 70",
            "interact spore_ai:mind_girl", "wait 2", "screen", "close");
        assertTrue(bonded.contains("[Screen] entity.spore_ai.mind_girl (MindGirlScreen)"), bonded);

        // Five arrows in her bag, as the world stores it: she loads them, and drops them when she dies.
        Path entitiesFile = run.resolve("world/entities.dat");
        // unlimitedHeap removes the NBT size limit for reading the whole file; the edited tag is
        // written back to the same path so the next run loads it.
        CompoundTag world = NbtIo.readCompressed(entitiesFile, NbtAccounter.unlimitedHeap());
        CompoundTag girl = savedGirl(world);
        assertNotNull(girl);
        CompoundTag arrows = new CompoundTag();
        arrows.putString("id", "minecraft:arrow");
        arrows.putInt("count", 5);
        // The stack is added to the Inventory list inside her tag, which belongs to world, so
        // writing world stores the arrows.
        girl.getList("Inventory", Tag.TAG_COMPOUND).add(arrows);
        NbtIo.writeCompressed(world, entitiesFile);
        // Her mind has been through metamorphosis (a mixin-driven story the console cannot play): human form.
        HiveWorldData hive = HiveWorldData.load(Console.savedData(run, "spore_ai_hive"), null);
        // The UUID comes from spore_ai_mind_id in her own NeoForgeData, so the state change lands
        // on her mind and not on another known mind.
        hive.setMetaState(java.util.UUID.fromString(girl.getCompound("NeoForgeData").getString("spore_ai_mind_id")), 4);
        // Saving into a fresh tag and writing it under the same name replaces the stored hive data
        // for the next run.
        Console.writeSavedData(run, "spore_ai_hive", hive.save(new CompoundTag(), null));

        // The script kills her by UUID, runs recover_totem, uses the block at 0 -61 0 to revive
        // her, lists minds, then uses it a second time.
        String out = Console.run(run, "/kill " + girl.getUUID("UUID"), "wait 5", "/sporeai recover_totem",
            "use 0 -61 0", "wait 5", "/sporemind list", "use 0 -61 0", "wait 5");
        // Later checks search from this index so each message is shown to come after her death.
        int kill = out.indexOf("Killed entity.spore_ai.mind_girl");
        assertTrue(kill >= 0, out);
        // indexOf from kill returns -1 when the recovery message is missing or appears only before
        // the kill, and -1 is not greater than kill, so the check fails.
        assertTrue(out.indexOf("§a[系统] 实体判定缺失，已强行凝聚休眠的心智核心并发放到背包。", kill) > kill, out);
        int revived = out.indexOf("睁开了眼睛。");
        assertTrue(revived > kill, out);
        // After revival her list line carries the same # id as in the first run, tying the revived
        // body to the original mind.
        assertTrue(out.indexOf("§8" + mind.group(1) + " §7", revived) > revived, out);
        // Equal first and last positions mean the revival message appears once, so the second use
        // revives nothing.
        assertEquals(revived, out.lastIndexOf("睁开了眼睛。"), out);
        // Only text after the last [Host] use is checked, which is the second use's result.
        assertTrue(out.substring(out.lastIndexOf("[Host] use")).contains("(main_hand): PASS"), out);
        String drops = NbtIo.readCompressed(entitiesFile, NbtAccounter.unlimitedHeap()).toString();
        // Her drops, read as NBT text, must hold the five arrows put in her bag and a hive_totem
        // marked dormant with her mind id.
        assertTrue(drops.contains("Item:{id:\"minecraft:arrow\",count:5}"), drops);
        assertTrue(drops.contains("Item:{id:\"spore_ai:hive_totem\",count:1,custom_data:{mind_girl_dormant:1,mind_id:\""
            + girl.getCompound("NeoForgeData").getString("spore_ai_mind_id") + "\"}}"), drops);
    }

    /** The mind girl as the world stored her (the host keeps a world's entities in world/entities.dat). */
    private static CompoundTag savedGirl(CompoundTag world) {
        // Returns the first entity whose id is spore_ai:mind_girl, or null if none is stored; with
        // several saved, list order decides.
        ListTag entities = world.getList("Entities", Tag.TAG_COMPOUND);
        for (int i = 0; i < entities.size(); i++) {
            if ("spore_ai:mind_girl".equals(entities.getCompound(i).getString("id"))) return entities.getCompound(i);
        }
        return null;
    }
}
