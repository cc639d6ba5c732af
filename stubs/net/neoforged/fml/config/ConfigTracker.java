// Stand-in for NeoForge 21.1: net.neoforged.fml.config.ConfigTracker, records registered configs and loads them from a folder.
package net.neoforged.fml.config;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.neoforged.fml.ModContainer;

public final class ConfigTracker {
    public static final ConfigTracker INSTANCE = new ConfigTracker();
    private final List<ModConfig> configs = new CopyOnWriteArrayList<>();

    private ConfigTracker() {
    }

    public ModConfig registerConfig(ModConfig.Type type, IConfigSpec spec, ModContainer container) {
        return add(new ModConfig(type, spec, container));
    }

    public ModConfig registerConfig(ModConfig.Type type, IConfigSpec spec, ModContainer container, String fileName) {
        return add(new ModConfig(type, spec, container, fileName));
    }

    private ModConfig add(ModConfig config) {
        for (ModConfig existing : configs) {
            if (existing.getFileName().equals(config.getFileName())) {
                throw new IllegalStateException("Config file " + config.getFileName() + " is registered twice");
            }
        }
        configs.add(config);
        return config;
    }

    /** Loads every registered config of this type from folder (e.g. FMLPaths.CONFIGDIR.get()). */
    public void loadConfigs(ModConfig.Type type, Path folder) {
        for (ModConfig config : configs) {
            if (config.getType() == type) config.load(folder);
        }
    }

    public void unloadConfigs(ModConfig.Type type) {
        for (ModConfig config : configs) {
            if (config.getType() == type) config.unload();
        }
    }

    public List<ModConfig> configs() {
        return List.copyOf(configs);
    }
}
