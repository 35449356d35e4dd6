// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft.network.protocol;

/** Thrown when a packet reached its handler off the server thread and was put on the server's queue instead. */
public final class RunningOnDifferentThreadException extends RuntimeException {
    public static final RunningOnDifferentThreadException RUNNING_ON_DIFFERENT_THREAD = new RunningOnDifferentThreadException();
    private RunningOnDifferentThreadException() { super(null, null, false, false); }
}
