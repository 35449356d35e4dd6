/*
 * Defines a pathfinding creature whose size, rider seat, scripted behavior, traits and loot all
 * come from a Discovery stored as an encoded string in synced entity data. setDiscovery writes
 * that string, discovery() decodes it lazily into a cache, and onSyncedDataUpdated drops the cache
 * so each side rebuilds its dimensions. Each aiStep swaps in the latest program version, clears
 * the one-tick drive command, ticks the program through ScriptRuntime, and then runs vanilla AI,
 * whose travel call consumes any drive() issued during that tick. Creatures without a program
 * instead run trait behaviors once a second. The deathProcessed flag is shared by die, pickup and
 * the placement refund, so a creature that has died or been picked up neither dies again nor
 * refunds its item.
 */
package dev.drasafen.game;

import dev.drasafen.DrasaFen;
import dev.drasafen.core.Discovery;
import dev.drasafen.core.DiscoveryCodec;
import dev.drasafen.core.MobTraits;
import dev.drasafen.core.VisualDesign;
import dev.drasafen.runtime.BehaviorHost;

import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Prediction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityReference;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;

/** Creature whose model, behavior and loot come from a Discovery. */
public class RobotEntity extends PathfinderMob implements BehaviorHost {
    /**
     * Per-entity object kept for the BehaviorHost interface; this class only stores and returns
     * it.
     */
    private Object javaModule;
    @Override public Object drasafen$getModule() { return javaModule; }
    @Override public void drasafen$setModule(Object module) { this.javaModule = module; }
    /**
     * Holds the Discovery encoded by DiscoveryCodec, synced so both sides decode the same data; an
     * empty or blank string means no discovery.
     */
    private static final EntityDataAccessor<String> CONTENT = SynchedEntityData.defineId(RobotEntity.class, EntityDataSerializers.STRING);
    /**
     * Decoded form of CONTENT; null until decoded, and reset whenever CONTENT is replaced by
     * loading or syncing.
     */
    private Discovery cached;
    /**
     * Owning player; saved but not synced, so owner-based checks only resolve where the save data
     * was read or setDiscovery ran.
     */
    private java.util.UUID owner;
    /**
     * Saved with the entity and copied onto the item on pickup or on the "self" loot mode; the
     * "_ic_pickup_health" key is consumed by aiStep.
     */
    public net.minecraft.nbt.CompoundTag scriptState = new net.minecraft.nbt.CompoundTag();
    // Latest input from the rider.
    public float inputForward, inputStrafe;
    public boolean inputPrimary, inputSecondary, inputJump;
    /** Time of the most recent rider input. */
    public long inputAt = -100;
    /**
     * Blocks per second; travel moves driveSpeed / 20 blocks each tick.
     */
    private double driveSpeed;
    /**
     * Degrees per second added to the yaw, applied as driveTurn / 20 per tick.
     */
    private double driveTurn;
    /**
     * Set by drive() and cleared at the start of every server aiStep for a creature with a
     * program, so a Java program only takes over travel on ticks it actually drives.
     */
    private boolean driven;
    /**
     * Nine slots filled by the gather trait, saved under "cargo", and dropped on death or pickup.
     */
    private final SimpleContainer cargo = new SimpleContainer(9);
    // The item spent to place this entity; refunded if the entity removes itself right after placement.
    private ItemStack deployedFrom = ItemStack.EMPTY;
    /**
     * May be null, in which case a refund lands on the ground.
     */
    private java.util.UUID deployedBy;
    /**
     * Set on death or pickup; it blocks a second die() and the self-removal refund, and is saved
     * so it survives reloads.
     */
    private boolean deathProcessed;
    /** Discards younger than this many ticks refund the placing item. */
    private static final int SELF_REMOVAL_REFUND_TICKS = 20;

    public RobotEntity(EntityType<? extends PathfinderMob> type, Level world) {
        super(type, world);
        // Together with removeWhenFarAway returning false, this keeps the creature from
        // despawning.
        this.setPersistenceRequired();
    }

    /** Records the item spent to place this entity and who placed it. */
    public void markDeployed(ItemStack spent, java.util.UUID player) {
        this.deployedFrom = spent;
        this.deployedBy = player;
    }

