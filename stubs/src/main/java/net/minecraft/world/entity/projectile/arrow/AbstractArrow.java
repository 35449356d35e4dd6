// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft.world.entity.projectile.arrow;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class AbstractArrow extends Projectile {
    private double baseDamage = 2.0;
    private boolean critArrow;
    private ItemStack pickupItem = ItemStack.EMPTY;
    private ItemStack firedFromWeapon = ItemStack.EMPTY;

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) { super(type, level); }
    protected AbstractArrow(EntityType<? extends AbstractArrow> type, Level level, LivingEntity owner, ItemStack pickup, ItemStack weapon) {
        this(type, level);
        setOwner(owner);
        if (owner != null) setPos(owner.getX(), owner.getEyePosition().y - 0.1, owner.getZ());
        this.pickupItem = pickup.copy();
        this.firedFromWeapon = weapon == null ? ItemStack.EMPTY : weapon.copy();
    }

    public void setBaseDamage(double damage) { baseDamage = damage; }
    public double getBaseDamage() { return baseDamage; }
    public void setCritArrow(boolean crit) { critArrow = crit; }
}
