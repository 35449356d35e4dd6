// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;

/** A square border around a centre; size changes apply at once. */
public class WorldBorder {
    private double centerX, centerZ;
    private double size = 5.9999968E7;
    private int warningBlocks = 5, warningTime = 15;

    public double getCenterX() { return centerX; }
    public double getCenterZ() { return centerZ; }
    /**
     * Neither setCenter nor setSize notifies listeners here, while Minecraft's border tells its
     * listeners of each change.
     */
    public void setCenter(double x, double z) { centerX = x; centerZ = z; }
    public double getSize() { return size; }
    public void setSize(double size) { this.size = size; }
    public double getLerpTarget() { return size; }
    public int getWarningBlocks() { return warningBlocks; }
    public int getWarningTime() { return warningTime; }
    public double getMinX() { return centerX - size / 2; }
    public double getMaxX() { return centerX + size / 2; }
    public double getMinZ() { return centerZ - size / 2; }
    public double getMaxZ() { return centerZ + size / 2; }
    public boolean isWithinBounds(double x, double z) { return x >= getMinX() && x < getMaxX() && z >= getMinZ() && z < getMaxZ(); }
    public boolean isWithinBounds(BlockPos pos) { return isWithinBounds(pos.getX() + 0.5, pos.getZ() + 0.5); }
}
