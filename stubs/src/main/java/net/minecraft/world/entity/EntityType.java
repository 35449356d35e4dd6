// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft.world.entity;

import java.util.Optional;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.loot.LootTable;

/** A kind of entity: how to make one, its category and size. */
public class EntityType<T extends Entity> {
    @FunctionalInterface
    public interface EntityFactory<T extends Entity> { T create(EntityType<T> type, Level level); }

    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final EntityDimensions dimensions;
    private final ResourceKey<EntityType<?>> key;

    private EntityType(EntityFactory<T> factory, MobCategory category, EntityDimensions dimensions, ResourceKey<EntityType<?>> key) {
        this.factory = factory; this.category = category; this.dimensions = dimensions; this.key = key;
    }

    /**
     * No feature-flag check is made here; Minecraft's create returns null for a type whose feature
     * is disabled.
     */
    public T create(Level level, EntitySpawnReason reason) { return factory.create(this, level); }
    public net.minecraft.core.Holder<EntityType<?>> builtInRegistryHolder() { return BuiltInRegistries.ENTITY_TYPE.wrapAsHolder(this); }
    public MobCategory getCategory() { return category; }
    public EntityDimensions getDimensions() { return dimensions; }
    public float getWidth() { return dimensions.width(); }
    public float getHeight() { return dimensions.height(); }
    /**
     * Slashes in the path stay as they are, where Minecraft turns them into dots.
     */
    public String getDescriptionId() { return "entity." + key.identifier().getNamespace() + "." + key.identifier().getPath(); }
    public Component getDescription() { return Component.translatable(getDescriptionId()); }
    public Optional<ResourceKey<LootTable>> getDefaultLootTable() {
        return Optional.of(ResourceKey.create(Registries.LOOT_TABLE, key.identifier().withPath("entities/" + key.identifier().getPath())));
    }
    @Override public String toString() { return String.valueOf(BuiltInRegistries.ENTITY_TYPE.getKey(this)); }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private EntityDimensions dimensions = EntityDimensions.scalable(0.6f, 1.8f);

        private Builder(EntityFactory<T> factory, MobCategory category) { this.factory = factory; this.category = category; }

        public static <T extends Entity> Builder<T> of(EntityFactory<T> factory, MobCategory category) { return new Builder<>(factory, category); }

        public Builder<T> sized(float width, float height) { dimensions = EntityDimensions.scalable(width, height); return this; }
        /**
         * Both builder settings are dropped here; Minecraft stores them on the type.
         */
        public Builder<T> clientTrackingRange(int chunks) { return this; }
        public Builder<T> updateInterval(int ticks) { return this; }
        public EntityType<T> build(ResourceKey<EntityType<?>> key) { return new EntityType<>(factory, category, dimensions, key); }
    }
}
