/*
 * Starts one game session and then checks registrations. Key items, an entity type, a particle, a
 * menu and every declared network payload must be registered with the game and its network layer.
 * The payload check scans the compiled classes on disk for CustomPacketPayload implementations and
 * reads their static Type fields by reflection. A second test compares the client's HUD data with
 * the name and id that /sporemind current prints.
 */
package com.sx.sporeaimod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SporeaiTest {
    @Test
    void theModRegistersItsObjectsAndEveryPayload(@TempDir Path run) throws Exception {
        // A session is run first so the registries and payload registrations are filled before
        // they are checked.
        Console.run(run, "/sporemind list");
        assertEquals(id("hive_totem"), BuiltInRegistries.ITEM.getKey(Sporeai.HIVE_TOTEM.get()));
        assertEquals(id("mind_storage_module"), BuiltInRegistries.ITEM.getKey(Sporeai.MIND_STORAGE_MODULE.get()));
        assertEquals(id("mind_girl"), BuiltInRegistries.ENTITY_TYPE.getKey(Sporeai.MIND_GIRL.get()));
        assertEquals(id("magic_circle"), BuiltInRegistries.PARTICLE_TYPE.getKey(Sporeai.MAGIC_CIRCLE.get()));
        assertEquals(id("mind_girl_menu"), BuiltInRegistries.MENU.getKey(Sporeai.MIND_GIRL_MENU.get()));

        // every payload the mod declares has a handler (an unregistered payload is silently dropped)
        List<String> unregistered = new ArrayList<>();
        // The code source of the mod class is the root folder of the compiled classes, so relative
        // paths under it map to class names.
        Path classes = Path.of(Sporeai.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        try (Stream<Path> files = Files.walk(classes.resolve("com/sx/sporeaimod"))) {
            // The cast makes the stream's iterator usable in a for-each loop, while
            // try-with-resources still closes the walk.
            for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                String name = classes.relativize(file).toString().replace('/', '.').replaceAll("\\.class$", "");
                if (name.startsWith("com.sx.sporeaimod.mixin.")) continue; // mixins are not loaded as classes
                // Passing false loads the class without running its static setup. That setup runs
                // later, when field.get reads a Type field.
                Class<?> type = Class.forName(name, false, getClass().getClassLoader());
                if (!CustomPacketPayload.class.isAssignableFrom(type) || type.isInterface()) continue;
                for (Field field : type.getDeclaredFields()) {
                    // Only static fields whose declared type is exactly CustomPacketPayload.Type
                    // are read.
                    if (!Modifier.isStatic(field.getModifiers()) || field.getType() != CustomPacketPayload.Type.class) continue;
                    field.setAccessible(true);
                    ResourceLocation payload = ((CustomPacketPayload.Type<?>) field.get(null)).id();
                    // A null registration means the payload id has no handler registered.
                    if (PayloadRegistrar.registration(payload) == null) unregistered.add(payload + " (" + type.getName() + ")");
                }
            }
        }
        assertTrue(unregistered.isEmpty(), "not registered: " + unregistered);
    }

    @Test
    void theConnectedMindsHudStateReachesTheClient(@TempDir Path run) {
        String out = Console.run(run, "/sporemind current", "wait 25");
        // Group 1 is the full mind name and group 2 its four hex digits, which the client also
        // stores as mindId.
        Matcher current = Pattern.compile("当前心智：(心智-([0-9A-F]{4}))（#").matcher(out);
        assertTrue(current.find(), out);
        assertEquals(current.group(1), SporeaiClient.ClientData.mindName);
        assertEquals(current.group(2), SporeaiClient.ClientData.mindId);
        // The upper-cased UUID must begin with the short id, so the short id is taken from the
        // UUID's first hex digits.
        assertTrue(SporeaiClient.ClientData.mindUuid.toUpperCase().startsWith(current.group(2)), SporeaiClient.ClientData.mindUuid);
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("spore_ai", path);
    }
}
