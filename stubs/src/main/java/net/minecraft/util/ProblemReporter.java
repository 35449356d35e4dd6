// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft.util;

public interface ProblemReporter {
    ProblemReporter DISCARDING = message -> {};

    void report(String message);
}
