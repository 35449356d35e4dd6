// Stand-in for Fabric API (client play networking), written for this mod's calls; not the real thing.
// Receivers are kept per payload type. connect(serverPlayer) joins this client to the in-process server as that
// player: payloads the server sends to that player (ServerPlayNetworking.send, through the clientbound codec) reach
// the receivers here, on the calling thread; payloads to other players are dropped. send() hands the payload to
// ServerPlayNetworking.receiveFromClient (through the serverbound codec). JOIN/DISCONNECT fire in connect/disconnect.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

public final class ClientPlayNetworking {
    private ClientPlayNetworking() {}

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> { void receive(T payload, Context context); }

    public interface Context {
        Minecraft client();
        LocalPlayer player();
        PacketSender responseSender();
    }
    private record PlayContext(Minecraft client, LocalPlayer player, PacketSender responseSender) implements Context {}

    private static final Map<Identifier, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();
    private static volatile ServerPlayer connection;

    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type, PlayPayloadHandler<T> handler) {
        if (!PayloadTypeRegistry.clientboundPlay().has(type)) throw new IllegalArgumentException("Payload type " + type.id() + " has no clientbound codec registered");
        return RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }
    public static boolean unregisterGlobalReceiver(Identifier id) { return RECEIVERS.remove(id) != null; }

    /** Connected, the type has a serverbound codec and the server has a receiver for it. */
    public static boolean canSend(CustomPacketPayload.Type<?> type) {
        return connection != null && PayloadTypeRegistry.serverboundPlay().has(type) && ServerPlayNetworking.hasReceiver(type.id());
    }
    public static void send(CustomPacketPayload payload) {
        ServerPlayer player = connection;
        if (player == null) throw new IllegalStateException("Cannot send packets when not in game!");
        ServerPlayNetworking.receiveFromClient(player, payload);
    }

    /** Host: this client now plays as the server player; fires ClientPlayConnectionEvents.JOIN. */
    public static void connect(ServerPlayer player) {
        ServerPlayNetworking.setClientSink(ClientPlayNetworking::deliver);
        ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(playAs(player), ClientPlayNetworking::send, Minecraft.getInstance());
    }
    /** Host: the server replaced the player this client plays as (a respawn); the connection stays, no event fires. */
    public static void respawned(ServerPlayer player) { if (connection != null) playAs(player); }
    private static ClientPacketListener playAs(ServerPlayer player) {
        Minecraft client = Minecraft.getInstance();
        connection = player;
        ClientPacketListener listener = new ClientPacketListener(player);
        client.setConnection(listener);
        client.gameMode = new net.minecraft.client.multiplayer.MultiPlayerGameMode(player);
        return listener;
    }
    /** Host: leaves the server; fires ClientPlayConnectionEvents.DISCONNECT (when connected). */
    public static void disconnect() {
        Minecraft client = Minecraft.getInstance();
        ClientPacketListener listener = client.getConnection();
        if (connection == null) return;
        connection = null;
        ServerPlayNetworking.setClientSink(null);
        client.setConnection(null);
        client.gameMode = null;
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(listener, client);
    }
    public static ServerPlayer connection() { return connection; }

    @SuppressWarnings("unchecked")
    private static void deliver(ServerPlayer to, CustomPacketPayload payload) {
        if (to != connection) return;
        PlayPayloadHandler<CustomPacketPayload> handler = (PlayPayloadHandler<CustomPacketPayload>) RECEIVERS.get(payload.type().id());
        if (handler == null) return;
        Minecraft client = Minecraft.getInstance();
        // The handler runs at once, on whatever thread sent the payload from the server side;
        // Fabric runs client play receivers on the client thread.
        handler.receive(payload, new PlayContext(client, client.player, ClientPlayNetworking::send));
    }
}
