// Stand-in for Minecraft NBT, written for this mod's calls; not the real thing.
package net.minecraft.nbt;

public final class LongTag extends NumericTag {
    private final long value;
    private LongTag(long value) { this.value = value; }
    public static LongTag valueOf(long value) { return new LongTag(value); }
    public long value() { return value; }
    @Override public Number box() { return value; }
    @Override public byte getId() { return 4; }
    @Override public String toString() { return value + "L"; }
}
