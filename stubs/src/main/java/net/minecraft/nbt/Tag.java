// Stand-in for Minecraft NBT, written for this mod's calls; not the real thing.
// Tags are plain values; toString() is SNBT text.
package net.minecraft.nbt;

import java.util.Optional;

public interface Tag {
    byte getId();
    Tag copy();
    default Optional<String> asString() { return Optional.empty(); }
    default Optional<Number> asNumber() { return Optional.empty(); }
    default Optional<Integer> asInt() { return asNumber().map(Number::intValue); }
    default Optional<Long> asLong() { return asNumber().map(Number::longValue); }
    default Optional<Double> asDouble() { return asNumber().map(Number::doubleValue); }
    default Optional<Float> asFloat() { return asNumber().map(Number::floatValue); }
    default Optional<Boolean> asBoolean() { return asNumber().map(n -> n.byteValue() != 0); }
    default Optional<CompoundTag> asCompound() { return Optional.empty(); }
    default Optional<ListTag> asList() { return Optional.empty(); }
    default int sizeInBytes() { return toString().length() * 2; }
}
