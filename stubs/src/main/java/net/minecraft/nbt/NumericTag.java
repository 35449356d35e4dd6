// Stand-in for Minecraft NBT, written for this mod's calls; not the real thing.
package net.minecraft.nbt;

import java.util.Optional;

public abstract class NumericTag implements Tag {
    public abstract Number box();
    public byte byteValue() { return box().byteValue(); }
    public short shortValue() { return box().shortValue(); }
    public int intValue() { return box().intValue(); }
    public long longValue() { return box().longValue(); }
    public float floatValue() { return box().floatValue(); }
    public double doubleValue() { return box().doubleValue(); }
    @Override public Optional<Number> asNumber() { return Optional.of(box()); }
    @Override public Tag copy() { return this; }
    @Override public boolean equals(Object o) { return o != null && o.getClass() == getClass() && ((NumericTag) o).box().equals(box()); }
    @Override public int hashCode() { return box().hashCode(); }
}
