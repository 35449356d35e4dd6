// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft.world.entity.projectile;

import java.util.UUID;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** An entity shot by an owner. */
public abstract class Projectile extends Entity {
    private UUID ownerId;
    private Entity cachedOwner;

    protected Projectile(EntityType<? extends Projectile> type, Level level) { super(type, level); }

    public void setOwner(Entity owner) { cachedOwner = owner; ownerId = owner == null ? null : owner.getUUID(); }
    public Entity getOwner() {
        if (cachedOwner != null && !cachedOwner.isRemoved()) return cachedOwner;
        if (ownerId == null || level() == null) return null;
        cachedOwner = level().getEntity(ownerId);
        return cachedOwner;
    }
    /**
     * This stub never lets a projectile hit its owner. In Minecraft, the owner can be hit once the
     * projectile has left it.
     */
    protected boolean canHitEntity(Entity target) {
        return target.canBeHitByProjectile() && !target.isSpectator() && target != getOwner();
    }
    @Override public boolean isPickable() { return false; }
}