    /**
     * Returns the placing item when the entity is discarded within SELF_REMOVAL_REFUND_TICKS
     * of placement without having died.
     */
    @Override
    public void remove(Entity.RemovalReason reason) {
        // Only a plain discard on the server qualifies, never a death or pickup; with the limit of
        // 20, a discard at tick 5 refunds while one at tick 20 does not.
        if (reason == Entity.RemovalReason.DISCARDED
                && !this.deathProcessed && !this.deployedFrom.isEmpty()
                && this.tickCount < SELF_REMOVAL_REFUND_TICKS
                && this.level() instanceof ServerLevel world) {
            ItemStack back = this.deployedFrom;
            // Cleared before the hand-back so a repeated remove call cannot return the item twice.
            this.deployedFrom = ItemStack.EMPTY;
            String name = back.getHoverName().getString();
            ServerPlayer player = this.deployedBy == null ? null
                : world.getServer().getPlayerList().getPlayer(this.deployedBy);
            if (player != null) {
                // If the inventory cannot take the stack, it is dropped at the player instead.
                if (!player.getInventory().add(back)) player.drop(back, false, Prediction.SERVER_ONLY);
                NativeApi.message(player, Component.literal(name + " removed itself right after it was placed, so it is back in your inventory.").withStyle(ChatFormatting.YELLOW), false);
            } else {
                // With no placer online in this server, the item spawns half a block above the
                // creature.
                world.addFreshEntity(new ItemEntity(world, this.getX(), this.getY() + 0.5, this.getZ(), back));
            }
            DrasaFen.LOGGER.warn(
                "Placed object {} removed itself {} ticks after placement; item returned to {}",
                name, this.tickCount, player == null ? "the ground" : player.getName().getString());
        }
        // The removal itself always proceeds, whether or not a refund happened.
        super.remove(reason);
    }

