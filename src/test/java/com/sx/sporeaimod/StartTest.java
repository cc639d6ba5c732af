/*
 * Tests the start of play: summoning the initial mind, listing and binding minds, and remembering
 * or forgetting a home. Two Console.run calls on the same run directory show the minds and the
 * current mind surviving a restart. Saved hive data can be edited between runs, as when a mind is
 * made dormant before its totem is asked for. The last test reads the status screen before and
 * after the bound mind's core is killed.
 */
package com.sx.sporeaimod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartTest {
    @Test
    void theStartAnswersCommandsAndChatAndKeepsItsMindsAcrossARestart(@TempDir Path run) {
        String first = Console.run(run, "/sporemind list", "/sporeai summon_initial_mind", "/sporemind current", "这里是我家");
        assertTrue(first.contains("[Dev] §d[系统] 当前已加载的心智："), first);
        // The mind's short id is captured as four uppercase hex digits.
        Matcher summoned = Pattern.compile("初始心智已在 .*身份 #([0-9A-F]{4})").matcher(first);
        assertTrue(summoned.find(), first);
        String current = "当前心智：心智-" + summoned.group(1) + "（#" + summoned.group(1) + "）";
        assertTrue(first.contains(current), first);
        assertTrue(first.contains("[Dev] §d[心智] 记住了。这里是你的「"), first);

        // The second run reuses the first run's directory, so only saved state carries over.
        String second = Console.run(run, "/sporemind current", "/sporemind list", "/tp 300 -60 300", "忘掉这里");
        assertTrue(second.contains(current), second);
        assertTrue(Console.mindIds(second).contains("#" + summoned.group(1)), second);
        // Far from every home, "forget here" keeps them all.
        assertTrue(second.contains("[Dev] §8[心智] 这里附近没有我记录过的家。"), second);
    }

    @Test
    void aMindIsFoundByTheIdItIsListedWith(@TempDir Path run) throws Exception {
        String listed = Console.run(run, "/sporeai summon_initial_mind", "/sporemind list");
        Matcher summoned = Pattern.compile("身份 #([0-9A-F]{4})").matcher(listed);
        assertTrue(summoned.find(), listed);
        String dormant = summoned.group(1);
        // The summoned mind lies dormant, as its girl's death leaves it (prepared in the saved data).
        HiveWorldData hive = HiveWorldData.load(Console.savedData(run, "spore_ai_hive"), null);
        // The mind is matched by the short id it was listed with.
        UUID mind = hive.getKnownMindIds().stream().filter(id -> MindIdentityManager.shortId(id).equals(dormant)).findFirst().orElseThrow();
        hive.setMindGirlDormant(mind, true);
        // The changed data is written back before the next run so that run starts with a dormant
        // mind.
        Console.writeSavedData(run, "spore_ai_hive", hive.save(new CompoundTag(), null));

        // Any listed id other than the dormant one.
        String other = Console.mindIds(listed).stream().filter(id -> !id.equals("#" + dormant)).findFirst().orElseThrow();
        String out = Console.run(run, "/sporemind bind " + other, "!spore totem #" + dormant);
        assertTrue(out.contains("[Dev] §a[系统] 已连接到 心智-" + other.substring(1) + "（" + other + "）。"), out);
        assertTrue(out.contains("[Dev] §a[系统] 已发放绑定心智 心智-" + dormant + " [" + dormant + "] 的休眠图腾。"), out);
    }

    @Test
    void killingTheBoundMindsCoreStartsItsRecoveryAndTheCoreComesBack(@TempDir Path run) throws Exception {
        Console.run(run, "/sporemind list");
        String core = Console.savedEntities(run, "spore:proto").get(0).getUUID("UUID").toString();
        // One step of four lines: open the screen with key I, wait, print the screen, close it.
        String monitor = "key I\nwait 3\nscreen\nclose";
        String out = Console.run(run, monitor, "/kill " + core, "wait 5", monitor, "wait 340", monitor);
        String[] parts = out.split("\\[Dev\\] Killed entity\\.spore\\.proto");
        // Exactly one kill message splits the output into two parts.
        assertEquals(2, parts.length, out);
        assertTrue(parts[0].contains("[Text] 状态：Proto") && parts[0].contains("[Text] 核心生命：3/3"), out);
        String[] after = parts[1].split("\\[Screen\\]");
        // After the kill, two printed screens give three parts, the first being text before any
        // screen.
        assertEquals(3, after.length, out);
        assertTrue(after[1].contains("[Text] 状态：核心重构中") && after[1].contains("[Text] 核心生命：2/3"), out);
        // After 340 waits the core is back in the Proto state but stays at 2/3 health.
        assertTrue(after[2].contains("[Text] 状态：Proto") && after[2].contains("[Text] 核心生命：2/3"), out);
    }
}
