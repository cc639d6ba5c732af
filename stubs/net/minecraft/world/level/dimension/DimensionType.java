// Stand-in for Minecraft 1.21.1: net.minecraft.world.level.dimension.DimensionType, here only the dimension storage folder rule.
package net.minecraft.world.level.dimension;

import java.nio.file.Path;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public class DimensionType {
    public static Path getStorageFolder(ResourceKey<Level> dimension, Path root) {
        String id = dimension.location().toString();
        return switch (id) {
            case "minecraft:overworld" -> root;
            case "minecraft:the_nether" -> root.resolve("DIM-1");
            case "minecraft:the_end" -> root.resolve("DIM1");
            default -> root.resolve("dimensions").resolve(dimension.location().getNamespace()).resolve(dimension.location().getPath());
        };
    }
}
