// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import java.util.Optional;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.util.ProblemReporter;

public class TagValueInput implements ValueInput {
    private final ProblemReporter reporter;
    private final HolderLookup.Provider lookup;
    private final CompoundTag tag;

    private TagValueInput(ProblemReporter reporter, HolderLookup.Provider lookup, CompoundTag tag) {
        this.reporter = reporter; this.lookup = lookup; this.tag = tag;
    }

    public static ValueInput create(ProblemReporter reporter, HolderLookup.Provider lookup, CompoundTag tag) { return new TagValueInput(reporter, lookup, tag); }

    @Override public String getStringOr(String key, String fallback) { return tag.getStringOr(key, fallback); }
    @Override public int getIntOr(String key, int fallback) { return tag.getIntOr(key, fallback); }
    @Override public long getLongOr(String key, long fallback) { return tag.getLongOr(key, fallback); }
    @Override public float getFloatOr(String key, float fallback) { return tag.getFloatOr(key, fallback); }
    @Override public double getDoubleOr(String key, double fallback) { return tag.getDoubleOr(key, fallback); }
    @Override public boolean getBooleanOr(String key, boolean fallback) { return tag.getBooleanOr(key, fallback); }
    @Override public <T> Optional<T> read(String key, Codec<T> codec) {
        Tag t = tag.get(key);
        if (t == null) return Optional.empty();
        // The lookup is not given to the codec here; Minecraft decodes with registry-aware ops
        // built from it.
        try { return Optional.ofNullable(codec.decodeTag(t)); }
        catch (RuntimeException e) { reporter.report("Failed to read " + key + ": " + e.getMessage()); return Optional.empty(); }
    }
    @Override public ValueInput childOrEmpty(String key) { return new TagValueInput(reporter, lookup, tag.getCompoundOrEmpty(key)); }
    @Override public HolderLookup.Provider lookup() { return lookup; }
}
