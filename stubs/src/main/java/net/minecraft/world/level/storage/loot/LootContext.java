// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft.world.level.storage.loot;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.util.context.ContextKey;

/** One loot roll: its parameters and random source. */
public class LootContext {
    private final LootParams params;
    private final RandomSource random;

    public LootContext(LootParams params, RandomSource random) { this.params = params; this.random = random; }

    public ServerLevel getLevel() { return params.getLevel(); }
    public RandomSource getRandom() { return random; }
    public float getLuck() { return params.getLuck(); }
    public <T> T getOptional(ContextKey<T> key) { return params.getOptionalParameter(key); }
}
