// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import java.util.Optional;
import net.minecraft.core.HolderLookup;

/** Where a block entity or entity reads its saved fields back. */
public interface ValueInput {
    String getStringOr(String key, String fallback);
    int getIntOr(String key, int fallback);
    long getLongOr(String key, long fallback);
    float getFloatOr(String key, float fallback);
    double getDoubleOr(String key, double fallback);
    boolean getBooleanOr(String key, boolean fallback);
    <T> Optional<T> read(String key, Codec<T> codec);
    ValueInput childOrEmpty(String key);
    HolderLookup.Provider lookup();
}
