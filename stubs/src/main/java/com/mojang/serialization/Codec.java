// Stand-in for DataFixerUpper serialization (com.mojang.serialization), written for this mod's calls; not the real library.
// A codec here writes its value as an NBT Tag and reads it back (encodeTag/decodeTag, which may throw);
// encodeStart/parse go through a DynamicOps (NbtOps, JsonOps) and turn failures into DataResult errors.
package com.mojang.serialization;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import net.minecraft.nbt.*;

public interface Codec<A> {
    Tag encodeTag(A value);
    A decodeTag(Tag tag);

    default <T> DataResult<T> encodeStart(DynamicOps<T> ops, A value) {
        // Any RuntimeException from a codec becomes an error carrying its message; the real
        // library builds its errors inside the codecs and can also return partial results, which
        // this stub never does.
        try { return DataResult.success(ops.fromTag(encodeTag(value))); }
        catch (RuntimeException e) { return DataResult.error(() -> String.valueOf(e.getMessage())); }
    }
    default <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
        try { return DataResult.success(decodeTag(ops.toTag(input))); }
        catch (RuntimeException e) { return DataResult.error(() -> String.valueOf(e.getMessage())); }
    }
    default Codec<List<A>> listOf() {
        Codec<A> self = this;
        return of(list -> { ListTag l = new ListTag(); for (A a : list) l.add(self.encodeTag(a)); return l; },
            tag -> { List<A> out = new ArrayList<>(); for (Tag t : tag.asList().orElseThrow(() -> new IllegalArgumentException("Not a list: " + tag))) out.add(self.decodeTag(t)); return List.copyOf(out); });
    }
    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        Codec<A> self = this;
        return of(s -> self.encodeTag(from.apply(s)), t -> to.apply(self.decodeTag(t)));
    }

    static <A> Codec<A> of(Function<? super A, ? extends Tag> write, Function<? super Tag, ? extends A> read) {
        return new Codec<>() {
            @Override public Tag encodeTag(A value) { return write.apply(value); }
            @Override public A decodeTag(Tag tag) { return read.apply(tag); }
        };
    }

    Codec<String> STRING = of(StringTag::valueOf, t -> t.asString().orElseThrow(() -> new IllegalArgumentException("Not a string: " + t)));
    Codec<Integer> INT = of(IntTag::valueOf, t -> t.asInt().orElseThrow(() -> new IllegalArgumentException("Not a number: " + t)));
    Codec<Long> LONG = of(LongTag::valueOf, t -> t.asLong().orElseThrow(() -> new IllegalArgumentException("Not a number: " + t)));
    Codec<Float> FLOAT = of(FloatTag::valueOf, t -> t.asFloat().orElseThrow(() -> new IllegalArgumentException("Not a number: " + t)));
    Codec<Double> DOUBLE = of(DoubleTag::valueOf, t -> t.asDouble().orElseThrow(() -> new IllegalArgumentException("Not a number: " + t)));
    Codec<Boolean> BOOL = of(ByteTag::valueOf, t -> t.asBoolean().orElseThrow(() -> new IllegalArgumentException("Not a boolean: " + t)));
}
