// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft.network.protocol.game;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

/** The client's player died, with the death message (sent by ServerPlayer.die; the client shows the death screen). */
public record ClientboundPlayerCombatKillPacket(int playerId, Component message) implements Packet<Object> {}
