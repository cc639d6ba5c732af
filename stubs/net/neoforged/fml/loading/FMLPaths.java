// Stand-in for NeoForge 21.1: net.neoforged.fml.loading.FMLPaths, the game and config folders (under the current directory).
package net.neoforged.fml.loading;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR(""),
    CONFIGDIR("config");

    private final String relative;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    public Path get() {
        Path path = Path.of("").toAbsolutePath().resolve(relative);
        if (this == CONFIGDIR) {
            try {
                Files.createDirectories(path);
            } catch (IOException ignored) {
                // callers handle a missing folder themselves
            }
        }
        return path;
    }
}
