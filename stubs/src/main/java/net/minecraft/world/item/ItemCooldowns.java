// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/** Per-item cooldowns, counted in ticks from tick(). */
public class ItemCooldowns {
    private final Map<Identifier, Integer> endTicks = new HashMap<>();
    private int tickCount;

    private static Identifier group(ItemStack stack) { return BuiltInRegistries.ITEM.getKey(stack.getItem()); }

    public boolean isOnCooldown(ItemStack stack) { Integer end = endTicks.get(group(stack)); return end != null && end > tickCount; }
    public void addCooldown(ItemStack stack, int ticks) { endTicks.put(group(stack), tickCount + ticks); }
    public void tick() { tickCount++; endTicks.values().removeIf(end -> end <= tickCount); }
}
