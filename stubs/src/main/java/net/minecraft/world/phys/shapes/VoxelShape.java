// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.phys.AABB;

/** A shape kept as its list of boxes, in block units. */
public class VoxelShape {
    public interface DoubleLineConsumer { void consume(double x0, double y0, double z0, double x1, double y1, double z1); }

    final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) { this.boxes = List.copyOf(boxes); }

    public boolean isEmpty() { return boxes.isEmpty(); }
    public List<AABB> toAabbs() { return new ArrayList<>(boxes); }
    public void forAllBoxes(DoubleLineConsumer consumer) {
        for (AABB b : boxes) consumer.consume(b.minX, b.minY, b.minZ, b.maxX, b.maxY, b.maxZ);
    }
}
