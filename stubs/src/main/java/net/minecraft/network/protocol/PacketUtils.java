// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft.network.protocol;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

public final class PacketUtils {
    /** Off the server thread: queues the packet's handling on the server and throws, so the caller stops there. */
    public static <T> void ensureRunningOnSameThread(Packet<T> packet, T listener, ServerLevel level) throws RunningOnDifferentThreadException {
        MinecraftServer server = level.getServer();
        if (server.isSameThread()) return;
        server.execute(() -> packet.handle(listener));
        throw RunningOnDifferentThreadException.RUNNING_ON_DIFFERENT_THREAD;
    }

    private PacketUtils() {}
}
