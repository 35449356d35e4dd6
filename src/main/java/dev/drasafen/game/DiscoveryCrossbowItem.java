/*
 * Makes crossbow bolts follow the weapon's discovery: once vanilla creates the projectile, arrows
 * get base damage scaled by the discovery's power, and frost discoveries add slowness. Projectiles
 * that are not arrows, and shots from a crossbow without a discovery, are returned unchanged.
 */
package dev.drasafen.game;

import dev.drasafen.core.Discovery;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** A crossbow whose arrows take their damage and effects from the discovery. */
public final class DiscoveryCrossbowItem extends CrossbowItem {
    public DiscoveryCrossbowItem(Properties settings) {
        super(settings);
    }

    @Override
    protected Projectile createProjectile(Level world, LivingEntity shooter, ItemStack weapon,
                                          ItemStack ammunition, boolean critical) {
        Projectile projectile = super.createProjectile(world, shooter, weapon, ammunition, critical);
        Discovery d = Stacks.definition(weapon);
        if (d != null && projectile instanceof AbstractArrow arrow) {
            arrow.setBaseDamage(1.2 + d.power() * 0.1);
            if (d.has("frost") && arrow instanceof Arrow tipped)
                tipped.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                        net.minecraft.world.effect.MobEffects.SLOWNESS, 40, 0));
        }
        return projectile;
    }
}
