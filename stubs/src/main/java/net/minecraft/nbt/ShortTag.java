// Stand-in for Minecraft NBT, written for this mod's calls; not the real thing.
package net.minecraft.nbt;

public final class ShortTag extends NumericTag {
    private final short value;
    private ShortTag(short value) { this.value = value; }
    public static ShortTag valueOf(short value) { return new ShortTag(value); }
    public short value() { return value; }
    @Override public Number box() { return value; }
    @Override public byte getId() { return 2; }
    @Override public String toString() { return value + "s"; }
}
