// Stand-in for Minecraft's light coordinate helper, written for this mod's calls; not the real thing.
// There is no lighting: every place is fully lit (block 15, sky 15).
package net.minecraft.util;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;

public final class LightCoordsUtil {
    public static final int FULL_BRIGHT = 0xF000F0;
    private LightCoordsUtil() {}
    public static int getLightCoords(BlockGetter level, BlockPos pos) { return FULL_BRIGHT; }
}
