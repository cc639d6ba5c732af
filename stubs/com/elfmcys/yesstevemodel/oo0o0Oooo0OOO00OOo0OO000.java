// Stand-in for YesSteveModel 2.6.5: com.elfmcys.yesstevemodel.oo0o0Oooo0OOO00OOo0OO000, the model catalog (the folders of config/yes_steve_model/custom holding a ysm.json).
package com.elfmcys.yesstevemodel;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

import net.neoforged.fml.loading.FMLPaths;

public final class oo0o0Oooo0OOO00OOo0OO000 {
    private oo0o0Oooo0OOO00OOo0OO000() {
    }

    /** The custom models by id (their folder's name), each with its ysm.json. */
    public static Map<String, Path> oOoo00O0o0oO0o0oO00OO0O0() {
        Map<String, Path> models = new TreeMap<>();
        try (Stream<Path> folders = Files.list(FMLPaths.CONFIGDIR.get().resolve("yes_steve_model/custom"))) {
            folders.map(folder -> folder.resolve("ysm.json")).filter(Files::isRegularFile)
                    .forEach(file -> models.put(file.getParent().getFileName().toString(), file));
        } catch (IOException e) {
            // no custom folder: no models
        }
        return models;
    }
}
