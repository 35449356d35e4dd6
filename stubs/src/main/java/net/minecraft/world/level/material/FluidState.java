// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft.world.level.material;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;

public final class FluidState {
    private final Fluid fluid;

    public FluidState(Fluid fluid) { this.fluid = fluid; }

    public Fluid getType() { return fluid; }
    public boolean isEmpty() { return fluid == Fluids.EMPTY; }
    /** Any fluid holds back explosions (100); no fluid adds nothing. */
    public float getExplosionResistance() { return isEmpty() ? 0 : 100; }
    public boolean is(TagKey<Fluid> tag) { return BuiltInRegistries.FLUID.wrapAsHolder(fluid).is(tag); }
}
