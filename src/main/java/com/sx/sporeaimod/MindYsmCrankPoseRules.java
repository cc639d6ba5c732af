/*
 * Checks whether one of a fixed list of models ships looping extra8 and extra9 animations. From a
 * player's state it then picks which of those two to start or stop. The installed check reads the
 * model folder's ysm.json, follows files.player.animation.extra to the animation file and requires
 * both loops.
 */
package com.sx.sporeaimod;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

final class MindYsmCrankPoseRules {
    private static final Set<String> MODELS = Set.of(
            "mind_symbiosis_wine_v1",
            "mind_symbiosis_wine_v2",
            "mind_symbiosis_wine_cape",
            "mind_symbiosis_wine_night",
            "mind_symbiosis_wine_spring",
            "mind_symbiosis_wine_kimono",
            "mind_symbiosis_wine_academy",
            "mind_symbiosis_wine_ranger",
            "mind_symbiosis_spore_mooncap",
            "mind_symbiosis_spore_dew",
            "mind_symbiosis_spore_rosette",
            "mind_symbiosis_umbrella_study",
            "mind_symbiosis_academy_study");

    static boolean supports(String model) {
        return model != null && MODELS.contains(model);
    }

    static boolean installed(Path custom, String model) {
        if (!supports(model)) return false;
        try {
            Path folder = custom.resolve(model);
            // Any missing key, wrong JSON type or unreadable file throws, and the catch below
            // turns that into false.
            JsonObject config = JsonParser.parseString(Files.readString(folder.resolve("ysm.json"))).getAsJsonObject();
            String relative = config.getAsJsonObject("files").getAsJsonObject("player")
                    .getAsJsonObject("animation").get("extra").getAsString();
            Path path = folder.resolve(relative).normalize();
            // Rejects a relative path such as ../other that escapes the model folder.
            if (!path.startsWith(folder.normalize())) return false;
            JsonObject animations = JsonParser.parseString(Files.readString(path)).getAsJsonObject()
                    .getAsJsonObject("animations");
            return animations.getAsJsonObject("extra8").get("loop").getAsBoolean()
                    && animations.getAsJsonObject("extra9").get("loop").getAsBoolean();
        } catch (IOException | RuntimeException ignored) {
            return false;
        }
    }

    static String next(boolean alive, boolean working, boolean rightHand, boolean playing, String current) {
        String wanted = rightHand ? "extra8" : "extra9";
        boolean owned = "extra8".equals(current) || "extra9".equals(current);
        // While playing, only extra8 or extra9 is ever stopped. For example, with extra9 playing
        // and rightHand true, wanted is extra8, so the result is STOP. Any other animation playing
        // gives an empty result and is left alone.
        if (playing) return owned && (!alive || !working || !wanted.equals(current)) ? "STOP" : "";
        // When nothing is playing, the hand's pose starts only while alive and working; otherwise
        // the result is empty.
        return alive && working ? wanted : "";
    }
}
