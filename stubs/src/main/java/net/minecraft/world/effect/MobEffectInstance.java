// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft.world.effect;

import com.mojang.serialization.Codec;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;

/** An effect on an entity: which, for how many ticks, how strong. */
public class MobEffectInstance {
    public static final Codec<MobEffectInstance> CODEC = Codec.of(MobEffectInstance::save, MobEffectInstance::load);
    private final Holder<MobEffect> effect;
    private int duration;
    private final int amplifier;
    private final boolean ambient, visible;

    public MobEffectInstance(Holder<MobEffect> effect) { this(effect, 0, 0); }
    public MobEffectInstance(Holder<MobEffect> effect, int duration) { this(effect, duration, 0); }
    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier) { this(effect, duration, amplifier, false, true); }
    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier, boolean ambient, boolean visible) {
        this.effect = effect; this.duration = duration; this.amplifier = amplifier; this.ambient = ambient; this.visible = visible;
    }
    public MobEffectInstance(MobEffectInstance other) { this(other.effect, other.duration, other.amplifier, other.ambient, other.visible); }

    public Holder<MobEffect> getEffect() { return effect; }
    public int getDuration() { return duration; }
    public int getAmplifier() { return amplifier; }
    public boolean isAmbient() { return ambient; }
    /** Counts one tick down; false once it has run out. */
    public boolean tick() { return duration < 0 || --duration > 0; }

    /**
     * No show_icon or hidden_effect fields are written. Minecraft's codec also carries both, so
     * data saved here lacks them.
     */
    private static Tag save(MobEffectInstance e) {
        CompoundTag t = new CompoundTag();
        t.putString("id", BuiltInRegistries.MOB_EFFECT.getKey(e.effect.value()).toString());
        t.putInt("duration", e.duration);
        t.putInt("amplifier", e.amplifier);
        t.putBoolean("ambient", e.ambient);
        t.putBoolean("show_particles", e.visible);
        return t;
    }

    private static MobEffectInstance load(Tag tag) {
        CompoundTag t = tag.asCompound().orElseThrow(() -> new IllegalArgumentException("Not a compound: " + tag));
        Identifier id = Identifier.parse(t.getStringOr("id", ""));
        Holder<MobEffect> effect = BuiltInRegistries.MOB_EFFECT.get(id).orElseThrow(() -> new IllegalArgumentException("Unknown effect " + id));
        return new MobEffectInstance(effect, t.getIntOr("duration", 0), t.getIntOr("amplifier", 0),
                t.getBooleanOr("ambient", false), t.getBooleanOr("show_particles", true));
    }

    @Override public String toString() { return BuiltInRegistries.MOB_EFFECT.getKey(effect.value()) + " x " + (amplifier + 1) + ", Duration: " + duration; }
}
