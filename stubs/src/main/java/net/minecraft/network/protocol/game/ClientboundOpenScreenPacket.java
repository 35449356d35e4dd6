// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft.network.protocol.game;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.inventory.MenuType;

/** Opens the screen of the server's menu on the client (sent by ServerPlayer.openMenu). */
public record ClientboundOpenScreenPacket(int containerId, MenuType<?> type, Component title) implements Packet<Object> {
    @Override public String toString() { return "ClientboundOpenScreenPacket[containerId=" + containerId + ", type=" + type + ", title=" + title.getString() + "]"; }
}
