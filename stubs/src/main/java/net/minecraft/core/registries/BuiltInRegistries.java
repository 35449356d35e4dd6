// Stand-in for Minecraft's BuiltInRegistries, written for this mod's calls; not the real thing.
// Add a registry: `public static final Registry<X> NAME = make(Registries.NAME);` (or make(key, "default_id") for a defaulted one).
package net.minecraft.core.registries;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.TicketType;
import net.minecraft.sounds.SoundEvent;

public final class BuiltInRegistries {
    private BuiltInRegistries() {}
    private static final Map<Identifier, Registry<?>> BY_KEY = new ConcurrentHashMap<>();

    static <T> Registry<T> make(ResourceKey<Registry<T>> key) { return make(key, null); }
    static <T> Registry<T> make(ResourceKey<Registry<T>> key, String defaultId) {
        Registry<T> registry = new Registry<>(key, defaultId == null ? null : Identifier.withDefaultNamespace(defaultId));
        BY_KEY.put(key.identifier(), registry);
        return registry;
    }
    public static Registry<?> byKey(Identifier registryId) { return BY_KEY.get(registryId); }

    public static final Registry<SoundEvent> SOUND_EVENT = make(Registries.SOUND_EVENT);
    public static final Registry<ParticleType<?>> PARTICLE_TYPE = make(Registries.PARTICLE_TYPE);
    public static final Registry<TicketType> TICKET_TYPE = make(Registries.TICKET_TYPE);
    public static final Registry<net.minecraft.world.level.block.Block> BLOCK = make(Registries.BLOCK, "air");
    public static final Registry<net.minecraft.world.item.Item> ITEM = make(Registries.ITEM, "air");
    public static final Registry<net.minecraft.world.entity.EntityType<?>> ENTITY_TYPE = make(Registries.ENTITY_TYPE);
    public static final Registry<net.minecraft.world.inventory.MenuType<?>> MENU = make(Registries.MENU);
    public static final Registry<net.minecraft.world.level.material.Fluid> FLUID = make(Registries.FLUID, "empty");
    public static final Registry<net.minecraft.world.effect.MobEffect> MOB_EFFECT = make(Registries.MOB_EFFECT);
    public static final Registry<net.minecraft.world.entity.ai.attributes.Attribute> ATTRIBUTE = make(Registries.ATTRIBUTE);
    public static final Registry<net.minecraft.core.component.DataComponentType<?>> DATA_COMPONENT_TYPE = make(Registries.DATA_COMPONENT_TYPE);
    public static final Registry<net.minecraft.world.level.block.entity.BlockEntityType<?>> BLOCK_ENTITY_TYPE = make(Registries.BLOCK_ENTITY_TYPE);
    public static final Registry<net.minecraft.world.item.CreativeModeTab> CREATIVE_MODE_TAB = make(Registries.CREATIVE_MODE_TAB);
}
