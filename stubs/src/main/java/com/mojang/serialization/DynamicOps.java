// Stand-in for DataFixerUpper serialization (com.mojang.serialization), written for this mod's calls; not the real library.
// Every format converts to and from the NBT Tag form, which codecs read and write.
package com.mojang.serialization;

import net.minecraft.nbt.Tag;

public interface DynamicOps<T> {
    T fromTag(Tag tag);
    Tag toTag(T value);
}
