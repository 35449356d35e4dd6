// Stand-in for Minecraft, written for the calls of the mod's bundled night boss program; not the real thing.
// The mob walks to its target and hits it (attack damage attribute) once per 20 ticks when within reach.
package net.minecraft.world.entity.ai.goal;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.Attributes;

public class MeleeAttackGoal extends Goal {
    private final PathfinderMob mob;
    private final double speed;
    private int cooldown;

    /**
     * followingTargetEvenIfNotSeen is ignored; the game's goal uses it to keep chasing a target
     * that is out of sight.
     */
    public MeleeAttackGoal(PathfinderMob mob, double speed, boolean followingTargetEvenIfNotSeen) { this.mob = mob; this.speed = speed; }

    @Override public boolean canUse() { LivingEntity t = mob.getTarget(); return t != null && t.isAlive(); }
    @Override public void stop() { mob.getNavigation().stop(); }
    @Override public void tick() {
        LivingEntity target = mob.getTarget();
        if (target == null) return;
        mob.getNavigation().moveTo(target, speed);
        if (cooldown > 0) { cooldown--; return; }
        double reach = mob.getBoundingBox().getXsize() * 2 + target.getBoundingBox().getXsize();
        if (mob.distanceToSqr(target) <= reach * reach && mob.level() instanceof ServerLevel level) {
            target.hurtServer(level, level.damageSources().mobAttack(mob), (float) mob.getAttributeValue(Attributes.ATTACK_DAMAGE));
            cooldown = 20;
        }
    }
}
