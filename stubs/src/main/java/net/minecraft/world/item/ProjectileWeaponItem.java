// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft.world.item;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.level.Level;

/** Bows and crossbows: what they shoot is made by createProjectile. */
public abstract class ProjectileWeaponItem extends Item {
    protected ProjectileWeaponItem(Properties properties) { super(properties); }

    protected Projectile createProjectile(Level level, LivingEntity shooter, ItemStack weapon, ItemStack ammo, boolean critical) {
        Arrow arrow = new Arrow(level, shooter, ammo.copyWithCount(1), weapon);
        if (critical) arrow.setCritArrow(true);
        return arrow;
    }
}
