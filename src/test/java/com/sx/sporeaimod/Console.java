package com.sx.sporeaimod;

import static java.nio.charset.StandardCharsets.UTF_8;

import dev.sporeai.host.Launcher;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;

/** Runs the launcher of the start with typed lines, as a player would, and returns what it printed. */
final class Console {
    private Console() {}

    static String run(Path runDir, String... lines) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The trailing newline lets the reader return the last line as a complete line.
        Launcher.run(runDir, new BufferedReader(new StringReader(String.join("\n", lines) + "\n")),
            new PrintStream(bytes, true, UTF_8));
        return bytes.toString(UTF_8);
    }

    /** The short ids (#XXXX) of the minds that {@code /sporemind list} printed, in order. */
    static java.util.List<String> mindIds(String output) {
        java.util.List<String> ids = new java.util.ArrayList<>();
        // Matches "§7- <name> §8#XXXX"; the lazy ".*?" stops at the first id on each list line.
        Matcher m = Pattern.compile("§7- .*? §8(#[0-9A-F]{4})").matcher(output);
        while (m.find()) ids.add(m.group(1));
        return ids;
    }

    /** A saved data file of the run's world, as the game stores it. */
    static CompoundTag savedData(Path runDir, String name) throws IOException {
        // The game nests a saved data file's contents under "data", which is unwrapped here.
        return NbtIo.readCompressed(runDir.resolve("world/data/" + name + ".dat"), NbtAccounter.unlimitedHeap()).getCompound("data");
    }

    /** The entities of the run's world as the game stores them, those of the given type id. */
    static java.util.List<CompoundTag> savedEntities(Path runDir, String type) throws IOException {
        net.minecraft.nbt.ListTag all = NbtIo.readCompressed(runDir.resolve("world/entities.dat"), NbtAccounter.unlimitedHeap())
            .getList("Entities", net.minecraft.nbt.Tag.TAG_COMPOUND);
        java.util.List<CompoundTag> found = new java.util.ArrayList<>();
        // The type is a regex matched against the whole id, so "minecraft:pig" matches only that
        // id, though its "." would match any character.
        for (int i = 0; i < all.size(); i++) if (all.getCompound(i).getString("id").matches(type)) found.add(all.getCompound(i));
        return found;
    }

    /** Writes a saved data file back as the game stores it (a world prepared in a state the console cannot reach). */
    static void writeSavedData(Path runDir, String name, CompoundTag data) throws IOException {
        // This wraps the contents under "data", the same layout savedData unwraps.
        CompoundTag root = new CompoundTag();
        root.put("data", data);
        NbtIo.writeCompressed(root, runDir.resolve("world/data/" + name + ".dat"));
    }
}
