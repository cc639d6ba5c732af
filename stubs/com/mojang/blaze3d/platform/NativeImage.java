// Stand-in for Minecraft 1.21.1: com.mojang.blaze3d.platform.NativeImage, a decoded PNG image (only its size is read here).
package com.mojang.blaze3d.platform;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class NativeImage implements AutoCloseable {
    private static final long PNG_SIGNATURE = 0x89504E470D0A1A0AL;
    private final int width;
    private final int height;

    private NativeImage(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Reads only the PNG header for width and height; Minecraft's version decodes the pixels too.
     */
    public static NativeImage read(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        if (in.readLong() != PNG_SIGNATURE) throw new IOException("Bad PNG signature");
        in.readInt();
        if (in.readInt() != 0x49484452) throw new IOException("Missing PNG IHDR chunk");
        int width = in.readInt();
        int height = in.readInt();
        if (width <= 0 || height <= 0) throw new IOException("Bad PNG size");
        return new NativeImage(width, height);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @Override
    public void close() {
    }
}
