// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;

/** Where a block entity or entity writes its saved fields. */
public interface ValueOutput {
    void putString(String key, String value);
    void putInt(String key, int value);
    void putLong(String key, long value);
    void putFloat(String key, float value);
    void putDouble(String key, double value);
    void putBoolean(String key, boolean value);
    <T> void store(String key, Codec<T> codec, T value);
    ValueOutput child(String key);
}
