// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft.network;

import net.minecraft.core.RegistryAccess;

public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
    private final RegistryAccess registryAccess;
    /**
     * This stub starts its own empty buffer, unlike Minecraft's, which wraps a ByteBuf passed in
     * with the registries.
     */
    public RegistryFriendlyByteBuf(RegistryAccess registryAccess) { this.registryAccess = registryAccess; }
    public RegistryAccess registryAccess() { return registryAccess; }
}
