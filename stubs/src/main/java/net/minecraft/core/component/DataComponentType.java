// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft.core.component;

import com.mojang.serialization.Codec;

/** A kind of value an item stack can carry; the codec (null for some) is how the value is saved. */
public final class DataComponentType<T> {
    private final Codec<T> codec;

    public DataComponentType(Codec<T> codec) { this.codec = codec; }

    public Codec<T> codec() { return codec; }
    @Override public String toString() { return String.valueOf(net.minecraft.core.registries.BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(this)); }
}
