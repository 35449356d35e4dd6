// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft.world.level.levelgen;

public class Heightmap {
    /**
     * Minecraft also has WORLD_SURFACE_WG and OCEAN_FLOOR_WG.
     */
    public enum Types { WORLD_SURFACE, MOTION_BLOCKING, MOTION_BLOCKING_NO_LEAVES, OCEAN_FLOOR }
}
