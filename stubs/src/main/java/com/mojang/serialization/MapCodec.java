// Stand-in for DataFixerUpper's MapCodec (com.mojang.serialization), written for this mod's calls; not the real thing.
// Only the unit codec is used: it always yields the same value.
package com.mojang.serialization;

import java.util.function.Supplier;

public class MapCodec<A> {
    private final Supplier<A> unit;
    private MapCodec(Supplier<A> unit) { this.unit = unit; }

    public static <A> MapCodec<A> unit(A value) { return new MapCodec<>(() -> value); }
    public static <A> MapCodec<A> unit(Supplier<A> value) { return new MapCodec<>(value); }
    /** The value this unit codec decodes to. */
    public A unitValue() { return unit.get(); }
}
