// Stand-in for Minecraft's HolderSet, written for this mod's calls; not the real thing.
package net.minecraft.core;

import java.util.Iterator;
import java.util.List;
import java.util.stream.Stream;
import net.minecraft.tags.TagKey;

public interface HolderSet<T> extends Iterable<Holder<T>> {
    List<Holder<T>> contents();
    default int size() { return contents().size(); }
    default boolean contains(Holder<T> holder) { for (Holder<T> h : contents()) if (h.value() == holder.value()) return true; return false; }
    default Stream<Holder<T>> stream() { return contents().stream(); }
    @Override default Iterator<Holder<T>> iterator() { return contents().iterator(); }

    @SafeVarargs static <T> HolderSet<T> direct(Holder<T>... holders) { return new Direct<>(List.of(holders)); }
    static <T> HolderSet<T> direct(List<? extends Holder<T>> holders) { return new Direct<>(List.copyOf(holders)); }

    record Direct<T>(List<Holder<T>> contents) implements HolderSet<T> {}

    final class Named<T> implements HolderSet<T> {
        private final TagKey<T> key;
        private final List<Holder<T>> contents;
        public Named(TagKey<T> key, List<Holder<T>> contents) { this.key = key; this.contents = List.copyOf(contents); }
        public TagKey<T> key() { return key; }
        @Override public List<Holder<T>> contents() { return contents; }
        @Override public boolean equals(Object o) { return o instanceof Named<?> n && n.key.equals(key); }
        @Override public int hashCode() { return key.hashCode(); }
    }
}
