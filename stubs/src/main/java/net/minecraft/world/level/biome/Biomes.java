// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft.world.level.biome;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class Biomes {
    /**
     * Minecraft only names this key and takes the biome from data, whereas here an empty Biome is
     * registered under it.
     */
    public static final ResourceKey<Biome> PLAINS = ResourceKey.create(Registries.BIOME, Identifier.withDefaultNamespace("plains"));

    /** Registered in the shared data registries, so lookups by key find it. */
    static { net.minecraft.core.Registry.register(net.minecraft.core.RegistryAccess.INSTANCE.lookupOrCreate(Registries.BIOME), PLAINS, new Biome()); }

    private Biomes() {}
}
