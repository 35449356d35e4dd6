// Stand-in for Fabric API, written for this mod's calls; not the real thing.
// Receivers are kept per payload type. There is no connection: send() writes the payload with its registered
// clientbound codec, reads it back, keeps it in the player's outbox (the host drains and prints it) and hands it to
// the client side's sink when one is set (by the client stand-in). receiveFromClient() is the other direction.
package net.fabricmc.fabric.api.networking.v1;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class ServerPlayNetworking {
    private ServerPlayNetworking() {}

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> { void receive(T payload, Context context); }

    public interface Context {
        MinecraftServer server();
        ServerPlayer player();
        PacketSender responseSender();
    }
    private record PlayContext(MinecraftServer server, ServerPlayer player, PacketSender responseSender) implements Context {}

    private static final Map<Identifier, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();
    private static final Map<UUID, List<CustomPacketPayload>> OUTBOX = new ConcurrentHashMap<>();
    private static volatile BiConsumer<ServerPlayer, CustomPacketPayload> clientSink;

    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type, PlayPayloadHandler<T> handler) {
        if (!PayloadTypeRegistry.serverboundPlay().has(type)) throw new IllegalArgumentException("Payload type " + type.id() + " has no serverbound codec registered");
        return RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }
    /** Whether the server has a receiver for the payload type (the client may send it). */
    public static boolean hasReceiver(Identifier id) { return RECEIVERS.containsKey(id); }
    public static boolean unregisterGlobalReceiver(Identifier id) { return RECEIVERS.remove(id) != null; }
    /**
     * The player argument is ignored: the answer is true whenever a clientbound codec is
     * registered for the type, unlike Fabric API, which also checks that this player's client has
     * said it can receive that payload.
     */
    public static boolean canSend(ServerPlayer player, CustomPacketPayload.Type<?> type) { return PayloadTypeRegistry.clientboundPlay().has(type); }

    public static void send(ServerPlayer player, CustomPacketPayload payload) {
        CustomPacketPayload delivered = PayloadTypeRegistry.clientboundPlay().roundTrip(payload, new RegistryFriendlyByteBuf(player.registryAccess()));
        BiConsumer<ServerPlayer, CustomPacketPayload> sink = clientSink;
        OUTBOX.computeIfAbsent(player.getUUID(), k -> Collections.synchronizedList(new ArrayList<>())).add(delivered);
        if (sink != null) sink.accept(player, delivered);
    }
    public static PacketSender sender(ServerPlayer player) { return payload -> send(player, payload); }

    /** The client side: where payloads sent to players go too (null: none). */
    public static void setClientSink(BiConsumer<ServerPlayer, CustomPacketPayload> sink) { clientSink = sink; }
    /** Payloads sent to the player since the last drain, oldest first; the list is emptied. */
    public static List<CustomPacketPayload> drainOutbox(ServerPlayer player) {
        List<CustomPacketPayload> list = OUTBOX.remove(player.getUUID());
        return list == null ? List.of() : new ArrayList<>(list);
    }

    /** A payload from the player's client: through the serverbound codec, then to the receiver (false when none). */
    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> boolean receiveFromClient(ServerPlayer player, T payload) {
        PlayPayloadHandler<T> handler = (PlayPayloadHandler<T>) RECEIVERS.get(payload.type().id());
        if (handler == null) return false;
        T decoded = PayloadTypeRegistry.serverboundPlay().roundTrip(payload, new RegistryFriendlyByteBuf(player.registryAccess()));
        // The handler runs at once on the thread that called receiveFromClient, unlike Fabric API,
        // which runs play payload handlers on the server thread.
        handler.receive(decoded, new PlayContext(player.getServer(), player, sender(player)));
        return true;
    }
}
