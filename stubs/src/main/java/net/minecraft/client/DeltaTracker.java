// Stand-in for Minecraft's DeltaTracker, written for this mod's calls; not the real thing.
// Ticks are whole: the partial tick is always 1 and one tick passes per frame.
package net.minecraft.client;

public interface DeltaTracker {
    DeltaTracker ONE = new DeltaTracker() {
        @Override public float getGameTimeDeltaPartialTick(boolean ignoreFrozen) { return 1f; }
        @Override public float getGameTimeDeltaTicks() { return 1f; }
    };
    float getGameTimeDeltaPartialTick(boolean ignoreFrozen);
    float getGameTimeDeltaTicks();
}
