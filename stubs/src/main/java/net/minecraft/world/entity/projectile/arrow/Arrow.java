// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft.world.entity.projectile.arrow;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** An arrow, possibly tipped with effects it gives to what it hits. */
public class Arrow extends AbstractArrow {
    /**
     * Effects are only stored here and never given to a hit target, unlike Minecraft's arrow.
     */
    private final List<MobEffectInstance> effects = new ArrayList<>();

    public Arrow(EntityType<? extends Arrow> type, Level level) { super(type, level); }
    public Arrow(Level level, LivingEntity owner, ItemStack pickup, ItemStack weapon) { super(EntityTypes.ARROW, level, owner, pickup, weapon); }

    public void addEffect(MobEffectInstance effect) { effects.add(effect); }
}
