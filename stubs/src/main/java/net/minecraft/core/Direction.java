// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft.core;

public enum Direction {
    DOWN(0, -1, 0), UP(0, 1, 0), NORTH(0, 0, -1), SOUTH(0, 0, 1), WEST(-1, 0, 0), EAST(1, 0, 0);

    private final int x, y, z;

    Direction(int x, int y, int z) { this.x = x; this.y = y; this.z = z; }

    public int getStepX() { return x; }
    public int getStepY() { return y; }
    public int getStepZ() { return z; }
    public Vec3i getUnitVec3i() { return new Vec3i(x, y, z); }
    public String getName() { return name().toLowerCase(java.util.Locale.ROOT); }
    /** Yaw in degrees of a horizontal direction (south 0, west 90, north 180, east 270); 0 for up and down. */
    public float toYRot() { return switch (this) { case SOUTH -> 0; case WEST -> 90; case NORTH -> 180; case EAST -> 270; default -> 0; }; }
    public Direction getOpposite() {
        return switch (this) {
            case DOWN -> UP; case UP -> DOWN; case NORTH -> SOUTH; case SOUTH -> NORTH; case WEST -> EAST; case EAST -> WEST;
        };
    }
}
