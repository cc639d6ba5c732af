/*
 * Registers HiveConfig.SPEC under a stub mod container, then loads the common config into a temp
 * directory, which writes the file with its defaults. It checks the sections, the default preset
 * and the default war values. It then edits the file text and loads it again, so the new values
 * must be visible through WarTheaterConfig and MultiMindConfig.
 */
package com.sx.sporeaimod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import net.neoforged.bus.EventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ConfigTracker;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforgespi.language.IModInfo;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HiveConfigTest {
    @Test
    void theCommonConfigFileHoldsEverySectionAndItsEditsReachTheCallers(@TempDir Path configDir) throws Exception {
        new ModContainer(new IModInfo() {
            public String getModId() { return "spore_ai"; }
            public Object getVersion() { return "test"; }
        }, new EventBus()).registerConfig(ModConfig.Type.COMMON, HiveConfig.SPEC);
        ConfigTracker.INSTANCE.loadConfigs(ModConfig.Type.COMMON, configDir);
        Path file = configDir.resolve("spore_ai-common.toml");
        String written = Files.readString(file);
        for (String section : new String[] {"[DeepSeek]", "[Personality]", "[Economy_Costs]", "[War]", "[coreRaid]", "[Humanization]"})
            assertTrue(written.contains(section), section);
        assertTrue(written.contains("aiProviderPreset = \"DEEPSEEK\""));
        assertEquals(WarTheaterConfig.defaults(), WarTheaterConfig.snapshot());

        // The replace calls depend on the default lines matching exactly. If a default changes,
        // nothing is replaced and the assertions below fail.
        Files.writeString(file, written.replace("warStalemateMinutes = 20", "warStalemateMinutes = 45")
            .replace("conflictWarThreshold = 80", "conflictWarThreshold = 90"));
        ConfigTracker.INSTANCE.loadConfigs(ModConfig.Type.COMMON, configDir);
        assertEquals(45, WarTheaterConfig.snapshot().stalemateMinutes());
        assertEquals(90, MultiMindConfig.CONFLICT_WAR_THRESHOLD.get());
    }
}
