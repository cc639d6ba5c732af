/*
 * Manages a client-side replacement model that the user picks, keeping an enabled flag and a model
 * name in a JSON file under the config directory. The state is read once by init, written by save,
 * and acted on by reload whenever the choice changes or the renderer context arrives. Names
 * starting with "ysm:" are handed to NativeYsmMindBridge; any other name is loaded from its own
 * subdirectory under a fresh texture id, and the previous texture is then released. When
 * yes_steve_model is loaded, a key opens a selection screen, and event handlers reset bridge state
 * on logout and hide name tags on bridge proxy entities.
 */
package com.sx.sporeaimod;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RenderNameTagEvent;
import net.neoforged.neoforge.common.util.TriState;
import org.lwjgl.glfw.GLFW;

@EventBusSubscriber(modid = "spore_ai", value = Dist.CLIENT)
public final class OpenModelClient {
    public static final Path ROOT = FMLPaths.CONFIGDIR.get().resolve("spore_ai/open_models");
    private static final Path SETTINGS = ROOT.resolve("selection.json");
    public static final KeyMapping KEY = new KeyMapping(
        "key.spore_ai.open_models", GLFW.GLFW_KEY_F8, "key.categories.spore_ai");
    /**
     * Renderer context; reload only loads a model from disk once this has been set through
     * context().
     */
    private static EntityRendererProvider.Context context;
    private static OpenMindModel model;
    /**
     * Texture id of the current model, kept so the next reload can release it.
     */
    private static ResourceLocation activeTexture;
    private static boolean enabled = false;
    private static boolean initialized = false;
    private static String selected = "mind_sample";
    private static String status = "使用原模型";
    /**
     * Gives each load a new texture id (runtime_1, runtime_2, ...), so a new model never reuses
     * the id that is about to be released.
     */
    private static int generation;
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * init reads the settings only on its first call, and reload then runs with a non-null
     * context.
     */
    public static void context(EntityRendererProvider.Context c) {
        context = c;
        init();
        reload();
    }

    /**
     * Also null after a failed load or when the selection is a "ysm:" name, because reload leaves
     * model null in both cases.
     */
    public static OpenMindModel model() {
        return enabled ? model : null;
    }

    public static boolean enabled() {
        return enabled;
    }

    public static String selected() {
        return selected;
    }

    public static String status() {
        return enabled && selected.startsWith("ysm:") ? NativeYsmMindBridge.status() : status;
    }

    /**
     * Picking a model always turns the feature on, saves that choice and reloads.
     */
    public static void choose(String name) {
        selected = name;
        enabled = true;
        save();
        reload();
    }

    public static void enabled(boolean value) {
        enabled = value;
        save();
        reload();
    }

    static void init() {
        // Both context() and models() call init, so this guard keeps the settings from being read
        // more than once per run.
        if (initialized) {
            return;
        }
        initialized = true;
        try {
            Files.createDirectories(ROOT);
            if (Files.exists(SETTINGS)) {
                JsonObject j = OpenModelAssets.read(SETTINGS);
                // A missing key means disabled, and a value that is not a boolean throws into the
                // catch below.
                enabled = j.has("enabled") && j.get("enabled").getAsBoolean();
                if (j.has("model")) {
                    selected = j.get("model").getAsString();
                }
            }
        } catch (Exception e) {
            // Whatever was read before the failure, the open model is turned off.
            enabled = false;
            status = "配置读取失败，使用原模型";
            LogUtils.getLogger().warn("OPEN_MODEL settings", e);
        }
    }

