// Stand-in for Minecraft 1.21.1: net.minecraft.Util, clock and platform helpers.
package net.minecraft;

import java.net.URI;
import java.nio.file.Path;
import java.util.Locale;

public class Util {
    public static long getMillis() { return System.nanoTime() / 1_000_000L; }

    public static OS getPlatform() {
        String name = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if (name.contains("win")) return OS.WINDOWS;
        if (name.contains("mac")) return OS.OSX;
        if (name.contains("linux") || name.contains("unix")) return OS.LINUX;
        return OS.UNKNOWN;
    }

    public enum OS {
        LINUX,
        WINDOWS,
        OSX,
        UNKNOWN;

        /**
         * Both methods do nothing here; in Minecraft they open the URI or path with the platform's
         * handler.
         */
        public void openUri(URI uri) {}

        public void openPath(Path path) {}
    }
}
