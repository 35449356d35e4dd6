// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft.core.particles;

import com.mojang.serialization.Codec;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;

public final class ParticleTypes {
    public static final SimpleParticleType ELECTRIC_SPARK = simple("electric_spark");
    public static final SimpleParticleType ENCHANT = simple("enchant");
    public static final SimpleParticleType END_ROD = simple("end_rod");
    public static final SimpleParticleType FIREWORK = simple("firework");
    public static final SimpleParticleType PORTAL = simple("portal");
    public static final SimpleParticleType REVERSE_PORTAL = simple("reverse_portal");
    public static final SimpleParticleType TOTEM_OF_UNDYING = simple("totem_of_undying");
    public static final ParticleType<DustParticleOptions> DUST = Registry.register(BuiltInRegistries.PARTICLE_TYPE,
            Identifier.withDefaultNamespace("dust"), new ParticleType<DustParticleOptions>(false));
    public static final ParticleType<ItemParticleOption> ITEM = Registry.register(BuiltInRegistries.PARTICLE_TYPE,
            Identifier.withDefaultNamespace("item"), new ParticleType<ItemParticleOption>(false));
    /** {type, color[, scale]}: a simple particle by its type alone, dust with its colour. */
    public static final Codec<ParticleOptions> CODEC = Codec.of(ParticleTypes::save, ParticleTypes::load);

    private ParticleTypes() {}

    private static SimpleParticleType simple(String name) {
        return Registry.register(BuiltInRegistries.PARTICLE_TYPE, Identifier.withDefaultNamespace(name), new SimpleParticleType(false));
    }

    private static net.minecraft.nbt.Tag save(ParticleOptions options) {
        CompoundTag t = new CompoundTag();
        t.putString("type", String.valueOf(BuiltInRegistries.PARTICLE_TYPE.getKey(options.getType())));
        if (options instanceof DustParticleOptions dust) { t.putInt("color", dust.color()); t.putFloat("scale", dust.scale()); }
        return t;
    }

    private static ParticleOptions load(net.minecraft.nbt.Tag tag) {
        CompoundTag t = tag.asCompound().orElseThrow(() -> new IllegalArgumentException("Not a compound: " + tag));
        ParticleType<?> type = BuiltInRegistries.PARTICLE_TYPE.getValue(Identifier.parse(t.getStringOr("type", "")));
        if (type instanceof SimpleParticleType simple) return simple;
        if (type == DUST) return new DustParticleOptions(t.getIntOr("color", 0xFFFFFF) & 0xFFFFFF, t.getFloatOr("scale", 1f));
        throw new IllegalArgumentException("Unsupported particle " + t.getStringOr("type", ""));
    }
}
