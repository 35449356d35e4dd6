/*
 * Builds a sleeping Mannequin that copies a ServerPlayer's profile, equipment, effects and vital
 * stats once at construction, and pairs it with a wish UUID. A custom chunk ticket keeps the area
 * around the body loaded. Damage and kill requests go to DreamTrials, which decides what reaches
 * the owner. The body is never saved, cannot use portals, refuses interaction and drops nothing.
 * release() sets a flag that makes the body unpickable and immune to projectiles and damage, and
 * sends its knockback to the owner, then discards it.
 */
package dev.drasafen.game;

import dev.drasafen.mixin.DreamMannequinAccessor;

import java.util.UUID;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.Mannequin;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.ResolvableProfile;
import net.minecraft.world.phys.Vec3;

/**
 * A sleeping {@link Mannequin} that stands in for its dreamer during a dream
 * trial, copying the dreamer's skin, equipment, effects and vital state.
 */
public final class DreamBody extends Mannequin {
    /**
     * The ticket type is registered when the class loads; the empty init() exists so a call to it
     * forces that loading early.
     */
    private static final TicketType TICKET = Registry.register(BuiltInRegistries.TICKET_TYPE,
            Identifier.fromNamespaceAndPath("drasafen", "dream_body"),
            new TicketType(40, 14));

    private final ServerPlayer owner;
    private final UUID wish;
    private boolean released;

    static void init() {}

    DreamBody(ServerPlayer owner, UUID wish) {
        super(EntityTypes.MANNEQUIN, owner.level());
        this.owner = owner;
        this.wish = wish;
        // The resolved profile makes the mannequin show the owner's skin.
        this.entityData.set(DATA_PROFILE, ResolvableProfile.createResolved(owner.getGameProfile()));
        ((DreamMannequinAccessor) (Object) this).drasafen$hideDescription(true);
        setMainArm(owner.getMainArm());
        snapTo(owner.getX(), owner.getY(), owner.getZ(), owner.getYRot(), 0);
        setCustomName(Component.literal(owner.getGameProfile().name() + " · dreaming"));
        setCustomNameVisible(true);
        setPose(Pose.SLEEPING);
        setNoGravity(owner.isNoGravity());
        // Each stack is copied, so the body's equipment is separate from the player's.
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            setItemSlot(slot, owner.getItemBySlot(slot).copy());
        }
        // Max health is set before setHealth so the copied health is not capped by the mannequin's
        // default maximum.
        getAttribute(Attributes.MAX_HEALTH).setBaseValue(owner.getMaxHealth());
        // Copied once at summon.
        for (MobEffectInstance effect : owner.getActiveEffects()) {
            // Each effect is wrapped in a new instance, so later changes to the owner's effects
            // leave the body's alone.
            addEffect(new MobEffectInstance(effect));
        }
        setHealth(owner.getHealth());
        setAbsorptionAmount(owner.getAbsorptionAmount());
        setAirSupply(owner.getAirSupply());
        setRemainingFireTicks(owner.getRemainingFireTicks());
        setTicksFrozen(owner.getTicksFrozen());
        entityTags().add("ic_dream_body");
        // Called here so the ticket is in place from the moment the body exists.
        keepLoaded();
    }

    UUID wish() { return wish; }
    ServerPlayer owner() { return owner; }

    /** Keeps the chunks around the body loaded. */
    void keepLoaded() {
        ((ServerLevel) level()).getChunkSource().addTicketWithRadius(TICKET, chunkPosition(), 2);
    }

    /**
     * Never written to disk, so a saved world holds no dream bodies.
     */
    public boolean shouldBeSaved() { return false; }
    public boolean canUsePortal(boolean allowPassengers) { return false; }

    public InteractionResult interact(Player player, InteractionHand hand, Vec3 hit) {
        return InteractionResult.FAIL;
    }

    @Override public boolean isPickable() { return !released && super.isPickable(); }
    public boolean canBeHitByProjectile() { return !released; }

    protected void dropAllDeathLoot(ServerLevel level, DamageSource source) {}
    protected void dropEquipment(ServerLevel level) {}

    /**
     * The owner dies only when DreamTrials.wakeFromBody returns true.
     */
    public void kill(ServerLevel level) {
        if (DreamTrials.wakeFromBody(this)) owner.kill(level);
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Damage after release, non-finite amounts (NaN, infinity) and zero or negative amounts
        // are rejected before DreamTrials sees them.
        if (released || !Float.isFinite(amount) || amount <= 0) return false;
        return DreamTrials.hurtBody(this, source, amount);
    }

    public void knockback(double strength, double x, double z, DamageSource source, float damage, boolean force) {
        // The body itself is never knocked back; after release, knockback goes to the owner while
        // the owner is alive.
        if (released && owner.isAlive()) owner.knockback(strength, x, z, source, damage, force);
    }

    /** Marks the body released and removes it. */
    void release() {
        // The flag is set before discard so anything reacting to the removal already sees the body
        // as released.
        released = true;
        discard();
    }
}
