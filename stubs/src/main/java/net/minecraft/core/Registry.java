// Stand-in for Minecraft's Registry, written for this mod's calls; not the real thing.
// One concrete class: keeps what is registered, looks it up by id and back, keeps tags.
package net.minecraft.core;

import java.util.*;
import java.util.stream.Stream;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public class Registry<T> implements HolderLookup.RegistryLookup<T>, Iterable<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Identifier defaultKey;
    private final Map<Identifier, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final Map<TagKey<T>, Set<T>> tags = new HashMap<>();

    public Registry(ResourceKey<? extends Registry<T>> key) { this(key, null); }
    public Registry(ResourceKey<? extends Registry<T>> key, Identifier defaultKey) { this.key = key; this.defaultKey = defaultKey; }

    public static <V, T extends V> T register(Registry<V> registry, Identifier id, T value) {
        return register(registry, ResourceKey.create(registry.key, id), value);
    }
    public static <V, T extends V> T register(Registry<V> registry, String id, T value) { return register(registry, Identifier.parse(id), value); }
    public static <V, T extends V> T register(Registry<V> registry, ResourceKey<V> key, T value) {
        // Registration is accepted at any time; Minecraft's registries refuse it once frozen.
        synchronized (registry) {
            if (registry.byId.containsKey(key.identifier())) throw new IllegalStateException("Duplicate registration " + key.identifier() + " in " + registry.key.identifier());
            Holder.Reference<V> ref = new Holder.Reference<>(registry, key, value);
            registry.byId.put(key.identifier(), ref);
            // A value already registered under another id is re-pointed to the new id; Minecraft
            // rejects the duplicate value.
            registry.byValue.put(value, ref);
        }
        return value;
    }

    @Override public ResourceKey<? extends Registry<T>> key() { return key; }
    public synchronized T getValue(Identifier id) {
        Holder.Reference<T> ref = id == null ? null : byId.get(id);
        if (ref == null && defaultKey != null) ref = byId.get(defaultKey);
        return ref == null ? null : ref.value();
    }
    public T getValue(ResourceKey<T> key) { return key == null ? null : getValue(key.identifier()); }
    public synchronized Identifier getKey(T value) {
        Holder.Reference<T> ref = byValue.get(value);
        return ref != null ? ref.key().identifier() : defaultKey;
    }
    public synchronized Optional<ResourceKey<T>> getResourceKey(T value) { return Optional.ofNullable(byValue.get(value)).map(Holder.Reference::key); }
    public synchronized boolean containsKey(Identifier id) { return byId.containsKey(id); }
    public boolean containsKey(ResourceKey<T> key) { return containsKey(key.identifier()); }
    public synchronized Set<Identifier> keySet() { return Collections.unmodifiableSet(new LinkedHashSet<>(byId.keySet())); }
    public synchronized Optional<Holder.Reference<T>> get(Identifier id) { return Optional.ofNullable(byId.get(id)); }
    @Override public Optional<Holder.Reference<T>> get(ResourceKey<T> key) { return get(key.identifier()); }
    public Optional<T> getOptional(Identifier id) { return get(id).map(Holder.Reference::value); }
    public synchronized Holder<T> wrapAsHolder(T value) { Holder.Reference<T> ref = byValue.get(value); return ref != null ? ref : Holder.direct(value); }
    public synchronized Optional<Holder.Reference<T>> reference(T value) { return Optional.ofNullable(byValue.get(value)); }
    public synchronized int size() { return byId.size(); }
    /**
     * Order follows the identity map, not registration order as in iterator(); Minecraft streams
     * in registration order.
     */
    public synchronized Stream<T> stream() { return new ArrayList<>(byValue.keySet()).stream(); }
    @Override public synchronized Iterator<T> iterator() { List<T> values = new ArrayList<>(); for (Holder.Reference<T> r : byId.values()) values.add(r.value()); return values.iterator(); }

    // tags: what belongs to a tag is whatever was bound to it (vanilla data packs are not read)
    @SafeVarargs public final synchronized void bindTag(TagKey<T> tag, T... values) { tags.computeIfAbsent(tag, t -> new LinkedHashSet<>()).addAll(Arrays.asList(values)); }
    public synchronized boolean isInTag(TagKey<T> tag, T value) { Set<T> set = tags.get(tag); return set != null && set.contains(value); }
    @Override public synchronized HolderSet.Named<T> getOrThrow(TagKey<T> tag) {
        List<Holder<T>> members = new ArrayList<>();
        // An unbound tag gives an empty set here; Minecraft throws for a missing tag.
        for (T v : tags.getOrDefault(tag, Set.of())) members.add(wrapAsHolder(v));
        return new HolderSet.Named<>(tag, members);
    }
    @Override public String toString() { return "Registry[" + key.identifier() + "]"; }
}
