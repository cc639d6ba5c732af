/*
 * Each test drives the launcher through Console.run with scripted input (commands, key presses,
 * clicks, typed text and waits) and checks the printed transcript. The world stays in the temp run
 * directory between Console.run calls, so one test can set up entities in a first run, edit the
 * saved files, and then act on them in a later run. deployedByTheMind is that edit step: it
 * rewrites entities.dat so that summoned calamities belong to the saved mind before the next run
 * loads them.
 */
package com.sx.sporeaimod;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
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

class ClientConsoleTest {
    @Test
    void theMindMonitorShowsTheServersMindsAndItsRenameReachesTheServer(@TempDir Path run) {
        String out = Console.run(run, "key I", "wait 5", "screen", "click 修改名字", "click 心智名称", "type 小红",
            "click 确认改名", "wait 5", "screen", "/sporemind current");
        assertTrue(out.contains("[Screen] spore_ai.mind_monitor.title (MindMonitorScreen)"), out);
        // The mind name is the prefix plus four upper-case hex digits, and it must end its line.
        // That keeps the capture from running into later text.
        Matcher mind = Pattern.compile("\\[Text\\] (心智-[0-9A-F]{4})\\R").matcher(out);
        assertTrue(mind.find(), out);
        // Typing into the name field appends to its existing text, so the expected name is the old
        // name followed by the typed suffix.
        String renamed = mind.group(1) + "小红";
        assertTrue(out.contains("[Dev] §a[系统] 心智已命名为“" + renamed + "”。"), out);
        // The search starts at the last screen dump, so this only passes if the monitor was
        // rendered again after the rename and shows the new name.
        assertTrue(out.indexOf("[Text] " + renamed, out.lastIndexOf("[Screen]")) > 0, out);
        assertTrue(out.contains("当前心智：" + renamed), out);
    }

    @Test
    void theHudShowsTheBoundMindAndTheDistanceFromDevAndRidingHerCalamityTheMountSkillKeyUsesItsSkill(@TempDir Path run) throws Exception {
        // The first run only summons and waits, so the entities are written to entities.dat for
        // deployedByTheMind to edit before the second run.
        Console.run(run, "/summon spore:stahl 2 -60 0", "/summon spore:proto 9 -60 9", "wait 25");
        UUID mind = deployedByTheMind(run, "spore:stahl");
        String out = Console.run(run, "/sporemind bind " + MindIdentityManager.shortId(mind), "/sporeai affection 200",
            "key U", "wait 5", "hud", "interact spore:stahl", "key J", "wait 2", "/tp 20 -60 20", "key I", "wait 5", "click 追踪位置",
            "close", "key U", "hud");
        assertTrue(out.contains("[Text] §d当前心智：心智-" + MindIdentityManager.shortId(mind)), out);
        assertTrue(out.contains("好感度：200.0"), out);
        assertTrue(out.contains("[Dev] spore_ai.mount.started\n") && out.contains("[Dev] spore_ai.mount.skill.used"), out);
        // Captures the X and Z of the core coordinates, which the HUD prints at Y -60.
        Matcher core = Pattern.compile("坐标：§f\\[overworld] X:(-?\\d+) Y:-60 Z:(-?\\d+)").matcher(out);
        assertTrue(core.find(), out);
        // Dev is teleported to 20 -60 20 and stands at the block centre, 20.5. For example, a core
        // at X 9, Z 9 gives hypot(-11.5, -11.5) ≈ 16.26, which rounds to 16.
        long distance = Math.round(Math.hypot(Integer.parseInt(core.group(1)) - 20.5, Integer.parseInt(core.group(2)) - 20.5));
        assertTrue(out.contains("[Text] 核心距离：" + distance + " 格"), out);
    }

    /** A calamity deployed by the mind (a womb hatches one of several at random): its saved affiliation. */
    private static UUID deployedByTheMind(Path run, String type) throws Exception {
        // Reads the whole entity list, rewrites it in memory, and saves it back at the end.
        CompoundTag world = NbtIo.readCompressed(run.resolve("world/entities.dat"), NbtAccounter.unlimitedHeap());
        // The mind id is taken from the first entry of the known minds in the saved hive data.
        UUID mind = HiveWorldData.load(Console.savedData(run, "spore_ai_hive"), null).getKnownMindIds().iterator().next();
        ListTag entities = world.getList("Entities", Tag.TAG_COMPOUND);
        // Every entity of the given type is tagged, not only the first one found.
        for (int i = 0; i < entities.size(); i++) {
            if (!entities.getCompound(i).getString("id").equals(type)) continue;
            CompoundTag data = entities.getCompound(i).getCompound("NeoForgeData");
            data.putString("spore_ai_affiliated_mind_id", mind.toString());
            data.putString("spore_ai_affiliation_source", "DEPLOYED");
            entities.getCompound(i).put("NeoForgeData", data);
        }
        NbtIo.writeCompressed(world, run.resolve("world/entities.dat"));
        return mind;
    }

