// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft.world.level.block;

import java.util.EnumMap;
import java.util.Map;
import java.util.function.Function;
import net.minecraft.world.item.DyeColor;

/** One value per dye colour (the concrete blocks, the stained glass blocks...). */
public final class ColorSet<T> {
    private final Map<DyeColor, T> values = new EnumMap<>(DyeColor.class);

    public ColorSet(Function<DyeColor, T> factory) { for (DyeColor c : DyeColor.values()) values.put(c, factory.apply(c)); }

    public T pick(DyeColor color) { return values.get(color); }
}
