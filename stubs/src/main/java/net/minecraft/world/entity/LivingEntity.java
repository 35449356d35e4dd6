// Stand-in for Minecraft, written for this mod's calls; not the real thing.
package net.minecraft.world.entity;

import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** An entity with health, attributes, effects and equipment. Damage lowers health directly. */
public abstract class LivingEntity extends Entity {
    private final Map<Holder<Attribute>, AttributeInstance> attributes = new HashMap<>();
    private final AttributeSupplier supplier;
    private final Map<Holder<MobEffect>, MobEffectInstance> activeEffects = new LinkedHashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private float health;
    private float absorption;
    private HumanoidArm mainArm = HumanoidArm.RIGHT;
    public final WalkAnimationState walkAnimation = new WalkAnimationState();
    public int hurtTime;
    public int deathTime;
    protected boolean dead;
    protected EntityReference<Player> lastHurtByPlayer;
    private LivingEntity lastHurtByMob;
    private int lastHurtByMobTimestamp;
    protected ItemStack useItem = ItemStack.EMPTY;
    protected int useItemRemaining;
    private InteractionHand usedHand = InteractionHand.MAIN_HAND;
    private boolean fallFlying;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        AttributeSupplier registered = DefaultAttributes.getSupplier(type);
        this.supplier = registered != null ? registered : createLivingAttributes().build();
        AttributeInstance max = getAttribute(Attributes.MAX_HEALTH);   // its own: what it holds is not there yet
        this.health = (float) (max != null ? max.getValue() : Attributes.MAX_HEALTH.value().getDefaultValue());
    }

    public static AttributeSupplier.Builder createLivingAttributes() {
        return AttributeSupplier.builder().add(Attributes.MAX_HEALTH).add(Attributes.KNOCKBACK_RESISTANCE).add(Attributes.MOVEMENT_SPEED)
                .add(Attributes.ARMOR).add(Attributes.ARMOR_TOUGHNESS).add(Attributes.GRAVITY).add(Attributes.SCALE)
                .add(Attributes.STEP_HEIGHT).add(Attributes.JUMP_STRENGTH);
    }

    // attributes
    public AttributeInstance getAttribute(Holder<Attribute> attribute) {
        return attributes.computeIfAbsent(attribute, a -> supplier.createInstance(i -> {}, a));
    }
    /** The entity's own value with the modifiers of what it holds and wears (each item's for the slot it is in). */
    public double getAttributeValue(Holder<Attribute> attribute) {
        AttributeInstance instance = getAttribute(attribute);
        if (instance == null) return attribute.value().getDefaultValue();
        // Built anew on each read; in Minecraft equipment modifiers go into the entity's own
        // attribute instance when equipment changes, which this stub never does, so getAttribute
        // shows none of them.
        AttributeInstance equipped = new AttributeInstance(attribute, i -> {});
        equipped.setBaseValue(instance.getBaseValue());
        for (var m : instance.getModifiers()) equipped.addTransientModifier(m);
        for (EquipmentSlot slot : EquipmentSlot.values())
            getItemBySlot(slot).getOrDefault(net.minecraft.core.component.DataComponents.ATTRIBUTE_MODIFIERS, net.minecraft.world.item.component.ItemAttributeModifiers.EMPTY)
                    .forEach(slot, (a, m) -> { if (a.equals(attribute) && equipped.getModifiers().stream().noneMatch(o -> o.id().equals(m.id()))) equipped.addTransientModifier(m); });
        return equipped.getValue();
    }

    // health
    public float getHealth() { return health; }
    public void setHealth(float health) { this.health = Math.clamp(health, 0f, getMaxHealth()); }
    public float getMaxHealth() { return (float) getAttributeValue(Attributes.MAX_HEALTH); }
    public void heal(float amount) { if (getHealth() > 0) setHealth(getHealth() + amount); }
    public float getAbsorptionAmount() { return absorption; }
    public void setAbsorptionAmount(float amount) { absorption = Math.max(0, amount); }
    public boolean isDeadOrDying() { return getHealth() <= 0; }
    @Override public boolean isAlive() { return !isRemoved() && getHealth() > 0; }
    @Override public boolean isPickable() { return !isRemoved(); }

    /** Absorption first, then health; at zero health the entity dies. */
    @Override public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        if (isInvulnerable() && !source.is(net.minecraft.world.damagesource.DamageTypes.GENERIC_KILL) || isDeadOrDying() || amount <= 0) return false;
        if (!net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents.ALLOW_DAMAGE.invoker().allowDamage(this, source, amount)) return false;
        // No armor, effect or enchantment reduction and no invulnerability ticks after a hit,
        // unlike Minecraft: the whole amount meets absorption, then health.
        float rest = Math.max(0, amount - absorption);
        absorption = Math.max(0, absorption - amount);
        setHealth(getHealth() - rest);
        hurtTime = 10;
        if (source.getEntity() instanceof Player p) lastHurtByPlayer = EntityReference.of(p);
        if (source.getEntity() instanceof LivingEntity l) setLastHurtByMob(l);
        if (isDeadOrDying() && !net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents.ALLOW_DEATH.invoker().allowDeath(this, source, amount)) {
            if (isDeadOrDying()) setHealth(1);   // death vetoed by a listener: keep the entity alive
            return true;
        }
        if (isDeadOrDying()) die(source);
        return true;
    }
    public void die(DamageSource source) {
        if (dead) return;
        dead = true;
        if (level() instanceof ServerLevel server) {
            dropAllDeathLoot(server, source);
            server.livingDied(this, source);
        }
        // Minecraft keeps a dead mob for a 20-tick death animation counted in deathTime before
        // removing it; here removal is immediate and deathTime never advances.
        if (!(this instanceof Player)) remove(RemovalReason.KILLED);   // a dead player stays until it respawns
    }
    protected void dropAllDeathLoot(ServerLevel level, DamageSource source) {
        dropFromLootTable(level, source, lastHurtByPlayer != null);
        dropEquipment(level);
    }
    /**
     * Both drop nothing in this stub, where Minecraft rolls the loot table and drops equipment.
     */
    protected void dropFromLootTable(ServerLevel level, DamageSource source, boolean causedByPlayer) {}
    protected void dropEquipment(ServerLevel level) {}
    public long getLootTableSeed() { return 0L; }
    @Override public void kill(ServerLevel level) { hurtServer(level, level.damageSources().genericKill(), Float.MAX_VALUE); }
    public LivingEntity getLastHurtByMob() { return lastHurtByMob; }
    public int getLastHurtByMobTimestamp() { return lastHurtByMobTimestamp; }
    public void setLastHurtByMob(LivingEntity mob) { lastHurtByMob = mob; lastHurtByMobTimestamp = tickCount; }
    public void knockback(double strength, double x, double z, DamageSource source, float damage, boolean force) {
        strength *= 1.0 - getAttributeValue(Attributes.KNOCKBACK_RESISTANCE);
        if (strength <= 0) return;
        // Minecraft swaps a near-zero x,z for a random direction before this; the stub uses it as
        // given.
        Vec3 push = new Vec3(x, 0, z).normalize().scale(strength);
        Vec3 v = getDeltaMovement();
        setDeltaMovement(v.x / 2 - push.x, onGround() ? Math.min(0.4, v.y / 2 + strength) : v.y, v.z / 2 - push.z);
    }

    // effects
    public Collection<MobEffectInstance> getActiveEffects() { return activeEffects.values(); }
    public MobEffectInstance getEffect(Holder<MobEffect> effect) { return activeEffects.get(effect); }
    public boolean canBeAffected(MobEffectInstance effect) { return true; }
    public boolean addEffect(MobEffectInstance effect) { return addEffect(effect, null); }
    public boolean addEffect(MobEffectInstance effect, Entity source) {
        if (!canBeAffected(effect)) return false;
        MobEffectInstance old = activeEffects.get(effect.getEffect());
        // A lower amplifier is refused and an equal or higher one replaces the old instance whole;
        // Minecraft merges them, keeping the longer duration and storing a weaker, longer effect
        // as hidden.
        if (old != null && old.getAmplifier() > effect.getAmplifier()) return false;
        activeEffects.put(effect.getEffect(), effect);
        return true;
    }
    public boolean removeAllEffects() { boolean any = !activeEffects.isEmpty(); activeEffects.clear(); return any; }

    // equipment
    public ItemStack getItemBySlot(EquipmentSlot slot) { return equipment.getOrDefault(slot, ItemStack.EMPTY); }
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) { equipment.put(slot, stack); }
    public ItemStack getItemInHand(InteractionHand hand) { return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND); }
    public void setItemInHand(InteractionHand hand, ItemStack stack) { setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack); }
    public ItemStack getMainHandItem() { return getItemInHand(InteractionHand.MAIN_HAND); }
    public ItemStack getOffhandItem() { return getItemInHand(InteractionHand.OFF_HAND); }
    public HumanoidArm getMainArm() { return mainArm; }
    public void setMainArm(HumanoidArm arm) { mainArm = arm; }

    // using items
    public void startUsingItem(InteractionHand hand) {
        ItemStack stack = getItemInHand(hand);
        if (stack.isEmpty() || isUsingItem()) return;
        useItem = stack;
        usedHand = hand;
        useItemRemaining = stack.getUseDuration(this);
    }
    public boolean isUsingItem() { return !useItem.isEmpty(); }
    public void stopUsingItem() { useItem = ItemStack.EMPTY; useItemRemaining = 0; }
    /** Lets go of the item being used before it finishes. */
    public void releaseUsingItem() {
        if (!useItem.isEmpty()) useItem.getItem().releaseUsing(useItem, level(), this, useItemRemaining);
        stopUsingItem();
    }
    /** One tick of use; at the end the item finishes and may be replaced. */
    protected void updatingUsingItem() {
        if (useItem.isEmpty() || --useItemRemaining > 0) return;
        ItemStack result = useItem.getItem().finishUsingItem(useItem, level(), this);
        if (result != useItem) setItemInHand(usedHand, result);
        stopUsingItem();
    }

    // flying and sleeping
    public boolean isFallFlying() { return fallFlying; }
    public void stopFallFlying() { fallFlying = false; }
    public boolean isSleeping() { return getPose() == Pose.SLEEPING; }

    // movement and ticking
    /** Falls until it lands on a block; other motion is applied as it is. */
    public void travel(Vec3 input) {
        // Input is ignored and no friction, drag or fluid handling happens here, unlike
        // Minecraft's travel.
        if (!isNoGravity() && !onGround()) setDeltaMovement(getDeltaMovement().add(0, -getAttributeValue(Attributes.GRAVITY), 0));
        if (getDeltaMovement().lengthSqr() > 0) move(MoverType.SELF, getDeltaMovement());
    }
    @Override protected void onBelowWorld(ServerLevel level) { hurtServer(level, level.damageSources().outOfWorld(), 4); }
    public void aiStep() {
        if (hurtTime > 0) hurtTime--;
        if (isAlive() && !level().isClientSide()) {
            activeEffects.values().removeIf(e -> !e.tick());
        }
    }
    public void calculateEntityAnimation(boolean flying) {}
    @Override public void tick() {
        super.tick();
        updatingUsingItem();
        aiStep();
    }
    public boolean hasLineOfSight(Entity other) {
        if (other.level() != level()) return false;
        Vec3 from = getEyePosition(), to = other.getEyePosition();
        if (from.distanceToSqr(to) > 128 * 128) return false;
        return level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this)).getType() == HitResult.Type.MISS;
    }

    @Override protected void addAdditionalSaveData(net.minecraft.world.level.storage.ValueOutput output) { super.addAdditionalSaveData(output); output.putFloat("Health", health); }
    @Override protected void readAdditionalSaveData(net.minecraft.world.level.storage.ValueInput input) { super.readAdditionalSaveData(input); health = input.getFloatOr("Health", health); }
}