    /**
     * Base attributes: 16 health, 0.23 speed, 24-block follow range, 1 attack damage and no
     * knockback.
     */
    public static AttributeSupplier.Builder attributes() {
        return PathfinderMob.createMobAttributes()
            .add(Attributes.MAX_HEALTH, 16)
            .add(Attributes.MOVEMENT_SPEED, 0.23)
            .add(Attributes.FOLLOW_RANGE, 24)
            .add(Attributes.ATTACK_DAMAGE, 1.0)
            .add(Attributes.ATTACK_KNOCKBACK, 0.0);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {
        super.defineSynchedData(b);
        b.define(CONTENT, "");
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> data) {
        super.onSyncedDataUpdated(data);
        if (CONTENT.equals(data)) {
            // getDefaultDimensions reads the cache field without decoding, so the cache is cleared
            // and refilled here before refreshDimensions recomputes the hitbox.
            this.cached = null;
            discovery();
            this.refreshDimensions();
        }
    }

    // Dimensions follow the artwork's extent, scaled by the model scale.
    @Override
    public EntityDimensions getDefaultDimensions(Pose pose) {
        // Uses the cache as it stands, falling back to vanilla dimensions when nothing has been
        // decoded or the art has no parts.
        Discovery d = cached;
        if (d == null || d.art() == null || d.art().parts().isEmpty()) return super.getDefaultDimensions(pose);
        // Parts use 16-unit model coordinates centered on 8 in x and z; the radius is the farthest
        // part edge from that center, starting from a minimum of 2 units, and the height starts
        // from a minimum of 4 units.
        float radius = 2f, height = 4f;
        for (VisualDesign.Part p : d.art().parts()) {
            radius = Math.max(radius, Math.max(Math.max(Math.abs(p.x() - 8), Math.abs(p.x() + p.w() - 8)),
                Math.max(Math.abs(p.z() - 8), Math.abs(p.z() + p.d() - 8))));
            height = Math.max(height, p.y() + p.h());
        }
        float scale = modelScale();
        // Example: one part with x 0..16 and y 0..16 gives radius 8 and height 16, so at scale 1
        // the box is 1 block wide and 1 block tall; a tiny part keeps the minimum 0.25 by 0.25.
        return EntityDimensions.scalable(radius / 8f * scale, height / 16f * scale);
    }

    /** Scale from the program, or 1 without one. */
    public float modelScale() {
        Discovery d = discovery();
        return d == null || d.program() == null ? 1f : (float) d.program().scale();
    }

    /**
     * False when no owner is set, since a UUID never equals null.
     */
    public boolean ownedBy(Player player) { return player.getUUID().equals(owner); }
    /** Sets the speed and turn rate applied in travel for this tick. */
    public void drive(double speed, double turn) { driveSpeed = speed; driveTurn = turn; driven = true; }

    public SimpleContainer inventory() { return cargo; }
    public GoalSelector behaviorGoals() { return goalSelector; }
    public GoalSelector behaviorTargets() { return targetSelector; }
    public ServerPlayer behaviorOwner() {
        // Null when there is no owner, or the owner is not a ServerPlayer in this level, for
        // example offline, in another dimension, or on the client.
        return owner != null && level().getPlayerByUUID(owner) instanceof ServerPlayer p ? p : null;
    }
    public boolean javaBehavior() {
        // API version 2 marks Java programs, which keep vanilla navigation and AI; other programs
        // are ticked by ScriptRuntime with navigation stopped.
        Discovery d = discovery(); return d != null && d.program() != null && d.program().apiVersion() == 2;
    }
    public void brake() {
        // Clears the drive command and every rider input; driven is left for aiStep to reset.
        driveSpeed = 0; driveTurn = 0; inputForward = 0; inputStrafe = 0;
        inputPrimary = false; inputSecondary = false; inputJump = false;
    }

    /** Movement is always simulated on the server. */
    public boolean isClientAuthoritative() { return false; }

    // The first living passenger steers.
    @Override public LivingEntity getControllingPassenger() {
        // Falls back to the default when the first passenger is not living.
        return getFirstPassenger() instanceof LivingEntity rider ? rider : super.getControllingPassenger();
    }

    // The seat sits at the program's seat fractions of the model's bounds, rotated with the body.
    @Override public Vec3 getPassengerRidingPosition(Entity passenger) {
        Discovery d = discovery();
        if (d == null || d.program() == null || d.art() == null) return super.getPassengerRidingPosition(passenger);
        List<Double> s = d.program().seat();
        // The bounds start inverted, with minimums at the model's far edge and maximums at 0, so
        // the first part sets them and later parts only widen them.
        double x0 = 16, y0 = 24, z0 = 16, x1 = 0, y1 = 0, z1 = 0;
        for (VisualDesign.Part p : d.art().parts()) {
            x0 = Math.min(x0, p.x()); y0 = Math.min(y0, p.y()); z0 = Math.min(z0, p.z());
            x1 = Math.max(x1, p.x() + p.w()); y1 = Math.max(y1, p.y() + p.h()); z1 = Math.max(z1, p.z() + p.d());
        }
        // The seat list holds x, y and z fractions of the bounds. Example: bounds x 0..16, y
        // 0..12, z 0..16 with seat [0.5, 1.0, 0.5] give an offset of (0, 0.75, 0) blocks before
        // scaling; the offset is then rotated by 180 minus the yaw.
        Vec3 offset = new Vec3((x0 + (x1 - x0) * s.get(0) - 8) / 16,
            (y0 + (y1 - y0) * s.get(1)) / 16, (z0 + (z1 - z0) * s.get(2) - 8) / 16)
            .scale(modelScale()).yRot((float) Math.toRadians(180 - getYRot()));
        return position().add(offset);
    }
    /** Program-driven entities move by the drive speed and turn rate, given per second. */
    @Override public void travel(Vec3 input) {
        Discovery d = discovery();
        // Vanilla movement applies when there is no program, or when a Java program did not call
        // drive() this tick.
        if (d == null || d.program() == null || (javaBehavior() && !driven)) {
            super.travel(input); return;
        }
        // Driven motion is simulated only on the server, matching isClientAuthoritative.
        if (level().isClientSide()) return;
        // Body and head follow the yaw so the model faces the way it moves.
        setYRot(getYRot() + (float) (driveTurn / 20)); setYBodyRot(getYRot()); setYHeadRot(getYRot());
        // Example: drive(4, 90) turns 4.5 degrees and moves 0.2 blocks per tick.
        double rad = Math.toRadians(getYRot()); double v = driveSpeed / 20;
        double vy = getDeltaMovement().y;
        // Yaw 0 faces +z. Vertical speed is zeroed on the ground unless the creature is rising;
        // otherwise gravity removes 0.08 per tick, and the vertical speed carries into the next
        // tick.
        Vec3 velocity = new Vec3(-Math.sin(rad) * v, onGround() && vy <= 0 ? 0 : vy - 0.08, Math.cos(rad) * v);
        setDeltaMovement(velocity); move(MoverType.SELF, velocity);
        // Drag is applied after the move; only the vertical part matters next tick, because the
        // horizontal part is recomputed from driveSpeed.
        setDeltaMovement(getDeltaMovement().multiply(0.91, 0.98, 0.91));
        calculateEntityAnimation(false);
    }

    public void setDiscovery(Discovery d, java.util.UUID owner) {
        this.cached = d;
        this.owner = owner;
        // Writing the synced field sends the encoding to clients; the cache is set first so the
        // server has the object without decoding it.
        this.entityData.set(CONTENT, DiscoveryCodec.encode(d));
        // The creature is named after the discovery.
        this.setCustomName(Component.literal(d.readableName()));
    }

    public Discovery discovery() {
        String json = this.entityData.get(CONTENT);
        // A blank string means no discovery; a string that fails to decode also gives null, leaves
        // the cache empty, and is retried on the next call.
        if (json.isBlank()) return null;
        if (cached == null) {
            try { cached = DiscoveryCodec.decode(json); }
            catch (RuntimeException ignored) { return null; }
        }
        return cached;
    }

    @Override
    public void addAdditionalSaveData(ValueOutput nbt) {
        super.addAdditionalSaveData(nbt);
        // The encoded string is saved rather than the object, and it is decoded lazily after
        // loading.
        nbt.putString("discovery", this.entityData.get(CONTENT));
        if (owner != null) nbt.store("ic_owner", UUIDUtil.CODEC, owner);
        PersistentInventory.write(cargo, nbt, "cargo", registryAccess());
        nbt.store("ic_script", net.minecraft.nbt.CompoundTag.CODEC, scriptState);
        nbt.putBoolean("ic_death_processed", deathProcessed);
    }

    @Override
    public void readAdditionalSaveData(ValueInput nbt) {
        super.readAdditionalSaveData(nbt);
        this.entityData.set(CONTENT, nbt.getStringOr("discovery", ""));
        // Prevents a Discovery decoded before the load from outliving the new string.
        this.cached = null;
        owner = nbt.read("ic_owner", UUIDUtil.CODEC).orElse(null);
        PersistentInventory.read(cargo, nbt, "cargo");
        scriptState = nbt.read("ic_script", net.minecraft.nbt.CompoundTag.CODEC)
            .orElseGet(net.minecraft.nbt.CompoundTag::new);
        deathProcessed = nbt.getBooleanOr("ic_death_processed", false);
        // Rider input and drive commands are not saved, so they start cleared.
        brake();
    }

    @Override
    public void aiStep() {
        Discovery scripted = discovery();
        if (this.level() instanceof ServerLevel sw) {
            // Pick up the current version of the program.
            Discovery updated = dev.drasafen.runtime.LivePrograms.current(sw, scripted);
            // Identity comparison: only a different object from LivePrograms triggers a re-encode,
            // which keeps the owner and removes the "_ic_error" key.
            if (updated != scripted) {
                setDiscovery(updated, owner); scriptState.remove("_ic_error"); scripted = updated;
            }
        }
        if (!level().isClientSide() && scripted != null && scripted.program() != null) {
            // Drive commands last a single tick.
            driveSpeed = 0; driveTurn = 0; driven = false;
            // Non-Java programs own all movement, so vanilla navigation is halted every tick.
            if (!javaBehavior()) getNavigation().stop();
            if (javaBehavior()) {
                // Java programs tick for the rider, or else for the owner.
                ScriptRuntime.entity("on_tick", this, getFirstPassenger() instanceof ServerPlayer rider ? rider : behaviorOwner());
            } else if (owner != null
                && level().getPlayerByUUID(owner) instanceof ServerPlayer player
                    // Other programs tick only within 48 blocks of the owner.
                    && distanceToSqr(player) <= 48.0 * 48.0) ScriptRuntime.entity("on_tick", this, player);
        }
        if (!level().isClientSide() && scriptState.contains("_ic_pickup_health")) {
            // Restore the health saved when the creature was picked up.
            setHealth(Math.clamp(scriptState.getFloatOr("_ic_pickup_health", 0f), 0f, getMaxHealth()));
            scriptState.remove("_ic_pickup_health");
        }
        if (javaBehavior() && !level().isClientSide()) {
            // Vanilla AI runs under the runtime budget; a failure stops the program.
            dev.drasafen.runtime.RuntimeBudget.begin();
            try { super.aiStep(); }
            catch (Throwable t) {
                dev.drasafen.runtime.JavaRuntime.stop(
                    ScriptRuntime.entityContext("on_ai", this, behaviorOwner()), t);
            } finally { dev.drasafen.runtime.RuntimeBudget.end(); }
        } else super.aiStep();
        if (this.level().isClientSide()) return;
        // Trait behaviors below apply only to creatures without a program.
        if (scripted != null && scripted.program() != null) return;   // script movement owns motion
        // Stop navigating once close to the owner.
        if (owner != null && !getNavigation().isDone()) {
            Player nearbyOwner = this.level().getPlayerByUUID(owner);
            // Navigation stops within 2.5 blocks of the owner.
            if (nearbyOwner != null && distanceToSqr(nearbyOwner) < 2.5 * 2.5) getNavigation().stop();
        }
        // Trait behaviors run once a second, staggered by entity id.
        if (tickCount % 20 != Math.floorMod(this.getId(), 20)) return;
        // The stagger gate above fires on ticks where tickCount % 20 equals floorMod(id, 20): id
        // 42 acts at ticks 2, 22, 42 and so on, and floorMod keeps negative ids in 0..19.
        Discovery d = discovery();
        if (d == null || owner == null) return;
        Player p = this.level().getPlayerByUUID(owner);
        // An owner who is missing, not a ServerPlayer, or more than 24 blocks away halts
        // navigation and skips all traits.
        if (!(p instanceof ServerPlayer sp) || p.distanceToSqr(this) > 24 * 24) { getNavigation().stop(); return; }
        // The follow, gather and garden traits trail the owner, approaching beyond 3 blocks and
        // stopping within.
        if (d.has("follow") || d.has("gather") || d.has("garden"))
            if (distanceToSqr(p) > 3 * 3) getNavigation().moveTo(p, 1.0); else getNavigation().stop();
        if (d.has("gather")) {
            // Takes item entities within 2 blocks of the hitbox that are alive and past their
            // pickup delay.
            for (ItemEntity drop : this.level().getEntitiesOfClass(ItemEntity.class, this.getBoundingBox().inflate(2), e -> e.isAlive() && !e.hasPickUpDelay())) {
                ItemStack original = drop.getItem().copy();
                ItemStack remaining = cargo.addItem(original);
                // addItem returns what did not fit: an unchanged count means nothing fit, an empty
                // result consumes the drop, and anything else leaves the remainder on the ground.
                if (remaining.getCount() == original.getCount()) continue;
                if (remaining.isEmpty()) drop.discard(); else drop.setItem(remaining);
            }
            // Within 3 blocks the cargo is handed over; Inventory.add takes from each stack in
            // place, so what the player cannot hold stays in the slot.
            if (distanceToSqr(p) < 3 * 3) for (int i = 0; i < cargo.getContainerSize(); i++) {
                ItemStack stack = cargo.getItem(i);
                if (!stack.isEmpty()) { sp.getInventory().add(stack); cargo.setChanged(); }
            }
        }
        // The method body runs once every 20 ticks, so the 20-tick window in each 200-tick cycle
        // heals the owner 1 point every 10 seconds, within 6 blocks.
        if (d.has("heal") && tickCount % 200 < 20 && distanceToSqr(p) < 6 * 6 && p.getHealth() < p.getMaxHealth())
            p.heal(1);
        // Runs once every 100 ticks: it scans a 7x3x7 box, skipping unloaded chunks and blocks the
        // owner may not interact with, and ages the first immature crop found by one stage.
        if (d.has("garden") && tickCount % 100 < 20) {
            for (BlockPos pos : BlockPos.betweenClosed(blockPosition().offset(-3, -1, -3), blockPosition().offset(3, 1, 3))) {
                if (!level().hasChunkAt(pos) || !level().mayInteract(p, pos)) continue;
                BlockState state = level().getBlockState(pos);
                if (!(state.getBlock() instanceof CropBlock crop) || crop.isMaxAge(state)) continue;
                level().setBlock(pos, crop.getStateForAge(crop.getAge(state) + 1), Block.UPDATE_ALL);
                level().levelEvent(1505, pos, 0); break;
            }
        }
    }

    /** Sneak-using an owned, calm creature with an empty hand picks it up as an item; its cargo is dropped. */
    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        var t = mobTraits();
        // Pickup requires the ownerPickup trait, a sneaking owner with an empty hand, a living
        // creature that was not already taken, no riders and no mount, no current hurt animation,
        // no live target, and more than 100 ticks since a mob last hurt it.
        if (t != null && t.ownerPickup() && player.isShiftKeyDown() && player.getItemInHand(hand).isEmpty()
                && ownedBy(player)
                && this.isAlive() && !deathProcessed && !isVehicle() && !isPassenger()
                && hurtTime == 0 && (getTarget() == null || !getTarget().isAlive())
                && (getLastHurtByMob() == null || tickCount - getLastHurtByMobTimestamp() > 100)) {
            if (!this.level().isClientSide()) {
                Discovery d = discovery();
                if (d == null) return InteractionResult.PASS;
                // Store the current health with the script state on the item.
                var saved = scriptState.copy();
                saved.putFloat("_ic_pickup_health", getHealth());
                ItemStack inSlot = Stacks.create(d); ScriptRuntime.state(inSlot, saved);
                // There must be a free slot or a stack with room, and add must also succeed;
                // otherwise the creature stays and the player is told to make room.
                boolean room = player.getInventory().getFreeSlot() >= 0
                    || player.getInventory().getSlotWithRemainingSpace(inSlot) >= 0;
                if (!room || !player.getInventory().add(inSlot)) {
                    NativeApi.message(player, Component.literal("Make room in your inventory to pick this creature up."), true);
                    return InteractionResult.FAIL;
                }
                // Marked before discard so remove() does not also refund the placing item.
                deathProcessed = true; deployedFrom = ItemStack.EMPTY;
                // The item carries only the script state, so the cargo is dropped as separate
                // items.
                dropCargo();
                this.discard();
            }
            return InteractionResult.SUCCESS;
        }
        Discovery d = discovery();
        // Non-Java programs respond only to their owner, while Java programs respond to anyone.
        if (d == null || d.program() == null || (!javaBehavior() && !ownedBy(player))) return super.mobInteract(player, hand);
        if (this.level().isClientSide()) return InteractionResult.SUCCESS;
        ServerPlayer serverPlayer = (ServerPlayer) player;
        // A Java program that ignores a main-hand use while the off hand holds an item gets a
        // second call with OFF_HAND.
        boolean handled = ScriptRuntime.entity("on_interact", this, serverPlayer, c -> c.hand = hand);
        if (!handled && javaBehavior() && hand == InteractionHand.MAIN_HAND && !player.getOffhandItem().isEmpty()) {
            handled = ScriptRuntime.entity("on_interact", this, serverPlayer, c -> c.hand = InteractionHand.OFF_HAND);
        }
        return handled ? InteractionResult.CONSUME : InteractionResult.PASS;
    }

