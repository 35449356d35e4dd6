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
        // This always makes a plain arrow. Minecraft asks the ammo's ArrowItem to make the
        // projectile, so spectral and tipped arrows keep their kind.
        Arrow arrow = new Arrow(level, shooter, ammo.copyWithCount(1), weapon);
        if (critical) arrow.setCritArrow(true);
        return arrow;
    }

    /** The arrows the shooter has: in the off hand, else the first in the inventory; empty when none. */
    protected static ItemStack ammo(net.minecraft.world.entity.player.Player player) {
        if (player.getOffhandItem().getItem() instanceof ArrowItem) return player.getOffhandItem();
        for (ItemStack stack : player.getInventory().getNonEquipmentItems()) if (stack.getItem() instanceof ArrowItem) return stack;
        return ItemStack.EMPTY;
    }
    /** Shoots one projectile made by createProjectile along the shooter's look, velocity in blocks per tick (the server's part). */
    protected void shoot(Level level, LivingEntity shooter, ItemStack weapon, ItemStack ammo, float velocity, boolean critical) {
        Projectile projectile = createProjectile(level, shooter, weapon, ammo, critical);
        // Here one projectile flies straight along the look, with no spread and no wear on the
        // weapon, unlike Minecraft's shoot.
        projectile.setDeltaMovement(shooter.getLookAngle().scale(velocity));
        level.addFreshEntity(projectile);
    }
}
