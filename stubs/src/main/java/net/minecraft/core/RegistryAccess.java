// Stand-in for Minecraft's RegistryAccess, written for this mod's calls; not the real thing.
// One shared access: the built-in registries plus data registries (biomes, dimensions...) made empty on first lookup.
package net.minecraft.core;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public class RegistryAccess implements HolderLookup.Provider {
    public static final RegistryAccess INSTANCE = new RegistryAccess();
    /** The same shared access: there is only one set of registries here. */
    public static final RegistryAccess EMPTY = INSTANCE;
    private final Map<Identifier, Registry<?>> data = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    public <T> Registry<T> lookupOrCreate(ResourceKey<? extends Registry<? extends T>> key) {
        Registry<?> builtIn = BuiltInRegistries.byKey(key.identifier());
        if (builtIn != null) return (Registry<T>) builtIn;
        return (Registry<T>) data.computeIfAbsent(key.identifier(), id -> new Registry<>((ResourceKey<Registry<Object>>) (Object) key));
    }
    /**
     * Minecraft returns an empty Optional for a registry it lacks.
     */
    @Override public <T> Optional<Registry<T>> lookup(ResourceKey<? extends Registry<? extends T>> key) { return Optional.of(lookupOrCreate(key)); }
}
