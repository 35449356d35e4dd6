// Stand-in for Minecraft's ExtraCodecs, written for this mod's calls; not the real thing.
package net.minecraft.util;

import java.util.HashMap;
import java.util.Map;

public final class ExtraCodecs {
    /** An id to value table that is filled after the codecs that read it are built. */
    public static final class LateBoundIdMapper<I, V> {
        private final Map<I, V> values = new HashMap<>();

        public LateBoundIdMapper<I, V> put(I id, V value) {
            if (values.putIfAbsent(id, value) != null) throw new IllegalArgumentException("Duplicate id " + id);
            return this;
        }

        public V get(I id) { return values.get(id); }
    }

    private ExtraCodecs() {}
}
