// Stand-in for Minecraft 1.21.1 (with NeoForge's 2-argument Factory): net.minecraft.world.level.saveddata.SavedData, world data saved to data/<name>.dat when dirty.
package net.minecraft.world.level.saveddata;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BiFunction;
import java.util.function.Supplier;
import java.util.zip.GZIPOutputStream;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;

public abstract class SavedData {
    private boolean dirty;

    public abstract CompoundTag save(CompoundTag tag, HolderLookup.Provider registries);

    public void setDirty() {
        setDirty(true);
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public boolean isDirty() {
        return dirty;
    }

    /** Writes {"data": save(...)} as gzipped NBT, then clears the dirty flag. */
    public void save(Path file, HolderLookup.Provider registries) {
        if (!isDirty()) return;
        CompoundTag root = new CompoundTag();
        // Minecraft also stores a DataVersion beside the data tag; this stub writes only the data
        // tag.
        root.put("data", save(new CompoundTag(), registries));
        try {
            Files.createDirectories(file.getParent());
            try (DataOutputStream out = new DataOutputStream(new GZIPOutputStream(Files.newOutputStream(file)))) {
                NbtIo.write(root, out);
            }
        } catch (IOException e) {
            // Minecraft logs a failed write instead, and still clears the dirty flag; this stub
            // throws and leaves the data dirty.
            throw new UncheckedIOException(e);
        }
        setDirty(false);
    }

    public record Factory<T extends SavedData>(Supplier<T> constructor, BiFunction<CompoundTag, HolderLookup.Provider, T> deserializer) {
    }
}