    @Test
    void aRiddenSiegersSkillShootsWhatItsRiderLooksAtWithinRange(@TempDir Path run) throws Exception {
        Console.run(run, "/summon spore:sieger 2 -60 0", "wait 25");
        UUID mind = deployedByTheMind(run, "spore:sieger");
        // Seated high on it, Dev looks level over the pig, then down at it.
        String out = Console.run(run, "/sporemind bind " + MindIdentityManager.shortId(mind), "/sporeai affection 200",
            "interact spore:sieger", "wait 1", "/summon minecraft:pig ~ -60 ~8", "key J", "look 0 20", "key J");
        // The first skill press, looking level, must report no target. The used message has to
        // appear after that point, so it is the press that came after looking down at the pig.
        int aimed = out.indexOf("spore_ai.mount.skill.no_target");
        assertTrue(aimed > 0 && out.indexOf("[Dev] spore_ai.mount.skill.used spore_ai.mount.skill.sieger", aimed) > 0, out);
        // savedEntities matches the type as a regular expression, and get(0) takes the first pig
        // saved.
        assertTrue(Console.savedEntities(run, "minecraft:pig").get(0).getFloat("Health") < 20.0F, out);
    }

    @Test
    void f8ListsTheYsmModelsAndTheOneChosenForTheMindGirlNearbyIsSavedAndPreviewed(@TempDir Path run) throws Exception {
        // YSM's models, in config/ of the working directory as in the game.
        for (String model : new String[] {"mind_symbiosis_wine_v1", "mind_symbiosis_wine_spring"}) {
            // These paths resolve against the process working directory, not the temp run
            // directory, so the files outlive the test.
            Files.createDirectories(Path.of("config/yes_steve_model/custom", model));
            Files.writeString(Path.of("config/yes_steve_model/custom", model, "ysm.json"), "{}");
        }
        String out = Console.run(run, "/summon spore_ai:mind_girl 3 -60 3", "wait 5", "key F8", "wait 1", "screen", "click 目标：",
            "click 温柔共生", "click 应用到当前目标", "screen");
        assertTrue(out.contains("[Widget] \"› 春日共生 · 轻裙\"") && out.contains("[Widget] \"温柔共生 · 酒狐改版 v1\""), out);
        // Captures the six lower-case hex digits that identify the targeted mind girl in the
        // screen text.
        Matcher girl = Pattern.compile("目标：entity\\.spore_ai\\.mind_girl · ([0-9a-f]{6})").matcher(out);
        assertTrue(girl.find() && out.contains("[Widget] \"› ✓ 温柔共生 · 酒狐改版 v1\""), out);
        String saved = Files.readString(Path.of("config/spore_ai/open_models/mind_selections.json"));
        // The saved selection key must contain "|entity:" followed by those digits, and it must
        // map to the v1 model id.
        assertTrue(saved.matches("(?s).*\\|entity:" + girl.group(1) + "[^\"]*\": \"ysm:mind_symbiosis_wine_v1\".*"), saved);
        // The preview draws the model: no message between its title and the hint below it.
        assertTrue(out.contains("[Text] 温柔共生 · 酒狐改版 v1\n[Text] 拖动旋转 · 滚轮缩放") && !out.contains("模型加载中…"), out);
    }

    @Test
    void theConfigScreenOpensItsAiSection(@TempDir Path run) {
        String out = Console.run(run, "config", "click common", "click DeepSeek.button", "screen");
        assertTrue(out.contains("[Screen] 全局 AI 连接设置 (AIConfigScreen)"), out);
        // The API URL field must hold a loopback address.
        assertTrue(out.contains("value=\"http://127.0.0.1:"), out);
    }

    @Test
    void warValuesTypedOnItsScreensAreInTheConfigFileOnceTheTopScreenCloses(@TempDir Path run) throws Exception {
        // Clicking a field and typing appends to it, so the two backspaces first clear the default
        // 60 before 90 is typed. scoutCost is not cleared, so typing 5 after 100 gives 1005.
        Console.run(run, "config", "click common", "click War.button", "click warNodeCaptureSeconds", "key BACKSPACE",
            "key BACKSPACE", "type 90", "click enableBackgroundWarSimulation", "click coreRaid.button", "click scoutCost", "type 5",
            "close", "close");
        String toml = Files.readString(run.resolve("config/spore_ai-common.toml"));
        // Only two screens are closed here, so nothing is saved yet and the file still holds the
        // defaults.
        assertTrue(toml.contains("warNodeCaptureSeconds = 60") && toml.contains("scoutCost = 100\n"), toml);
        // Repeats the same edits but closes a third screen, the top one, which writes the values
        // to the file.
        Console.run(run, "config", "click common", "click War.button", "click warNodeCaptureSeconds", "key BACKSPACE",
            "key BACKSPACE", "type 90", "click enableBackgroundWarSimulation", "click coreRaid.button", "click scoutCost", "type 5",
            "close", "close", "close");
        toml = Files.readString(run.resolve("config/spore_ai-common.toml"));
        assertTrue(toml.contains("warNodeCaptureSeconds = 90") && toml.contains("enableBackgroundWarSimulation = false")
            && toml.contains("scoutCost = 1005"), toml);
    }
}
