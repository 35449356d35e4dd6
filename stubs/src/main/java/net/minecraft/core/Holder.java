// Stand-in for Minecraft's Holder, written for this mod's calls; not the real thing.
package net.minecraft.core;

import java.util.Optional;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public interface Holder<T> {
    T value();
    default boolean is(TagKey<T> tag) { return false; }
    default boolean is(Identifier id) { return false; }
    default Optional<ResourceKey<T>> unwrapKey() { return Optional.empty(); }

    static <T> Holder<T> direct(T value) { return new Direct<>(value); }

    record Direct<T>(T value) implements Holder<T> {}

    final class Reference<T> implements Holder<T> {
        private final Registry<T> registry;
        private final ResourceKey<T> key;
        private final T value;
        Reference(Registry<T> registry, ResourceKey<T> key, T value) { this.registry = registry; this.key = key; this.value = value; }
        public ResourceKey<T> key() { return key; }
        @Override public T value() { return value; }
        @Override public boolean is(TagKey<T> tag) { return registry.isInTag(tag, value); }
        @Override public boolean is(Identifier id) { return key.identifier().equals(id); }
        @Override public Optional<ResourceKey<T>> unwrapKey() { return Optional.of(key); }
        public Identifier getRegisteredName() { return key.identifier(); }
        @Override public boolean equals(Object o) { return o instanceof Reference<?> r && r.key == key; }
        @Override public int hashCode() { return key.hashCode(); }
        @Override public String toString() { return "Reference{" + key.identifier() + "}"; }
    }
}
