// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft.world.entity.decoration;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializer;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.component.ResolvableProfile;
import net.minecraft.world.level.Level;

/** A player-shaped figure showing a profile's skin. */
public class Mannequin extends LivingEntity {
    protected static final EntityDataAccessor<ResolvableProfile> DATA_PROFILE =
            SynchedEntityData.defineId(Mannequin.class, new EntityDataSerializer<>() {});
    private boolean hideDescription;

    public Mannequin(EntityType<? extends Mannequin> type, Level level) { super(type, level); }

    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_PROFILE, new ResolvableProfile(new com.mojang.authlib.GameProfile(java.util.UUID.randomUUID(), "")));
    }

    protected void setHideDescription(boolean hide) { hideDescription = hide; }
    public boolean hideDescription() { return hideDescription; }
}
