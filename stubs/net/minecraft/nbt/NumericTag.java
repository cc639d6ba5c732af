// Stand-in for Minecraft 1.21.1: net.minecraft.nbt.NumericTag, the base of the number-valued NBT tags.
package net.minecraft.nbt;

public abstract class NumericTag implements Tag {
    public abstract Number getAsNumber();

    public int getAsInt() { return getAsNumber().intValue(); }

    public long getAsLong() { return getAsNumber().longValue(); }

    public float getAsFloat() { return getAsNumber().floatValue(); }

    public double getAsDouble() { return getAsNumber().doubleValue(); }

    public byte getAsByte() { return getAsNumber().byteValue(); }

    @Override
    public Tag copy() { return this; }

    /**
     * Bare number here; Minecraft writes SNBT with a type suffix, such as 5b or 5L.
     */
    @Override
    public String getAsString() { return getAsNumber().toString(); }

    @Override
    public String toString() { return getAsString(); }

    @Override
    public boolean equals(Object o) {
        return o instanceof NumericTag n && n.getId() == getId() && n.getAsNumber().equals(getAsNumber());
    }

    @Override
    public int hashCode() { return getAsNumber().hashCode(); }
}
