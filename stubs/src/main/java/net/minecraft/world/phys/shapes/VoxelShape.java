// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.phys.AABB;

/** A shape kept as its list of boxes, in block units. */
public class VoxelShape {
    public interface DoubleLineConsumer { void consume(double x0, double y0, double z0, double x1, double y1, double z1); }

    final List<AABB> boxes;

    /**
     * The boxes are kept exactly as given, while Minecraft's shapes are voxel grids whose toAabbs
     * and forAllBoxes give merged boxes.
     */
    VoxelShape(List<AABB> boxes) { this.boxes = List.copyOf(boxes); }

    public boolean isEmpty() { return boxes.isEmpty(); }
    /** The box around all boxes; an empty shape has none. */
    public AABB bounds() {
        if (boxes.isEmpty()) throw new UnsupportedOperationException("No bounds for empty shape.");
        double x0 = Double.MAX_VALUE, y0 = Double.MAX_VALUE, z0 = Double.MAX_VALUE, x1 = -Double.MAX_VALUE, y1 = -Double.MAX_VALUE, z1 = -Double.MAX_VALUE;
        for (AABB b : boxes) { x0 = Math.min(x0, b.minX); y0 = Math.min(y0, b.minY); z0 = Math.min(z0, b.minZ); x1 = Math.max(x1, b.maxX); y1 = Math.max(y1, b.maxY); z1 = Math.max(z1, b.maxZ); }
        return new AABB(x0, y0, z0, x1, y1, z1);
    }
    public List<AABB> toAabbs() { return new ArrayList<>(boxes); }
    public void forAllBoxes(DoubleLineConsumer consumer) {
        for (AABB b : boxes) consumer.consume(b.minX, b.minY, b.minZ, b.maxX, b.maxY, b.maxZ);
    }
}
