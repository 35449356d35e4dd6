// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** What hurt an entity: the kind of damage, who caused it and what hit directly. */
public class DamageSource {
    private final DamageType type;
    private final Entity causingEntity, directEntity;

    public DamageSource(DamageType type) { this(type, null, null); }
    public DamageSource(DamageType type, Entity directEntity, Entity causingEntity) {
        this.type = type; this.directEntity = directEntity; this.causingEntity = causingEntity;
    }

    public DamageType type() { return type; }
    public boolean is(DamageType other) { return type == other; }
    public Entity getEntity() { return causingEntity; }
    public Entity getDirectEntity() { return directEntity; }
    @Override public String toString() { return "DamageSource (" + type.msgId() + ")"; }
}
