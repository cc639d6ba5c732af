/*
 * Checks the mod's resource files against its code. Any string-literal translation key in the main
 * Java sources must exist in en_us.json, except keys starting with "gui.". The mixin classes in
 * the mixin folder must match the entries of both mixin configs one for one. Sources are read from
 * disk under basedir, and the JSON is read from the classpath.
 */
package com.sx.sporeaimod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import org.junit.jupiter.api.Test;

class ResourcesTest {
    /**
     * Uses the basedir system property when it is set, otherwise the working directory.
     */
    private static final Path SOURCES = Path.of(System.getProperty("basedir", "."), "src/main/java/com/sx/sporeaimod");

    private static JsonObject json(String resource) throws Exception {
        // A resource that is missing gives a null stream, so building the reader throws and the
        // test fails.
        try (var reader = new InputStreamReader(ResourcesTest.class.getResourceAsStream(resource), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        }
    }

    @Test
    void everyLiteralTranslationKeyOfTheCodeResolves() throws Exception {
        JsonObject lang = json("/assets/spore_ai/lang/en_us.json");
        // Only a literal first argument made of lowercase letters, digits, "_" and ".", not ending
        // in ".", and followed by "," or ")" matches. A call like translatable("spore_ai.x." +
        // name) is skipped because its literal ends in a dot and is followed by "+".
        Pattern key = Pattern.compile("(?:translatable|translatableWithFallback|translation)\\(\\s*\"([a-z0-9_.]*[a-z0-9_])\"\\s*[,)]");
        TreeSet<String> missing = new TreeSet<>();
        try (Stream<Path> files = Files.walk(SOURCES)) {
            for (Path file : files.filter(p -> p.toString().endsWith(".java")).toList()) {
                Matcher m = key.matcher(Files.readString(file));
                while (m.find())
                    if (!lang.has(m.group(1)) && !m.group(1).startsWith("gui.")) missing.add(m.group(1));
            }
        }
        assertTrue(missing.isEmpty(), "missing lang keys: " + missing);
    }

    @Test
    void everyMixinOfThePackageIsListedOnce() throws Exception {
        List<String> listed = new ArrayList<>();
        // Entries from both config files and from all of their mixins, client and server arrays go
        // into one list.
        for (String config : new String[] {"/spore_ai.mixins.json", "/spore_ai.create.mixins.json"}) {
            JsonObject o = json(config);
            for (String side : new String[] {"mixins", "client", "server"})
                if (o.has(side)) o.getAsJsonArray(side).forEach(e -> listed.add(e.getAsString()));
        }
        TreeSet<String> declared = new TreeSet<>();
        try (Stream<Path> files = Files.list(SOURCES.resolve("mixin"))) {
            // Files.list only looks at the mixin folder itself, and only files containing
            // "@Mixin(" count as declared.
            for (Path file : files.toList())
                if (Files.readString(file).contains("@Mixin(")) declared.add(file.getFileName().toString().replace(".java", ""));
        }
        assertEquals(declared, new TreeSet<>(listed));
        // Equal sets alone would miss duplicates. One class listed twice gives the same set but a
        // list one entry longer.
        assertEquals(declared.size(), listed.size());
    }
}
