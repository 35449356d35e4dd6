// Stand-in for Fabric API, written for this mod's calls; not the real thing.
// Keeps the codec of each payload type, per direction; sending encodes and decodes through it.
package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public final class PayloadTypeRegistry<B extends RegistryFriendlyByteBuf> {
    private static final PayloadTypeRegistry<RegistryFriendlyByteBuf> SERVERBOUND = new PayloadTypeRegistry<>("serverbound");
    private static final PayloadTypeRegistry<RegistryFriendlyByteBuf> CLIENTBOUND = new PayloadTypeRegistry<>("clientbound");

    private final String side;
    private final Map<Identifier, StreamCodec<? super B, ? extends CustomPacketPayload>> codecs = new ConcurrentHashMap<>();
    private PayloadTypeRegistry(String side) { this.side = side; }

    public static PayloadTypeRegistry<RegistryFriendlyByteBuf> serverboundPlay() { return SERVERBOUND; }
    public static PayloadTypeRegistry<RegistryFriendlyByteBuf> clientboundPlay() { return CLIENTBOUND; }

    public <T extends CustomPacketPayload> CustomPacketPayload.Type<T> register(CustomPacketPayload.Type<T> type, StreamCodec<? super B, T> codec) {
        if (codecs.putIfAbsent(type.id(), codec) != null) throw new IllegalArgumentException("Payload type " + type.id() + " is already registered " + side);
        return type;
    }
    public boolean has(CustomPacketPayload.Type<?> type) { return codecs.containsKey(type.id()); }

    /** Writes the payload with its codec and reads it back, as a connection would; a payload the codec rejects throws. */
    @SuppressWarnings("unchecked")
    public <T extends CustomPacketPayload> T roundTrip(T payload, B buf) {
        Identifier id = payload.type().id();
        StreamCodec<? super B, T> codec = (StreamCodec<? super B, T>) codecs.get(id);
        if (codec == null) throw new IllegalArgumentException("Payload type " + id + " is not registered " + side);
        codec.encode(buf, payload);
        return codec.decode(buf);
    }
}
