// Stand-in for Fabric API, written for this mod's calls; not the real thing.
package net.fabricmc.fabric.api.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

/** Fired by the host when a player has joined (JOIN) and when it leaves (DISCONNECT). */
public final class ServerPlayConnectionEvents {
    private ServerPlayConnectionEvents() {}

    public static final Event<Init> INIT = EventFactory.createArrayBacked(Init.class, ls -> (h, s) -> { for (Init l : ls) l.onPlayInit(h, s); });
    public static final Event<Join> JOIN = EventFactory.createArrayBacked(Join.class, ls -> (h, p, s) -> { for (Join l : ls) l.onPlayReady(h, p, s); });
    public static final Event<Disconnect> DISCONNECT = EventFactory.createArrayBacked(Disconnect.class, ls -> (h, s) -> { for (Disconnect l : ls) l.onPlayDisconnect(h, s); });

    @FunctionalInterface public interface Init { void onPlayInit(ServerGamePacketListenerImpl handler, MinecraftServer server); }
    @FunctionalInterface public interface Join { void onPlayReady(ServerGamePacketListenerImpl handler, PacketSender sender, MinecraftServer server); }
    @FunctionalInterface public interface Disconnect { void onPlayDisconnect(ServerGamePacketListenerImpl handler, MinecraftServer server); }
}
