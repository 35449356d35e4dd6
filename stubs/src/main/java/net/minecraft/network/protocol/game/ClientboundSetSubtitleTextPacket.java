// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft.network.protocol.game;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

/** Shows a subtitle under the title. */
public record ClientboundSetSubtitleTextPacket(Component text) implements Packet<Object> {}
