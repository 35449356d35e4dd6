// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft.core;

import com.mojang.serialization.Codec;
import java.util.UUID;

public final class UUIDUtil {
    /** Saved as the UUID's text form. */
    public static final Codec<UUID> CODEC = Codec.STRING.xmap(UUID::fromString, UUID::toString);

    private UUIDUtil() {}
}