    private void dropCargo() {
        // removeItemNoUpdate empties each slot as its stack is dropped.
        if (!(this.level() instanceof ServerLevel world)) return;
        for (int i = 0; i < cargo.getContainerSize(); i++)
            if (!cargo.getItem(i).isEmpty()) spawnAtLocation(world, cargo.removeItemNoUpdate(i));
    }

    /** Java can suppress or modify final damage before health changes. */
    @Override
    public boolean hurtServer(ServerLevel world, DamageSource source, float amount) {
        // A true result from the on_damage handler cancels the hit; otherwise the handler's amount
        // is used, so a handler that halves 6 passes on 3.
        if (javaBehavior() && !this.level().isClientSide()) {
            var context = ScriptRuntime.entityContext("on_damage", this, behaviorOwner());
            context.damageSource = source; context.amount = amount;
            if (dev.drasafen.runtime.JavaRuntime.invoke(this, context)) return false;
            amount = context.amount;
        }
        return super.hurtServer(world, source, amount);
    }

    private MobTraits mobTraits() {
        Discovery d = discovery();
        return d == null || d.traits() == null ? null : d.traits().mob();
    }
    /**
     * A loot table applies only in "vanilla" mode: an explicit table id comes first, then the
     * default table of a registered nativeType, and otherwise there is none.
     */
    private Optional<ResourceKey<LootTable>> discoveryLootTable() {
        MobTraits t = mobTraits();
        if (t == null || !"vanilla".equals(t.lootMode())) return Optional.empty();
        if (t.lootTable() != null) return Optional.of(ResourceKey.create(Registries.LOOT_TABLE, Identifier.parse(t.lootTable())));
        if (t.nativeType() != null) {
            Identifier id = Identifier.tryParse(t.nativeType());
            if (id != null && BuiltInRegistries.ENTITY_TYPE.containsKey(id))
                return BuiltInRegistries.ENTITY_TYPE.getValue(id).getDefaultLootTable();
        }
        return Optional.empty();
    }

