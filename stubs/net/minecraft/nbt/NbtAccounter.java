// Stand-in for Minecraft 1.21.1: net.minecraft.nbt.NbtAccounter, the byte and depth budget applied while reading NBT.
package net.minecraft.nbt;

public class NbtAccounter {
    private final long quota;
    private final int maxDepth;
    private long usage;
    private int depth;

    public NbtAccounter(long quota, int maxDepth) {
        this.quota = quota;
        this.maxDepth = maxDepth;
    }

    public static NbtAccounter unlimitedHeap() { return new NbtAccounter(Long.MAX_VALUE, 512); }

    public void accountBytes(long bytes) {
        usage += bytes;
        // A plain RuntimeException here and in pushDepth; Minecraft throws its
        // NbtAccounterException subclass.
        if (usage > quota) throw new RuntimeException("Tried to read NBT tag that was too big; tried to allocate: " + usage + " bytes where max allowed: " + quota);
    }

    public void pushDepth() {
        if (++depth > maxDepth) throw new RuntimeException("Tried to read NBT tag with too high complexity, depth > " + maxDepth);
    }

    public void popDepth() { depth--; }
}
