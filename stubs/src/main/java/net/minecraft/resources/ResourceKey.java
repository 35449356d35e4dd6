// Stand-in for Minecraft's ResourceKey, written for this mod's calls; not the real thing.
package net.minecraft.resources;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.Registry;

public final class ResourceKey<T> {
    private static final Map<String, ResourceKey<?>> INTERNED = new ConcurrentHashMap<>();
    private static final Identifier ROOT = Identifier.withDefaultNamespace("root");
    private final Identifier registry, identifier;

    private ResourceKey(Identifier registry, Identifier identifier) { this.registry = registry; this.identifier = identifier; }

    @SuppressWarnings("unchecked")
    private static <T> ResourceKey<T> of(Identifier registry, Identifier id) {
        return (ResourceKey<T>) INTERNED.computeIfAbsent(registry + "/" + id, k -> new ResourceKey<>(registry, id));
    }

    public static <T> ResourceKey<T> create(ResourceKey<? extends Registry<T>> registryKey, Identifier id) { return of(registryKey.identifier, id); }
    public static <T> ResourceKey<Registry<T>> createRegistryKey(Identifier id) { return of(ROOT, id); }

    public Identifier identifier() { return identifier; }
    public Identifier registry() { return registry; }
    public boolean isFor(ResourceKey<? extends Registry<?>> registryKey) { return registry.equals(registryKey.identifier); }
    @Override public String toString() { return "ResourceKey[" + registry + " / " + identifier + "]"; }
}
