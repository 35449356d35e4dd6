// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ServerboundContainerClickPacket(int containerId, int slotNum, int buttonNum, net.minecraft.world.inventory.ContainerInput containerInput) implements Packet<ServerGamePacketListener> {
    @Override public void handle(ServerGamePacketListener listener) { listener.handleContainerClick(this); }
}
