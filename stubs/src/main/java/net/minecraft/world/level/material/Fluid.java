// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft.world.level.material;

public class Fluid {
    public FluidState defaultFluidState() { return new FluidState(this); }
}
