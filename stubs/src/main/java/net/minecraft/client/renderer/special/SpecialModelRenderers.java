// Stand-in for Minecraft's SpecialModelRenderers, written for this mod's calls; not the real thing.
package net.minecraft.client.renderer.special;

import com.mojang.serialization.MapCodec;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ExtraCodecs;

/**
 * Nothing is registered here, unlike Minecraft's bootstrap of vanilla types.
 */
public final class SpecialModelRenderers {
    /** The special model types by id, read when item definitions name a "minecraft:special" model. */
    private static final ExtraCodecs.LateBoundIdMapper<Identifier, MapCodec<? extends SpecialModelRenderer.Unbaked<?>>> ID_MAPPER =
            new ExtraCodecs.LateBoundIdMapper<>();

    private SpecialModelRenderers() {}
}