    static void save() {
        try {
            Files.createDirectories(ROOT);
            JsonObject j = new JsonObject();
            j.addProperty("enabled", enabled);
            j.addProperty("model", selected);
            // The text is written to a temporary file first, so selection.json is replaced only
            // after a complete write.
            Path tmp = ROOT.resolve("selection.json.tmp");
            Files.writeString(tmp, GSON.toJson(j));
            Files.move(tmp, SETTINGS, StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception e) {
            status = "设置保存失败";
            LogUtils.getLogger().warn("OPEN_MODEL saving", e);
        }
    }

    public static List<String> models() {
        init();
        // Keeps subdirectories that hold a regular ysm.json file, adds the bridge's names, removes
        // names that MindModelGroups.selectable rejects, then sorts. If the listing fails, the
        // bridge names are lost as well and the result is empty.
        try (var list = Files.list(ROOT)) {
            return Stream.concat(
                    list.filter(Files::isDirectory)
                        .filter(p -> Files.isRegularFile(p.resolve("ysm.json")))
                        .map(p -> p.getFileName().toString()),
                    NativeYsmMindBridge.models().stream())
                .filter(MindModelGroups::selectable).sorted().toList();
        } catch (IOException e) {
            return List.of();
        }
    }

    public static void reload() {
        NativeYsmMindBridge.reset();
        MindAppearanceSelections.reload();
        OpenMindModel previous = model;
        ResourceLocation old = activeTexture;
        // These are cleared first, so a failed load leaves model() returning null.
        model = null;
        activeTexture = null;
        // The bridge renders "ysm:" selections, so the old texture is released and nothing is
        // loaded from disk.
        if (enabled && selected.startsWith("ysm:")) {
            if (old != null) {
                Minecraft.getInstance().getTextureManager().release(old);
            }
            status = NativeYsmMindBridge.status();
            return;
        }
        if (enabled && context != null) {
            try {
                // toRealPath follows symlinks and throws if the folder is missing. "../other"
                // resolves outside ROOT, and "." resolves to ROOT itself, so both are rejected.
                Path dir = ROOT.resolve(selected).normalize().toRealPath();
                if (!dir.startsWith(ROOT.toRealPath()) || dir.equals(ROOT.toRealPath())) {
                    throw new IOException("模型路径不合法");
                }
                // The counter goes up before loading, so a failed load still uses up one id.
                ResourceLocation tex = ResourceLocation.fromNamespaceAndPath("spore_ai", "open_models/runtime_" + (++generation));
                model = OpenModelAssets.load(dir, context, tex);
                activeTexture = tex;
                status = "已启用：" + selected;
                LogUtils.getLogger().info("OPEN_MODEL loaded {}", selected);
            } catch (Exception e) {
                status = "加载失败，已回退原模型：" + e.getMessage();
                LogUtils.getLogger().warn("OPEN_MODEL fallback {}", selected, e);
            }
        } else {
            // The feature is enabled but there is no renderer context yet.
            status = enabled ? "等待渲染环境" : "使用原模型";
        }
        // The old texture is released even when the new load failed.
        if (old != null) {
            Minecraft.getInstance().getTextureManager().release(old);
        }
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut e) {
        NativeYsmMindBridge.reset();
        MindAppearanceSelections.logout();
    }

    @SubscribeEvent
    public static void proxyName(RenderNameTagEvent e) {
        if (e.getEntity() instanceof NativeYsmMindBridge.Proxy) {
            e.setCanRender(TriState.FALSE);
        }
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post e) {
        // The key is only registered when yes_steve_model is loaded, so without that mod this
        // returns early.
        if (!ysmInstalled()) {
            return;
        }
        // Each queued press opens a Selector whose parent is the current screen.
        while (KEY.consumeClick()) {
            Minecraft mc = Minecraft.getInstance();
            mc.setScreen(new Selector(mc.screen));
        }
    }

    @EventBusSubscriber(modid = "spore_ai", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
    public static final class Registration {
        @SubscribeEvent
        public static void keys(RegisterKeyMappingsEvent e) {
            if (OpenModelClient.ysmInstalled()) {
                e.register(KEY);
            }
        }
    }

    public static boolean ysmInstalled() {
        return ModList.get().isLoaded("yes_steve_model");
    }

    public static final class Selector extends MindAppearanceScreen {
        public Selector(Screen parent) {
            super(parent);
        }
    }
}
