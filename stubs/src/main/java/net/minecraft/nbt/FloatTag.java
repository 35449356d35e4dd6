// Stand-in for Minecraft NBT, written for this mod's calls; not the real thing.
package net.minecraft.nbt;

public final class FloatTag extends NumericTag {
    private final float value;
    private FloatTag(float value) { this.value = value; }
    public static FloatTag valueOf(float value) { return new FloatTag(value); }
    public float value() { return value; }
    @Override public Number box() { return value; }
    @Override public byte getId() { return 5; }
    @Override public String toString() { return value + "f"; }
}
