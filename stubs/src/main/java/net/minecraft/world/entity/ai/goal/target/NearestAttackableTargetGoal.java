// Stand-in for Minecraft, written for the calls of the mod's bundled night boss program; not the real thing.
// Picks the nearest living entity of the type within the mob's follow range as its target (no line-of-sight check).
package net.minecraft.world.entity.ai.goal.target;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;

public class NearestAttackableTargetGoal<T extends LivingEntity> extends Goal {
    private final Mob mob;
    private final Class<T> type;

    /**
     * mustSee is ignored here; in the game it demands line of sight, and the search runs only on
     * random ticks.
     */
    public NearestAttackableTargetGoal(Mob mob, Class<T> type, boolean mustSee) { this.mob = mob; this.type = type; }

    @Override public boolean canUse() {
        double range = mob.getAttributeValue(Attributes.FOLLOW_RANGE);
        T best = null;
        for (T candidate : mob.level().getEntitiesOfClass(type, mob.getBoundingBox().inflate(range), e -> e != mob && e.isAlive()
                && !(e instanceof Player p && (p.isCreative() || p.isSpectator()))))
            if (best == null || mob.distanceToSqr(candidate) < mob.distanceToSqr(best)) best = candidate;
        if (best == null) return false;
        mob.setTarget(best);
        return true;
    }
    @Override public boolean canContinueToUse() { LivingEntity t = mob.getTarget(); return t != null && t.isAlive(); }
}
