// Stand-in for Minecraft NBT, written for this mod's calls; not the real thing.
package net.minecraft.nbt;

public final class DoubleTag extends NumericTag {
    private final double value;
    private DoubleTag(double value) { this.value = value; }
    public static DoubleTag valueOf(double value) { return new DoubleTag(value); }
    public double value() { return value; }
    @Override public Number box() { return value; }
    @Override public byte getId() { return 6; }
    @Override public String toString() { return value + "d"; }
}
