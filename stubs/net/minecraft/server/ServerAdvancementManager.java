// Stand-in for Minecraft 1.21.1: net.minecraft.server.ServerAdvancementManager, the advancements loaded from the data packs on the class path (data/*/advancement/*.json).
package net.minecraft.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementType;
import net.minecraft.advancements.DisplayInfo;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public class ServerAdvancementManager {
    private static final Pattern FILE = Pattern.compile("data/([^/]+)/advancement/(.+)\\.json");
    private final Map<ResourceLocation, AdvancementHolder> advancements = new LinkedHashMap<>();

    /** Loads the data packs' advancements, as the server does when it starts. */
    public ServerAdvancementManager() {
        ClassLoader loader = ServerAdvancementManager.class.getClassLoader();
        try {
            for (URL url : Collections.list(loader.getResources("data"))) {
                if ("jar".equals(url.getProtocol())) {
                    JarURLConnection connection = (JarURLConnection) url.openConnection();
                    connection.setUseCaches(false);
                    try (JarFile jar = connection.getJarFile()) {
                        for (var entry : Collections.list(jar.entries())) {
                            Matcher m = FILE.matcher(entry.getName());
                            if (!m.matches()) continue;
                            try (InputStream in = jar.getInputStream(entry)) {
                                load(m, in);
                            }
                        }
                    }
                } else if ("file".equals(url.getProtocol())) {
                    Path root = Path.of(url.toURI()).getParent();
                    try (Stream<Path> files = Files.walk(root.resolve("data"))) {
                        for (Path file : files.filter(Files::isRegularFile).toList()) {
                            Matcher m = FILE.matcher(root.relativize(file).toString().replace('\\', '/'));
                            if (!m.matches()) continue;
                            try (InputStream in = Files.newInputStream(file)) {
                                load(m, in);
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    private void load(Matcher m, InputStream in) {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath(m.group(1), m.group(2));
        // Only parent and the display's title, description, frame and announce_to_chat are read.
        // Criteria, rewards, icon and the other display fields are dropped here, while Minecraft's
        // advancement codec parses and checks them.
        JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        DisplayInfo display = null;
        if (json.has("display")) {
            JsonObject d = json.getAsJsonObject("display");
            display = new DisplayInfo(component(d.get("title")), component(d.get("description")),
                    AdvancementType.valueOf((d.has("frame") ? d.get("frame").getAsString() : "task").toUpperCase(Locale.ROOT)),
                    !d.has("announce_to_chat") || d.get("announce_to_chat").getAsBoolean());
        }
        Optional<ResourceLocation> parent = json.has("parent") ? Optional.of(ResourceLocation.parse(json.get("parent").getAsString())) : Optional.empty();
        advancements.put(id, new AdvancementHolder(id, new Advancement(parent, Optional.ofNullable(display))));
    }

    /** A text component as the data packs write it: a string, {"text": ...} or {"translate": ...}. */
    private static Component component(JsonElement json) {
        // Only the plain string, text and translate forms are read. Style, extra, with and the
        // other component fields are ignored here, unlike Minecraft's full component codec.
        if (json == null) return Component.empty();
        if (json.isJsonPrimitive()) return Component.literal(json.getAsString());
        JsonObject object = json.getAsJsonObject();
        return object.has("translate") ? Component.translatable(object.get("translate").getAsString())
                : Component.literal(object.has("text") ? object.get("text").getAsString() : "");
    }

    public AdvancementHolder get(ResourceLocation id) {
        return id == null ? null : advancements.get(id);
    }

    public Collection<AdvancementHolder> getAllAdvancements() {
        return advancements.values();
    }
}
