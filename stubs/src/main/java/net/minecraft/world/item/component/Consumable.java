// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft.world.item.component;

import com.mojang.serialization.Codec;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.ItemUseAnimation;
import net.minecraft.world.item.consume_effects.ApplyStatusEffectsConsumeEffect;
import net.minecraft.world.item.consume_effects.ConsumeEffect;

/**
 * This has no consume sound or particle setting, unlike Minecraft's Consumable.
 */
public record Consumable(float consumeSeconds, ItemUseAnimation animation, List<ConsumeEffect> onConsumeEffects) {
    /** Saves seconds, animation and the status effects it applies. */
    public static final Codec<Consumable> CODEC = CompoundTag.CODEC.xmap(
            t -> {
                List<ConsumeEffect> effects = new ArrayList<>();
                for (var e : t.getListOrEmpty("effects")) {
                    CompoundTag c = e.asCompound().orElseThrow();
                    effects.add(new ApplyStatusEffectsConsumeEffect(MobEffectInstance.CODEC.listOf().decodeTag(c.get("effects")), c.getFloatOr("probability", 1)));
                }
                return new Consumable(t.getFloatOr("consume_seconds", 1.6f), ItemUseAnimation.valueOf(t.getStringOr("animation", "EAT")), effects);
            },
            c -> {
                CompoundTag t = new CompoundTag();
                t.putFloat("consume_seconds", c.consumeSeconds);
                t.putString("animation", c.animation.name());
                net.minecraft.nbt.ListTag effects = new net.minecraft.nbt.ListTag();
                // Saving keeps only status-effect consume effects and drops any other kind,
                // whereas Minecraft's codec saves every consume effect type.
                for (ConsumeEffect e : c.onConsumeEffects) if (e instanceof ApplyStatusEffectsConsumeEffect a) {
                    CompoundTag et = new CompoundTag();
                    et.put("effects", MobEffectInstance.CODEC.listOf().encodeTag(a.effects()));
                    et.putFloat("probability", a.probability());
                    effects.add(et);
                }
                t.put("effects", effects);
                return t;
            });

    public Consumable { onConsumeEffects = List.copyOf(onConsumeEffects); }

    public static Builder builder() { return new Builder(); }

    public int consumeTicks() { return (int) (consumeSeconds * 20); }

    public static class Builder {
        private float consumeSeconds = 1.6f;
        private ItemUseAnimation animation = ItemUseAnimation.EAT;
        private final List<ConsumeEffect> effects = new ArrayList<>();

        public Builder consumeSeconds(float seconds) { consumeSeconds = seconds; return this; }
        public Builder animation(ItemUseAnimation animation) { this.animation = animation; return this; }
        public Builder onConsume(ConsumeEffect effect) { effects.add(effect); return this; }
        public Consumable build() { return new Consumable(consumeSeconds, animation, effects); }
    }
}
