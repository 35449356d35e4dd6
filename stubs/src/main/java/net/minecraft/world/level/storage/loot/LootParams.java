// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft.world.level.storage.loot;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.context.ContextKey;
import net.minecraft.util.context.ContextKeySet;

/** The values a loot roll may use (entity, origin, tool...). */
public class LootParams {
    private final ServerLevel level;
    private final Map<ContextKey<?>, Object> params;
    private final float luck;

    private LootParams(ServerLevel level, Map<ContextKey<?>, Object> params, float luck) { this.level = level; this.params = Map.copyOf(params); this.luck = luck; }

    public ServerLevel getLevel() { return level; }
    public float getLuck() { return luck; }
    @SuppressWarnings("unchecked")
    public <T> T getOptionalParameter(ContextKey<T> key) { return (T) params.get(key); }

    public static class Builder {
        private final ServerLevel level;
        private final Map<ContextKey<?>, Object> params = new HashMap<>();
        private float luck;

        public Builder(ServerLevel level) { this.level = level; }

        public ServerLevel getLevel() { return level; }
        public <T> Builder withParameter(ContextKey<T> key, T value) { params.put(key, java.util.Objects.requireNonNull(value, key.toString())); return this; }
        public <T> Builder withOptionalParameter(ContextKey<T> key, T value) { if (value == null) params.remove(key); else params.put(key, value); return this; }
        public Builder withLuck(float luck) { this.luck = luck; return this; }
        @SuppressWarnings("unchecked")
        public <T> T getOptionalParameter(ContextKey<T> key) { return (T) params.get(key); }
        public LootParams create(ContextKeySet set) {
            // Only keys outside the set are rejected; Minecraft also throws when a key the set
            // requires is missing.
            for (ContextKey<?> k : params.keySet()) if (!set.allowed().contains(k)) throw new IllegalArgumentException("Parameter not allowed in this context: " + k);
            return new LootParams(level, params, luck);
        }
    }
}
