// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft.network.protocol.common.custom;

import java.util.function.Function;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;

public interface CustomPacketPayload {
    Type<? extends CustomPacketPayload> type();

    record Type<T extends CustomPacketPayload>(Identifier id) {}

    interface StreamMemberEncoder<B, T> { void encode(T value, B buf); }
    static <B extends FriendlyByteBuf, T extends CustomPacketPayload> StreamCodec<B, T> codec(StreamMemberEncoder<B, T> writer, Function<B, T> reader) {
        return StreamCodec.ofMember(writer::encode, reader);
    }
}
