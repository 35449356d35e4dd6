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

    /** The stack's own cooldown group when its use_cooldown names one, else its item id. */
    public Identifier getCooldownGroup(ItemStack stack) {
        var explicit = stack.get(net.minecraft.core.component.DataComponents.USE_COOLDOWN);
        return explicit != null && explicit.cooldownGroup().isPresent() ? explicit.cooldownGroup().get() : BuiltInRegistries.ITEM.getKey(stack.getItem());
    }

    public boolean isOnCooldown(ItemStack stack) { Integer end = endTicks.get(getCooldownGroup(stack)); return end != null && end > tickCount; }
    public void addCooldown(ItemStack stack, int ticks) { endTicks.put(getCooldownGroup(stack), tickCount + ticks); }
    public void tick() { tickCount++; endTicks.values().removeIf(end -> end <= tickCount); }
}
