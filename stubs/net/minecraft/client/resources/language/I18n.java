// Stand-in for Minecraft 1.21.1: net.minecraft.client.resources.language.I18n, client translation lookup (no lang files loaded: keys map to themselves).
package net.minecraft.client.resources.language;

import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.Map;

public class I18n {
    private static final Map<String, String> TRANSLATIONS = new HashMap<>();

    public static String get(String key, Object... args) {
        String format = TRANSLATIONS.getOrDefault(key, key);
        try {
            return String.format(format, args);
        } catch (IllegalFormatException e) {
            return "Format error: " + format;
        }
    }

    public static boolean exists(String key) {
        return TRANSLATIONS.containsKey(key);
    }
}
