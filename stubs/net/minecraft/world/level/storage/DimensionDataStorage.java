// Stand-in for Minecraft 1.21.1: net.minecraft.world.level.storage.DimensionDataStorage, the SavedData of a dimension, loaded from and saved to its data folder.
package net.minecraft.world.level.storage;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;

public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new HashMap<>();
    private final Path dataFolder;
    private final HolderLookup.Provider registries;

    public DimensionDataStorage(Path dataFolder, HolderLookup.Provider registries) {
        this.dataFolder = dataFolder;
        this.registries = registries;
    }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        SavedData cached = cache.get(name);
        if (cached != null) return (T) cached;
        T data = load(factory, name);
        if (data == null) data = factory.constructor().get();
        cache.put(name, data);
        return data;
    }

    private <T extends SavedData> T load(SavedData.Factory<T> factory, String name) {
        Path file = getDataFile(name);
        if (!Files.exists(file)) return null;
        try (DataInputStream in = new DataInputStream(new GZIPInputStream(Files.newInputStream(file)))) {
            CompoundTag root = NbtIo.read(in, new NbtAccounter(104857600L, 512));
            // No data fixing is applied to the loaded tag here, unlike Minecraft.
            return factory.deserializer().apply(root.getCompound("data"), registries);
        } catch (IOException e) {
            // Minecraft logs a failed read and returns null, so a fresh instance is built; this
            // stub throws instead.
            throw new UncheckedIOException(e);
        }
    }

    private Path getDataFile(String name) {
        return dataFolder.resolve(name + ".dat");
    }

    public void save() {
        cache.forEach((name, data) -> data.save(getDataFile(name), registries));
    }
}
