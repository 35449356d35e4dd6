// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

/** Selects a hotbar slot on the client. */
public record ClientboundSetHeldSlotPacket(int slot) implements Packet<Object> {}
