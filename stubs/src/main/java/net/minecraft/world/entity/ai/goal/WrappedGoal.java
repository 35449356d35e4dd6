// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft.world.entity.ai.goal;

/** A goal in a selector, with its priority and whether it runs now. */
public class WrappedGoal extends Goal {
    private final int priority;
    private final Goal goal;
    private boolean running;

    public WrappedGoal(int priority, Goal goal) { this.priority = priority; this.goal = goal; }

    public int getPriority() { return priority; }
    public Goal getGoal() { return goal; }
    public boolean isRunning() { return running; }
    @Override public boolean canUse() { return goal.canUse(); }
    @Override public boolean canContinueToUse() { return goal.canContinueToUse(); }
    @Override public void start() { running = true; goal.start(); }
    @Override public void stop() { running = false; goal.stop(); }
    @Override public void tick() { goal.tick(); }
}
