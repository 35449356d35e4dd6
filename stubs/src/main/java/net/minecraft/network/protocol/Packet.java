// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft.network.protocol;

/** A packet sent to a client; here it is only kept by the connection that sent it. */
public interface Packet<T> {}
