// Stand-in for Minecraft 1.21.1: net.minecraft.nbt.StringTag, a string NBT value.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class StringTag implements Tag {
    private final String data;

    private StringTag(String data) { this.data = data; }

    public static StringTag valueOf(String data) { return new StringTag(data); }

    @Override
    public byte getId() { return TAG_STRING; }

    @Override
    public Tag copy() { return this; }

    @Override
    public String getAsString() { return data; }

    @Override
    public void write(DataOutput output) throws IOException {
        // Int length and plain UTF-8, unlike vanilla's writeUTF.
        byte[] bytes = data.getBytes(StandardCharsets.UTF_8);
        output.writeInt(bytes.length);
        output.write(bytes);
    }

    /**
     * Unescaped here; vanilla escapes quotes and backslashes.
     */
    @Override
    public String toString() { return '"' + data + '"'; }

    @Override
    public boolean equals(Object o) { return o instanceof StringTag s && s.data.equals(data); }

    @Override
    public int hashCode() { return data.hashCode(); }
}
