// Stand-in for Minecraft 1.21.1: net.minecraft.nbt.NbtIo, reading and writing NBT compounds in a binary form (own layout).
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class NbtIo {
    public static CompoundTag readCompressed(Path path, NbtAccounter accounter) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new GZIPInputStream(Files.newInputStream(path))))) {
            return read(in, accounter);
        }
    }

    public static void writeCompressed(CompoundTag tag, Path path) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(Files.newOutputStream(path))))) {
            write(tag, out);
        }
    }

    public static void write(CompoundTag tag, DataOutput output) throws IOException {
        // Minecraft writes a root name string after this id byte, and its read expects one; this
        // layout has none.
        output.writeByte(Tag.TAG_COMPOUND);
        tag.write(output);
    }

    public static CompoundTag read(DataInput input, NbtAccounter accounter) throws IOException {
        byte id = input.readByte();
        if (id != Tag.TAG_COMPOUND) throw new IOException("Root tag must be a compound tag, was " + id);
        return (CompoundTag) readPayload(input, id, accounter);
    }

    /**
     * Reads a 4-byte int length and standard UTF-8; Minecraft's NBT uses modified UTF-8 behind a
     * 2-byte unsigned length, so real NBT strings do not read here.
     */
    private static String readString(DataInput input, NbtAccounter accounter) throws IOException {
        int length = input.readInt();
        if (length < 0) throw new IOException("Negative string length");
        accounter.accountBytes(length);
        byte[] bytes = new byte[length];
        input.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private static int readLength(DataInput input, NbtAccounter accounter, int elementSize) throws IOException {
        int length = input.readInt();
        if (length < 0) throw new IOException("Negative length");
        accounter.accountBytes((long) length * elementSize);
        return length;
    }

    private static Tag readPayload(DataInput input, byte id, NbtAccounter accounter) throws IOException {
        accounter.accountBytes(8);
        switch (id) {
            case Tag.TAG_BYTE: return ByteTag.valueOf(input.readByte());
            case Tag.TAG_INT: return IntTag.valueOf(input.readInt());
            case Tag.TAG_LONG: return LongTag.valueOf(input.readLong());
            case Tag.TAG_FLOAT: return FloatTag.valueOf(input.readFloat());
            case Tag.TAG_DOUBLE: return DoubleTag.valueOf(input.readDouble());
            case Tag.TAG_STRING: return StringTag.valueOf(readString(input, accounter));
            case Tag.TAG_INT_ARRAY: {
                int[] data = new int[readLength(input, accounter, 4)];
                for (int i = 0; i < data.length; i++) data[i] = input.readInt();
                return new IntArrayTag(data);
            }
            case Tag.TAG_LONG_ARRAY: {
                long[] data = new long[readLength(input, accounter, 8)];
                for (int i = 0; i < data.length; i++) data[i] = input.readLong();
                return new LongArrayTag(data);
            }
            case Tag.TAG_LIST: {
                accounter.pushDepth();
                byte elementType = input.readByte();
                int size = readLength(input, accounter, 4);
                ListTag list = new ListTag();
                for (int i = 0; i < size; i++) list.add(readPayload(input, elementType, accounter));
                accounter.popDepth();
                return list;
            }
            case Tag.TAG_COMPOUND: {
                accounter.pushDepth();
                CompoundTag compound = new CompoundTag();
                byte childType;
                while ((childType = input.readByte()) != Tag.TAG_END) {
                    String key = readString(input, accounter);
                    compound.put(key, readPayload(input, childType, accounter));
                }
                accounter.popDepth();
                return compound;
            }
            default: throw new IOException("Unknown NBT tag type " + id);
        }
    }
}
