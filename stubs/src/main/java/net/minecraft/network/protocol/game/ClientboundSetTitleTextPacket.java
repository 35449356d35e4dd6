// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft.network.protocol.game;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

/** Shows a title on the client's screen. */
public record ClientboundSetTitleTextPacket(Component text) implements Packet<Object> {}
