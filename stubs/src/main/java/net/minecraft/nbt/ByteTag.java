// Stand-in for Minecraft NBT, written for this mod's calls; not the real thing.
package net.minecraft.nbt;

public final class ByteTag extends NumericTag {
    private final byte value;
    private ByteTag(byte value) { this.value = value; }
    public static final ByteTag ZERO = new ByteTag((byte) 0), ONE = new ByteTag((byte) 1);
    public static ByteTag valueOf(byte value) { return new ByteTag(value); }
    public static ByteTag valueOf(boolean value) { return value ? ONE : ZERO; }
    public byte value() { return value; }
    @Override public Number box() { return value; }
    @Override public byte getId() { return 1; }
    @Override public String toString() { return value + "b"; }
}
