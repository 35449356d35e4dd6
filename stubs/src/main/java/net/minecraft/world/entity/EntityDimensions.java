// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft.world.entity;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Lacks the attachments component of Minecraft's record.
 */
public record EntityDimensions(float width, float height, float eyeHeight, boolean fixed) {
    public static EntityDimensions scalable(float width, float height) { return new EntityDimensions(width, height, height * 0.85f, false); }
    public static EntityDimensions fixed(float width, float height) { return new EntityDimensions(width, height, height * 0.85f, true); }

    public EntityDimensions scale(float factor) { return fixed ? this : new EntityDimensions(width * factor, height * factor, eyeHeight * factor, false); }
    public AABB makeBoundingBox(Vec3 pos) {
        double w = width / 2.0;
        return new AABB(pos.x - w, pos.y, pos.z - w, pos.x + w, pos.y + height, pos.z + w);
    }
}
