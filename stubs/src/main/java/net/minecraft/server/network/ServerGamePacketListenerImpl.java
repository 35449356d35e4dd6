// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** A player's connection: the packets sent to it are kept (there is no network). */
public class ServerGamePacketListenerImpl {
    public final ServerPlayer player;
    private final MinecraftServer server;
    private final List<Packet<?>> sent = Collections.synchronizedList(new ArrayList<>());

    public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player) { this.server = server; this.player = player; }
    public void send(Packet<?> packet) { sent.add(packet); }
    public List<Packet<?>> sentPackets() { return sent; }
    public MinecraftServer getServer() { return server; }
    public ServerPlayer getPlayer() { return player; }
}
