// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

/** A request from the client: respawn (the death screen's Respawn button). */
public record ServerboundClientCommandPacket(Action action) implements Packet<ServerGamePacketListener> {
    public enum Action { PERFORM_RESPAWN }
    @Override public void handle(ServerGamePacketListener listener) { listener.handleClientCommand(this); }
}
