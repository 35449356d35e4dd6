// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft.world.entity.projectile;

import java.util.function.Predicate;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class ProjectileUtil {
    private ProjectileUtil() {}

    /** What the entity meets on its next move: the nearest matching entity box before the first block, or the block. */
    public static HitResult getHitResultOnMoveVector(Entity entity, Predicate<Entity> filter) {
        Vec3 from = entity.position(), to = from.add(entity.getDeltaMovement());
        BlockHitResult block = entity.level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, entity));
        // The path is tested only at 17 sample points, and the hit point is the entity's position.
        // Minecraft clips the ray against each box and reports where the ray enters it.
        Vec3 end = block.getType() == HitResult.Type.MISS ? to : block.getLocation();
        AABB sweep = new AABB(from, end).inflate(1);
        Entity best = null;
        double bestDistance = Double.MAX_VALUE;
        for (Entity other : entity.level().getEntities(entity, sweep, filter)) {
            AABB box = other.getBoundingBox().inflate(0.3);
            for (int i = 0; i <= 16; i++) {
                Vec3 at = from.add(end.subtract(from).scale(i / 16.0));
                if (box.contains(at)) {
                    double d = from.distanceToSqr(at);
                    if (d < bestDistance) { bestDistance = d; best = other; }
                    break;
                }
            }
        }
        return best != null ? new EntityHitResult(best, best.position()) : block;
    }
}
