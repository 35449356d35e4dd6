// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft.world.item.consume_effects;

import java.util.List;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public record ApplyStatusEffectsConsumeEffect(List<MobEffectInstance> effects, float probability) implements ConsumeEffect {
    public ApplyStatusEffectsConsumeEffect(MobEffectInstance effect, float probability) { this(List.of(effect), probability); }

    @Override public boolean apply(Level level, ItemStack stack, LivingEntity user) {
        if (level.getRandom().nextFloat() >= probability) return false;
        boolean any = false;
        for (MobEffectInstance e : effects) any |= user.addEffect(new MobEffectInstance(e));
        return any;
    }
}
