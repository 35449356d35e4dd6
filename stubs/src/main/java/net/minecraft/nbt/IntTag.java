// Stand-in for Minecraft NBT, written for this mod's calls; not the real thing.
package net.minecraft.nbt;

public final class IntTag extends NumericTag {
    private final int value;
    private IntTag(int value) { this.value = value; }
    public static IntTag valueOf(int value) { return new IntTag(value); }
    public int value() { return value; }
    @Override public Number box() { return value; }
    @Override public byte getId() { return 3; }
    @Override public String toString() { return value + ""; }
}
