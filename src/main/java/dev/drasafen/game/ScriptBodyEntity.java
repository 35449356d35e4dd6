/*
 * A projectile-shaped body whose movement and collision response are driven by script exports. On
 * each server tick it picks up the current program from LivePrograms. It discards itself when its
 * age, owner or error checks fail, runs on_body_tick, and then steps along its delta movement. On
 * a hit it moves to the contact point, stops, and runs on_body_collision with contact, incoming
 * and normal filled in for that call. Visual settings travel as synched entity data so clients see
 * them. scriptState is saved with the entity, and its keys starting with _ic_ are reserved for
 * internal markers such as _ic_error.
 */
package dev.drasafen.game;

import dev.drasafen.DrasaFen;
import dev.drasafen.core.Discovery;
import dev.drasafen.runtime.BehaviorHost;
import dev.drasafen.runtime.LivePrograms;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ItemSupplier;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** A projectile-shaped body driven by its program's on_body_tick and on_body_collision exports. */
public final class ScriptBodyEntity extends Projectile implements ItemSupplier,
		BehaviorHost {
	/**
	 * Program module attached through the BehaviorHost accessors; it lives only in memory and is
	 * not written by addAdditionalSaveData.
	 */
	private Object javaModule;
	public Object drasafen$getModule() { return javaModule; }
	public void drasafen$setModule(Object module) { javaModule = module; }

	/**
	 * Any change to ITEM clears the cached discovery in onSyncedDataUpdated, so discovery()
	 * re-resolves from the new item.
	 */
	private static final EntityDataAccessor<ItemStack> ITEM =
			SynchedEntityData.defineId(ScriptBodyEntity.class, EntityDataSerializers.ITEM_STACK);
	private static final EntityDataAccessor<String> VISUAL_ROLE =
			SynchedEntityData.defineId(ScriptBodyEntity.class, EntityDataSerializers.STRING);
	/**
	 * Starts true; setVisualRole and setVisualItem both clear it.
	 */
	private static final EntityDataAccessor<Boolean> COPY_SOURCE =
			SynchedEntityData.defineId(ScriptBodyEntity.class, EntityDataSerializers.BOOLEAN);
	private static final EntityDataAccessor<ItemStack> VISUAL_ITEM =
			SynchedEntityData.defineId(ScriptBodyEntity.class, EntityDataSerializers.ITEM_STACK);
	private static final EntityDataAccessor<Boolean> VELOCITY_ALIGNED =
			SynchedEntityData.defineId(ScriptBodyEntity.class, EntityDataSerializers.BOOLEAN);
	/**
	 * Merged from configure and from saved data; tick checks it for _ic_error right after the tick
	 * hook.
	 */
	public final CompoundTag scriptState = new CompoundTag();
	private Discovery discovery;
	/** Set only while the on_body_collision call runs; null otherwise. */
	public HitResult contact;
	/** Velocity in blocks per second at the last collision. */
	public Vec3 incoming = Vec3.ZERO;
	/** Face direction of a hit block, or the reversed movement direction for other hits. */
	public Vec3 normal = Vec3.ZERO;

	public ScriptBodyEntity(EntityType<? extends ScriptBodyEntity> type, Level world) {
		super(type, world);
		// With gravity off, each tick's step is exactly the current delta movement.
		setNoGravity(true);
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		// readAdditionalSaveData falls back to these same defaults when saved values are missing
		// or invalid.
		builder.define(ITEM, ItemStack.EMPTY);
		builder.define(VISUAL_ROLE, "projectile");
		builder.define(COPY_SOURCE, true);
		builder.define(VISUAL_ITEM, ItemStack.EMPTY);
		builder.define(VELOCITY_ALIGNED, false);
	}

	/** The stored discovery item. */
	@Override
	public ItemStack getItem() { return getEntityData().get(ITEM); }

	@Override
	public void onSyncedDataUpdated(EntityDataAccessor<?> data) {
		super.onSyncedDataUpdated(data);
		// Also runs on clients when the item syncs, so both sides drop a stale cached discovery.
		if (ITEM.equals(data)) discovery = null;
	}

	/** The discovery, resolved lazily from the stored item. */
	public Discovery discovery() { if (discovery == null) discovery = Stacks.definition(getItem()); return discovery; }

	/**
	 * Accepts 1 to 48 characters from lowercase letters, digits, underscore, dot, colon and
	 * hyphen; "spark:blue" passes, while "Spark", null or a 49-character string throws.
	 */
	public static String checkedVisualRole(String role) {
		if (role == null || !role.matches("[a-z0-9_.:-]{1,48}"))
			throw new IllegalArgumentException("Visual role must be 1..48 lowercase letters, digits or _ . : -");
		return role;
	}
	public String visualRole() { return getEntityData().get(VISUAL_ROLE); }
	/** Storing a role explicitly leaves copy mode. */
	public void setVisualRole(String role) { getEntityData().set(VISUAL_ROLE, checkedVisualRole(role)); getEntityData().set(COPY_SOURCE, false); }
	public boolean copiesSourceVisual() { return getEntityData().get(COPY_SOURCE); }
	/** A copy of the visual item; empty if none is set. */
	public ItemStack visualItem() { return getEntityData().get(VISUAL_ITEM).copy(); }
	/**
	 * The check runs first, so an invalid stack throws before either value changes.
	 */
	public void setVisualItem(ItemStack stack) {
		getEntityData().set(VISUAL_ITEM, checkedVisualItem(stack));
		getEntityData().set(COPY_SOURCE, false);
	}
	/**
	 * A null or empty stack becomes EMPTY; otherwise a stack of 16 becomes a one-item copy. It is
	 * rejected if it resolves to a discovery, is one of the mod's own items, or encodes to more
	 * than 8192 characters.
	 */
	private ItemStack checkedVisualItem(ItemStack stack) {
		if (stack == null || stack.isEmpty()) return ItemStack.EMPTY;
		ItemStack copy = stack.copyWithCount(1);
		if (Stacks.definition(copy) != null || DrasaFen.ITEMS.containsValue(copy.getItem()) ||
				NativeApi.saveStack(copy, registryAccess()).toString().length() > 8192)
			throw new IllegalArgumentException("Visual item must be a non-discovery item with at most 8192 encoded characters");
		return copy;
	}
	public boolean velocityAligned() { return getEntityData().get(VELOCITY_ALIGNED); }
	public void setVelocityAligned(boolean aligned) { getEntityData().set(VELOCITY_ALIGNED, aligned); }

	/**
	 * The owner set here is what tick checks every tick; the given state is merged into any
	 * existing scriptState.
	 */
	public void configure(Discovery d, ServerPlayer owner, CompoundTag state) {
		discovery = d; getEntityData().set(ITEM, Stacks.create(d)); setOwner(owner);
		// Internal _ic_* keys are never taken over from the given state.
		scriptState.merge(state);
		for (String k : state.keySet()) if (k.startsWith("_ic_")) scriptState.remove(k);
	}

	/** True if the player owns this body and its discovery has the given id. */
	boolean ownedBy(ServerPlayer player, String id) {
		// Owner is compared by reference; a body without a discovery never matches.
		return getOwner() == player && discovery() != null && discovery().id().equals(id);
	}

	/** Sets the velocity, given in blocks per second. */
	void velocity(Vec3 blocksPerSecond) {
		// Converts at 20 ticks per second, so (10, 0, 0) becomes 0.5 blocks per tick; syncVelocity
		// asks for the new motion to be sent to clients.
		setDeltaMovement(blocksPerSecond.scale(1.0 / 20.0));
		syncVelocity = true;
	}

	@Override public void tick() {
		super.tick();
		if (level().isClientSide()) return;
		// The discovery object is compared by identity. A new one replaces the item and clears
		// _ic_error so the updated program starts without the old error. The lifetime check below
		// discards bodies more than 64 blocks from their owner, since 4096 is 64 squared.
		Discovery latest = LivePrograms.current((ServerLevel)level(), discovery());
		if (latest != discovery()) { discovery = latest; getEntityData().set(ITEM, Stacks.create(latest)); scriptState.remove("_ic_error"); }
		// Bodies live at most 600 ticks and only while their owner is online and nearby.
		if (tickCount > 600 || !(getOwner() instanceof ServerPlayer owner) || !owner.isAlive() ||
				owner.hasDisconnected() || owner.level() != level() || distanceToSqr(owner) > 4096 ||
				discovery() == null) { discard(); return; }
		// The tick hook gets no hit entity; it may discard the body or set _ic_error, and the next
		// two lines check for both.
		ScriptRuntime.body("on_body_tick", this, owner, null);
		if (isRemoved()) return;
		if (scriptState.contains("_ic_error")) { discard(); return; }
		Vec3 movement = getDeltaMovement();
		// A body at rest does not move.
		if (movement.lengthSqr() < 1.0E-10) return;
		// Ignores the owner and every other script body, so bodies pass through one another.
		HitResult result = ProjectileUtil.getHitResultOnMoveVector(this,
				entity -> entity != getOwner() && !(entity instanceof ScriptBodyEntity) && canHitEntity(entity));
		// With no hit, the body advances by one full step.
		if (result.getType() == HitResult.Type.MISS) { setPos(position().add(movement)); return; }
		// Moving (0, -0.5, 0) per tick into a block's top face gives incoming (0, -10, 0) and
		// normal (0, 1, 0).
		contact = result; incoming = movement.scale(20.0); normal = result instanceof BlockHitResult b
				? Vec3.atLowerCornerOf(b.getDirection().getUnitVec3i()) : movement.normalize().scale(-1.0);
		// Backs off 0.02 blocks along the normal so the next tick starts outside the surface.
		setPos(result.getLocation().add(normal.scale(0.02)));
		// Stop the body before the collision handler runs.
		velocity(Vec3.ZERO);
		// Only living entities are passed as the hit; block hits and non-living entities pass
		// null.
		LivingEntity hit = result instanceof EntityHitResult e && e.getEntity() instanceof LivingEntity living ? living : null;
		ScriptRuntime.body("on_body_collision", this, owner, hit); contact = null;
	}

	@Override protected void addAdditionalSaveData(ValueOutput nbt) {
		// ScriptAge keeps tickCount, so the 600-tick limit counts on across reloads; the visual
		// item is written only when it is non-empty.
		super.addAdditionalSaveData(nbt); nbt.store("Item", ItemStack.CODEC, getItem());
		nbt.store("ScriptState", CompoundTag.CODEC, scriptState); nbt.putInt("ScriptAge", tickCount);
		nbt.putString("VisualRole", visualRole()); nbt.putBoolean("CopySourceVisual", copiesSourceVisual());
		nbt.putBoolean("VelocityAligned", velocityAligned()); ItemStack visual = visualItem();
		if (!visual.isEmpty()) nbt.store("VisualItem", ItemStack.CODEC, visual);
	}

	@Override protected void readAdditionalSaveData(ValueInput nbt) {
		// discovery is cleared so it resolves from the loaded item. A bad role falls back to
		// "projectile", and a rejected visual item becomes empty instead of failing the load.
		super.readAdditionalSaveData(nbt); getEntityData().set(ITEM, nbt.read("Item", ItemStack.CODEC).orElse(ItemStack.EMPTY));
		discovery = null; scriptState.merge(nbt.read("ScriptState", CompoundTag.CODEC).orElseGet(CompoundTag::new));
		tickCount = nbt.getIntOr("ScriptAge", 0); String role = nbt.getStringOr("VisualRole", "");
		getEntityData().set(VISUAL_ROLE, role.matches("[a-z0-9_.:-]{1,48}") ? role : "projectile");
		getEntityData().set(COPY_SOURCE, nbt.getBooleanOr("CopySourceVisual", true));
		getEntityData().set(VELOCITY_ALIGNED, nbt.getBooleanOr("VelocityAligned", false));
		try { getEntityData().set(VISUAL_ITEM, checkedVisualItem(nbt.read("VisualItem", ItemStack.CODEC).orElse(ItemStack.EMPTY))); }
		catch (IllegalArgumentException invalid) { getEntityData().set(VISUAL_ITEM, ItemStack.EMPTY); }
	}
}
