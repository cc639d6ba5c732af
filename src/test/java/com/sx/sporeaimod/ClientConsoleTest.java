package com.sx.sporeaimod;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClientConsoleTest {
    @Test
    void theMindMonitorShowsTheServersMindsAndItsRenameReachesTheServer(@TempDir Path run) {
        String out = Console.run(run, "key I", "wait 5", "screen", "click 修改名字", "click 心智名称", "type 小红",
            "click 确认改名", "wait 5", "screen", "/sporemind current");
        assertTrue(out.contains("[Screen] spore_ai.mind_monitor.title (MindMonitorScreen)"), out);
        Matcher mind = Pattern.compile("\\[Text\\] (心智-[0-9A-F]{4})\\R").matcher(out);
        assertTrue(mind.find(), out);
        String renamed = mind.group(1) + "小红";
        assertTrue(out.contains("[Dev] §a[系统] 心智已命名为“" + renamed + "”。"), out);
        assertTrue(out.indexOf("[Text] " + renamed, out.lastIndexOf("[Screen]")) > 0, out);
        assertTrue(out.contains("当前心智：" + renamed), out);
    }

    @Test
    void theConfigScreenOpensItsAiSection(@TempDir Path run) {
        String out = Console.run(run, "config", "click common", "click DeepSeek.button", "screen");
        assertTrue(out.contains("[Screen] 全局 AI 连接设置 (AIConfigScreen)"), out);
        assertTrue(out.contains("value=\"http://127.0.0.1:"), out);
    }

    @Test
    void warValuesTypedOnItsScreensAreInTheConfigFileOnceTheTopScreenCloses(@TempDir Path run) throws Exception {
        Console.run(run, "config", "click common", "click War.button", "click warNodeCaptureSeconds", "key BACKSPACE",
            "key BACKSPACE", "type 90", "click enableBackgroundWarSimulation", "click coreRaid.button", "click scoutCost", "type 5",
            "close", "close");
        String toml = Files.readString(run.resolve("config/spore_ai-common.toml"));
        assertTrue(toml.contains("warNodeCaptureSeconds = 60") && toml.contains("scoutCost = 100\n"), toml);
        Console.run(run, "config", "click common", "click War.button", "click warNodeCaptureSeconds", "key BACKSPACE",
            "key BACKSPACE", "type 90", "click enableBackgroundWarSimulation", "click coreRaid.button", "click scoutCost", "type 5",
            "close", "close", "close");
        toml = Files.readString(run.resolve("config/spore_ai-common.toml"));
        assertTrue(toml.contains("warNodeCaptureSeconds = 90") && toml.contains("enableBackgroundWarSimulation = false")
            && toml.contains("scoutCost = 1005"), toml);
    }
}
