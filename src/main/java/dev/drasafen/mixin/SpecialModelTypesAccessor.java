/*
 * Mixin accessor that returns the static ID_MAPPER of SpecialModelRenderers, the late-bound map
 * from identifiers to codecs of unbaked special renderers.
 */
package dev.drasafen.mixin;

import com.mojang.serialization.MapCodec;

import net.minecraft.client.renderer.special.SpecialModelRenderer;
import net.minecraft.client.renderer.special.SpecialModelRenderers;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ExtraCodecs;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes the table of special item model types, so the mod can add its "discovery" type. */
@Mixin(SpecialModelRenderers.class)
public interface SpecialModelTypesAccessor {
    @Accessor("ID_MAPPER")
    static ExtraCodecs.LateBoundIdMapper<Identifier, MapCodec<? extends SpecialModelRenderer.Unbaked<?>>> imagine$getTypes() {
        // Mixin replaces this body when it applies the accessor; the AssertionError is only
        // reached if it did not.
        throw new AssertionError();
    }
}
