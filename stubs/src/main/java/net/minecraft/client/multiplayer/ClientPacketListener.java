// Stand-in for Minecraft's ClientPacketListener, written for this mod's calls; not the real thing.
// The client's side of a connection; there is no connection, it only names the server player it stands for.
package net.minecraft.client.multiplayer;

import net.minecraft.server.level.ServerPlayer;

public class ClientPacketListener {
    private final ServerPlayer serverPlayer;
    public ClientPacketListener(ServerPlayer serverPlayer) { this.serverPlayer = serverPlayer; }
    public ServerPlayer serverPlayer() { return serverPlayer; }
}
