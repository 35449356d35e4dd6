// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft.network.codec;

import java.util.function.BiConsumer;
import java.util.function.Function;

public interface StreamCodec<B, V> {
    V decode(B buf);
    void encode(B buf, V value);

    /** From a writer (value, buf) and a reader, the order CustomPacketPayload.codec takes them in. */
    static <B, V> StreamCodec<B, V> ofMember(BiConsumer<V, B> writer, Function<B, V> reader) {
        return new StreamCodec<>() {
            @Override public V decode(B buf) { return reader.apply(buf); }
            @Override public void encode(B buf, V value) { writer.accept(value, buf); }
        };
    }
}
