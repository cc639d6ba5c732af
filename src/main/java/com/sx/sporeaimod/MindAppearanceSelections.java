/*
 * Stores per-mind model choices in a JSON map whose keys join a scope (the world folder in
 * singleplayer, otherwise the server address) with the mind identity, or the entity UUID while no
 * identity is known. The file is read lazily on first access and rewritten after every change.
 * identity() records identities and moves an entity-keyed choice over to the mind key. openModel
 * turns a choice into a loaded model, caching results and remembering failures until reload, and
 * needs context to be set before any per-mind model can load.
 */
package com.sx.sporeaimod;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.storage.LevelResource;

/** Client-only persistence of per-mind appearance choices and the models loaded for them. */
public final class MindAppearanceSelections {
    private static final Path FILE = OpenModelClient.ROOT.resolve("mind_selections.json");
    /**
     * Values are model names; an empty value is an explicit choice of the original appearance.
     */
    private static final Map<String, String> choices = new HashMap<>();
    private static final Map<UUID, MindAppearanceIdentity.Identity> identities = new HashMap<>();
    private static final Map<String, OpenMindModel> models = new HashMap<>();
    /**
     * Names that failed to load, so they are not retried until reload clears this set.
     */
    private static final Set<String> failed = new HashSet<>();
    private static EntityRendererProvider.Context context;
    private static boolean initialized;
    /**
     * Incremented per load so each loaded model gets its own texture location.
     */
    private static int generation;

    public static void context(EntityRendererProvider.Context value) { context = value; }

    private static void init() {
        if (initialized) return;
        // Set before reading so a broken file is not re-read on every call; entries read before an
        // error stay in the map.
        initialized = true;
        try {
            if (Files.exists(FILE)) for (Map.Entry<String, JsonElement> e : OpenModelAssets.read(FILE).entrySet())
                choices.put(e.getKey(), e.getValue().getAsString());
        } catch (Exception e) {
            LogUtils.getLogger().warn("MIND_APPEARANCE settings read failed", e);
        }
    }

    private static String scope() {
        Minecraft mc = Minecraft.getInstance();
        IntegratedServer local = mc.getSingleplayerServer();
        // Normalized absolute world path, so different worlds keep separate choices; multiplayer
        // uses the lower-cased address, or "disconnected".
        if (local != null) return "world:" + local.getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize();
        ServerData remote = mc.getCurrentServer();
        return "server:" + (remote == null ? "disconnected" : remote.ip.toLowerCase(Locale.ROOT));
    }

    private static String key(UUID entity) {
        MindAppearanceIdentity.Identity identity = identities.get(entity);
        return scope() + "|" + (identity == null ? "entity:" + entity : "mind:" + identity.mind());
    }

    public static void identity(MindAppearanceIdentity.Identity identity) {
        init();
        String old = key(identity.entity());
        identities.put(identity.entity(), identity);
        String updated = key(identity.entity());
        // Moves a choice only when the key really changed and the new key is free; an existing
        // mind-keyed choice wins and the entity-keyed one stays.
        if (!old.equals(updated) && choices.containsKey(old) && !choices.containsKey(updated)) {
            choices.put(updated, choices.remove(old));
            save();
        }
        LogUtils.getLogger().info("MIND_APPEARANCE identity entity={} mind={}",
                identity.entity(), identity.mind());
    }

    public static String name(HumanoidMindEntity entity) {
        MindAppearanceIdentity.Identity identity = identities.get(entity.getUUID());
        String name = identity == null ? entity.getDisplayName().getString() : identity.name();
        // Adds the first 6 characters of the mind id (or entity UUID) so minds with the same name
        // can be told apart.
        return name + " · "
                + (identity == null ? entity.getUUID() : identity.mind()).toString().substring(0, 6);
    }

    public static boolean hasOverride(UUID entity) { init(); return choices.containsKey(key(entity)); }

    public static String selected(UUID entity) {
        init();
        // With no entry for this key the default setting applies.
        return choices.getOrDefault(key(entity), OpenModelClient.enabled() ? OpenModelClient.selected() : "");
    }

    public static String selected(HumanoidMindEntity entity) { return selected(entity.getUUID()); }

    public static void choose(UUID entity, String model) {
        init();
        choices.put(key(entity), model);
        save();
    }

    public static void inherit(UUID entity) {
        init();
        choices.remove(key(entity));
        save();
    }

    private static void save() {
        try {
            Files.createDirectories(FILE.getParent());
            // Writing to a temporary file and then moving it over the old one means a failed write
            // leaves the previous file in place.
            Path temporary = FILE.resolveSibling(FILE.getFileName() + ".tmp");
            Files.writeString(temporary, new GsonBuilder().setPrettyPrinting().create().toJson(choices));
            Files.move(temporary, FILE, StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception e) {
            LogUtils.getLogger().warn("MIND_APPEARANCE settings save failed", e);
        }
    }

    public static OpenMindModel openModel(HumanoidMindEntity entity) {
        String selected = selected(entity);
        // Empty and ysm: selections are not loaded by this method.
        if (selected.isEmpty() || selected.startsWith("ysm:")) return null;
        // Reuses the globally loaded model when the choice matches it.
        if (selected.equals(OpenModelClient.selected()) && OpenModelClient.model() != null)
            return OpenModelClient.model();
        if (context == null || failed.contains(selected)) return null;
        if (models.containsKey(selected)) return models.get(selected);
        try {
            // toRealPath resolves links and throws for a missing folder; the result must lie
            // inside ROOT and not be ROOT itself, and every failure goes to the catch block.
            Path directory = OpenModelClient.ROOT.resolve(selected).normalize().toRealPath();
            if (!directory.startsWith(OpenModelClient.ROOT.toRealPath())
                    || directory.equals(OpenModelClient.ROOT.toRealPath())) throw new IOException("Invalid model path");
            ResourceLocation texture = ResourceLocation.fromNamespaceAndPath(
                    "spore_ai", "open_models/per_mind_" + (++generation));
            OpenMindModel model = OpenModelAssets.load(directory, context, texture);
            models.put(selected, model);
            return model;
        } catch (Exception e) {
            // Remembering the failure makes the entity fall back to its original look without
            // retrying the load each call.
            failed.add(selected);
            LogUtils.getLogger().warn("MIND_APPEARANCE original fallback {}", selected, e);
            return null;
        }
    }

    public static void reload() {
        // Releases each cached model's texture before the caches are cleared.
        for (OpenMindModel model : models.values())
            Minecraft.getInstance().getTextureManager().release(model.texture);
        models.clear();
        failed.clear();
    }

    /**
     * Also forgets identities, since keys depend on the current connection.
     */
    public static void logout() { reload(); identities.clear(); }

    public static void reloadSettings() {
        // Rereads the file; every change is already saved, so nothing is lost.
        choices.clear();
        initialized = false;
        init();
    }
}
