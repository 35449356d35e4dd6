// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.ProblemReporter;

public class TagValueOutput implements ValueOutput {
    private final ProblemReporter reporter;
    private final CompoundTag tag;

    private TagValueOutput(ProblemReporter reporter, CompoundTag tag) { this.reporter = reporter; this.tag = tag; }

    public static TagValueOutput createWithoutContext(ProblemReporter reporter) { return new TagValueOutput(reporter, new CompoundTag()); }
    /**
     * The registries are ignored here, so this equals createWithoutContext; Minecraft encodes with
     * registry-aware ops built from them.
     */
    public static TagValueOutput createWithContext(ProblemReporter reporter, net.minecraft.core.HolderLookup.Provider registries) { return createWithoutContext(reporter); }

    @Override public void putString(String key, String value) { tag.putString(key, value); }
    @Override public void putInt(String key, int value) { tag.putInt(key, value); }
    @Override public void putLong(String key, long value) { tag.putLong(key, value); }
    @Override public void putFloat(String key, float value) { tag.putFloat(key, value); }
    @Override public void putDouble(String key, double value) { tag.putDouble(key, value); }
    @Override public void putBoolean(String key, boolean value) { tag.putBoolean(key, value); }
    @Override public <T> void store(String key, Codec<T> codec, T value) {
        try { tag.put(key, codec.encodeTag(value)); }
        catch (RuntimeException e) { reporter.report("Failed to store " + key + ": " + e.getMessage()); }
    }
    @Override public ValueOutput child(String key) {
        CompoundTag child = new CompoundTag();
        tag.put(key, child);
        return new TagValueOutput(reporter, child);
    }
    public CompoundTag buildResult() { return tag; }
}
