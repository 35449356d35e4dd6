// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft.world.entity.ai.goal;

import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Predicate;

/** A mob's goals; each tick running goals that may go on tick, the others start when they can. */
public class GoalSelector {
    private final Set<WrappedGoal> availableGoals = new LinkedHashSet<>();

    public void addGoal(int priority, Goal goal) { availableGoals.add(new WrappedGoal(priority, goal)); }
    public void removeGoal(Goal goal) {
        availableGoals.removeIf(w -> {
            if (w.getGoal() != goal) return false;
            if (w.isRunning()) w.stop();
            return true;
        });
    }
    public void removeAllGoals(Predicate<Goal> filter) {
        availableGoals.removeIf(w -> {
            if (!filter.test(w.getGoal())) return false;
            if (w.isRunning()) w.stop();
            return true;
        });
    }
    public Set<WrappedGoal> getAvailableGoals() { return availableGoals; }
    /**
     * Unlike in the game, goals here claim no controls, so all usable goals run together and
     * priority only sets the order they are checked in.
     */
    public void tick() {
        for (WrappedGoal w : availableGoals.stream().sorted(Comparator.comparingInt(WrappedGoal::getPriority)).toList()) {
            if (w.isRunning() && !w.canContinueToUse()) w.stop();
            else if (!w.isRunning() && w.canUse()) w.start();
            if (w.isRunning()) w.tick();
        }
    }
}