    protected void dropFromLootTable(ServerLevel world, DamageSource source, boolean causedByPlayer) {
        MobTraits traits = mobTraits();
        if (traits == null) return;
        // "drops" hands over to MobLoot.explicit, "self" drops this creature's item carrying its
        // script state, and any other mode drops nothing.
        switch (traits.lootMode()) {
            case "vanilla" -> dropDiscoveryLoot(world, source, causedByPlayer);
            case "drops" -> MobLoot.explicit(this, traits);
            case "self" -> {
                Discovery d = discovery();
                if (d != null) { ItemStack stack = Stacks.create(d); ScriptRuntime.state(stack, scriptState); spawnAtLocation(world, stack); }
            }
            default -> {}
        }
    }
    private void dropDiscoveryLoot(ServerLevel world, DamageSource source, boolean causedByPlayer) {
        this.discoveryLootTable().ifPresent(key -> {
            LootParams.Builder builder = new LootParams.Builder(world)
                .withParameter(LootContextParams.THIS_ENTITY, this)
                .withParameter(LootContextParams.ORIGIN, this.position())
                .withParameter(LootContextParams.DAMAGE_SOURCE, source)
                .withOptionalParameter(LootContextParams.ATTACKING_ENTITY, source.getEntity())
                .withOptionalParameter(LootContextParams.DIRECT_ATTACKING_ENTITY, source.getDirectEntity());
            // The killer and their luck are added only for player-caused deaths where the last
            // attacking player can still be resolved.
            Player killer = EntityReference.getPlayer(this.lastHurtByPlayer, this.level());
            if (causedByPlayer && killer != null) builder.withParameter(LootContextParams.LAST_DAMAGE_PLAYER, killer).withLuck(killer.getLuck());
            world.getServer().reloadableRegistries().getLootTable(key)
                .getRandomItems(builder.create(LootContextParamSets.ENTITY), this.getLootTableSeed(), stack -> this.spawnAtLocation(world, stack));
        });
    }

    /** Runs once per entity; notifies Java programs and drops the cargo. */
    @Override
    public void die(DamageSource source) {
        // Guards against handling a death twice, and clearing deployedFrom stops the discard that
        // follows from refunding the placing item.
        if (deathProcessed) return;
        deathProcessed = true;
        deployedFrom = ItemStack.EMPTY;
        super.die(source);
        if (!this.level().isClientSide()) {
            // Runs after vanilla death handling; the context's other entity is the damage source's
            // entity, and the player argument is that entity only when it is a ServerPlayer.
            if (javaBehavior()) ScriptRuntime.entity("on_death", this,
                source.getEntity() instanceof ServerPlayer p ? p : null, c -> {
                    c.damageSource = source; c.other = source.getEntity(); });
            dropCargo();
        }
    }

    /**
     * Never despawns, whatever its distance from players.
     */
    public boolean removeWhenFarAway(double distance) { return false; }
}
