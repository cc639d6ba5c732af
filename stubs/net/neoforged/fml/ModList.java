// Stand-in for NeoForge 21.1: net.neoforged.fml.ModList, the set of loaded mods (spore_ai by default; the launcher adds others).
package net.neoforged.fml;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class ModList {
    private static final ModList INSTANCE = new ModList();
    private final Set<String> loaded = ConcurrentHashMap.newKeySet();
    private final Map<String, ModContainer> containers = new ConcurrentHashMap<>();

    private ModList() {
        loaded.add("spore_ai");
    }

    public static ModList get() {
        return INSTANCE;
    }

    public boolean isLoaded(String modId) {
        return loaded.contains(modId);
    }

    public Optional<? extends ModContainer> getModContainerById(String modId) {
        return Optional.ofNullable(containers.get(modId));
    }

    /** Host hook: marks a mod id as loaded. */
    public void addMod(String modId) {
        loaded.add(modId);
    }

    void addContainer(ModContainer container) {
        loaded.add(container.getModId());
        containers.put(container.getModId(), container);
    }
}
