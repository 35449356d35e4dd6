// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft.world.level.block.state.properties;

import java.util.List;
import java.util.Locale;

public final class EnumProperty<T extends Enum<T>> extends Property<T> {
    private final List<T> values;

    private EnumProperty(String name, Class<T> type, List<T> values) { super(name, type); this.values = List.copyOf(values); }

    @SafeVarargs public static <T extends Enum<T>> EnumProperty<T> create(String name, Class<T> type, T... values) {
        return new EnumProperty<>(name, type, values.length == 0 ? List.of(type.getEnumConstants()) : List.of(values));
    }

    @Override public List<T> getPossibleValues() { return values; }
    @Override public String getName(T value) { return value.name().toLowerCase(Locale.ROOT); }
}
