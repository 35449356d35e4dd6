// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

/** Closes the client's screen of that menu (sent by ServerPlayer.closeContainer). */
public record ClientboundContainerClosePacket(int containerId) implements Packet<Object> {}
