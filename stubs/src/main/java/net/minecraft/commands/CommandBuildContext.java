// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft.commands;

import net.minecraft.core.HolderLookup;

/** The registries that command arguments look things up in. */
public interface CommandBuildContext extends HolderLookup.Provider {
    static CommandBuildContext of(HolderLookup.Provider registries) {
        return new CommandBuildContext() {
            @Override public <T> java.util.Optional<? extends HolderLookup.RegistryLookup<T>> lookup(
                    net.minecraft.resources.ResourceKey<? extends net.minecraft.core.Registry<? extends T>> key) { return registries.lookup(key); }
        };
    }
}
