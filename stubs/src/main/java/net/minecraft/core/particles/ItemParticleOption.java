// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft.core.particles;

import net.minecraft.world.item.ItemStackTemplate;

/** Bits of an item (breaking, eating). */
public class ItemParticleOption implements ParticleOptions {
    private final ParticleType<ItemParticleOption> type;
    private final ItemStackTemplate item;

    public ItemParticleOption(ParticleType<ItemParticleOption> type, ItemStackTemplate item) { this.type = type; this.item = item; }

    @Override public ParticleType<ItemParticleOption> getType() { return type; }
    public ItemStackTemplate getItem() { return item; }
}
