// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;

/** Walks the mob in a straight line to its target; no path finding. */
public class PathNavigation {
    private final Mob mob;
    private Vec3 target;
    private double speed;

    public PathNavigation(Mob mob) { this.mob = mob; }

    public boolean moveTo(double x, double y, double z, double speed) { target = new Vec3(x, y, z); this.speed = speed; return true; }
    public boolean moveTo(Entity entity, double speed) { return moveTo(entity.getX(), entity.getY(), entity.getZ(), speed); }
    public boolean isDone() { return target == null; }
    public void stop() { target = null; }

    public void tick() {
        if (target == null) return;
        Vec3 to = target.subtract(mob.position());
        double step = speed * mob.getAttributeValue(Attributes.MOVEMENT_SPEED);
        if (to.lengthSqr() <= step * step || to.lengthSqr() < 0.25) { mob.setPos(target); target = null; return; }
        // setPos skips collision, so the mob passes through blocks, unlike the game, which steers
        // the mob with its move control.
        mob.setPos(mob.position().add(to.normalize().scale(step)));
    }
}
