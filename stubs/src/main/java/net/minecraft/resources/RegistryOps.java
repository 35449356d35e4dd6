// Stand-in for Minecraft's RegistryOps, written for this mod's calls; not the real thing.
// Wraps a format with the registries a codec may look things up in.
package net.minecraft.resources;

import com.mojang.serialization.DynamicOps;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.Tag;

public final class RegistryOps<T> implements DynamicOps<T> {
    private final DynamicOps<T> delegate;
    private final HolderLookup.Provider registries;
    private RegistryOps(DynamicOps<T> delegate, HolderLookup.Provider registries) { this.delegate = delegate; this.registries = registries; }
    public static <T> RegistryOps<T> create(DynamicOps<T> delegate, HolderLookup.Provider registries) { return new RegistryOps<>(delegate, registries); }
    public HolderLookup.Provider registries() { return registries; }
    @Override public T fromTag(Tag tag) { return delegate.fromTag(tag); }
    @Override public Tag toTag(T value) { return delegate.toTag(value); }
}
