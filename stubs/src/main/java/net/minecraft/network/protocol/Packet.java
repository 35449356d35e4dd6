// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft.network.protocol;

/**
 * A packet. One sent to a client is only kept by the connection that sent it; one sent to the server is handed
 * to its listener (handle), in-process.
 */
public interface Packet<T> {
    /** Calls the listener's method for this packet (packets to clients have none here). */
    default void handle(T listener) {}
}
