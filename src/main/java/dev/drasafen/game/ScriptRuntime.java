/*
 * Runs discovery behavior scripts for items, robot entities, discovery blocks and script bodies.
 * Each event goes to JavaRuntime when the program's apiVersion is 2, and otherwise to a Lua
 * program through LuaSandbox. For Lua, a short-lived Event captures the acting player, world,
 * origin and a mutable CompoundTag state. It hands the sandbox a table of game functions and a
 * context table. Item state lives under the stack's "ic_script" custom data and is written back
 * only when the event changed it, while entities, blocks and bodies pass their own scriptState
 * objects.
 */
package dev.drasafen.game;

import com.google.gson.JsonObject;
import com.mojang.serialization.JsonOps;

import dev.drasafen.DrasaFen;
import dev.drasafen.core.Discovery;
import dev.drasafen.core.LuaSandbox;
import dev.drasafen.runtime.BehaviorContext;
import dev.drasafen.runtime.JavaRuntime;
import dev.drasafen.runtime.LivePrograms;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Prediction;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.luaj.vm2.LuaError;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;

/**
 * Static entry points only, keyed by what owns the program: item stack, robot, block or spawned
 * body.
 */
public final class ScriptRuntime {
	/**
	 * Reads from a copy of the custom data, so callers may edit the returned tag without touching
	 * the stack; a missing component or key gives an empty compound.
	 */
	public static CompoundTag state(ItemStack stack) { return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().getCompoundOrEmpty("ic_script"); }
	/**
	 * Re-copies the current custom data and replaces only the "ic_script" entry with a copy of the
	 * state, so other custom data keys survive. Edits to a tag from the getter reach the stack
	 * only through this setter.
	 */
	public static void state(ItemStack stack, CompoundTag state) { CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag(); tag.put("ic_script", state.copy()); stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag)); }

	/**
	 * State of one Lua event run: the fixed inputs, the call and body-spawn counters, the body
	 * that fired it if any, and a cache of entities listed by nearby() during this event.
	 */
	private static final class Event {
		final Discovery d; final String event; final ServerPlayer actor; final ServerLevel world; final Vec3 origin; final CompoundTag state; final RobotEntity entity; final DiscoveryBlock.Data block; final LivingEntity hit; final double dt; int calls; int created; ScriptBodyEntity body; final Map<Integer, LivingEntity> nearby = new HashMap<>();
		/**
		 * The world comes from the actor, so a player is needed; the entity and block entry points
		 * return false for a null player before building an Event.
		 */
		Event(Discovery d, String event, ServerPlayer actor, Vec3 origin, CompoundTag state, RobotEntity entity, DiscoveryBlock.Data block, LivingEntity hit, double dt) { this.d=d; this.event=event; this.actor=actor; this.world=actor.level(); this.origin=origin; this.state=state; this.entity=entity; this.block=block; this.hit=hit; this.dt=dt; }
		// A script that failed once stays disabled; the error is kept in its state.
		boolean run() { if (state.contains("_ic_error")) return false; try { return LuaSandbox.invoke(d.program(), event, api(), context()); } catch (RuntimeException e) { String reason = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage(); if (reason.length() > 220) reason = reason.substring(0, 220); state.putString("_ic_error", reason); if (entity != null) entity.brake(); NativeApi.message(actor, Component.literal(d.readableName() + ": behavior stopped (" + reason + "). /ic script on the original item shows its source."), false); DrasaFen.LOGGER.warn("Discovery script {} {} stopped: {}", d.id(), event, reason); return false; } }
		/**
		 * Builds the snapshot the script reads. Body fields appear only when a body fired the
		 * event. On collision the velocity is the stored incoming vector; otherwise the per-tick
		 * delta is scaled by 20 to per-second, so 0.1 becomes 2.0. Rider controls read zero unless
		 * the actor rides this robot and the last input is at most 10 ticks old, so a stale key
		 * press stops driving.
		 */
		LuaTable context() { LuaTable c = new LuaTable(); c.set("dt", LuaValue.valueOf(dt)); c.set("tick", LuaValue.valueOf(world.getGameTime())); c.set("x", LuaValue.valueOf(origin.x)); c.set("y", LuaValue.valueOf(origin.y)); c.set("z", LuaValue.valueOf(origin.z)); c.set("sneak", LuaValue.valueOf(actor.isShiftKeyDown())); Vec3 look = actor.getLookAngle(); c.set("lookx", LuaValue.valueOf(look.x)); c.set("looky", LuaValue.valueOf(look.y)); c.set("lookz", LuaValue.valueOf(look.z)); if (body != null) { Vec3 v = body.contact != null ? body.incoming : body.getDeltaMovement().scale(20.0); c.set("age", body.tickCount); c.set("vx", LuaValue.valueOf(v.x)); c.set("vy", LuaValue.valueOf(v.y)); c.set("vz", LuaValue.valueOf(v.z)); c.set("collision", body.contact == null ? "none" : body.contact.getType() == HitResult.Type.BLOCK ? "block" : "entity"); c.set("nx", LuaValue.valueOf(body.normal.x)); c.set("ny", LuaValue.valueOf(body.normal.y)); c.set("nz", LuaValue.valueOf(body.normal.z)); } boolean riding = entity != null && actor.getVehicle() == entity; c.set("riding", LuaValue.valueOf(riding)); boolean fresh = riding && world.getGameTime() - entity.inputAt <= 10; c.set("forward", LuaValue.valueOf(fresh ? entity.inputForward : 0.0)); c.set("strafe", LuaValue.valueOf(fresh ? entity.inputStrafe : 0.0)); c.set("primary", LuaValue.valueOf(fresh && entity.inputPrimary)); c.set("secondary", LuaValue.valueOf(fresh && entity.inputSecondary)); c.set("jump", LuaValue.valueOf(fresh && entity.inputJump)); return c; }

		// Registers an API function; every call counts against the per-event budget.
		void function(LuaTable api, String name, Function<Varargs, LuaValue> fn) {
			// The counter is shared by every function of this Event and never reset, so the 33rd
			// call of any mix raises LuaError.
			api.set(name, new VarArgFunction() { public Varargs invoke(Varargs args) { if (++calls > 32) throw new LuaError("Too many game operations in one event"); return fn.apply(args); } });
		}

		/**
		 * A fresh table is built per event; each closure captures this Event, so counters, state
		 * and the nearby cache belong to this run alone.
		 */
		LuaTable api() {
			LuaTable api = new LuaTable();
			// Stored strings come back as strings and ByteTag as boolean, since set stores
			// booleans as bytes. Other numerics come back as doubles. A missing key returns the
			// second argument as default, so get("ammo", 5) gives 5 until set.
			function(api, "get", args -> { String k = key(args); Tag v = state.get(k); if (v instanceof StringTag s) return LuaValue.valueOf(s.value()); if (v instanceof ByteTag b) return LuaValue.valueOf(b.byteValue() != 0); if (v instanceof NumericTag n) return LuaValue.valueOf(n.doubleValue()); return args.arg(2); });
			function(api, "set", args -> {
				String k = key(args);
				// The 32-key cap counts only script keys, not the internal "_ic_" entries.
				// Overwriting an existing key is allowed even when full.
				if (!state.contains(k) && state.keySet().stream().filter(key -> !key.startsWith("_ic_")).count() >= 32) throw new LuaError("State has 32 keys");
				LuaValue v = args.arg(2);
				// Numbers outside ±1e12 and strings over 120 characters raise, as do nil and
				// tables, so set cannot delete a key.
				if (v.isboolean()) state.putBoolean(k, v.toboolean());
				else if (v.type() == LuaValue.TNUMBER) state.putDouble(k, number(v, -1.0E12, 1.0E12));
				else if (v.type() == LuaValue.TSTRING && v.tojstring().length() <= 120) state.putString(k, v.tojstring());
				else throw new LuaError("State values must be small primitives");
				return LuaValue.NIL;
			});
			// Works only in on_interact on a robot with no rider while the actor rides nothing;
			// returns whether startRiding succeeded.
			function(api, "mount", args -> LuaValue.valueOf(entity != null && event.equals("on_interact") && !entity.isVehicle() && !actor.isPassenger() && actor.startRiding(entity)));
			function(api, "drive", args -> {
				if (entity != null && event.equals("on_tick")) {
					// Out-of-range arguments raise instead of being clamped: first within ±12,
					// second within ±180.
					entity.drive(number(args.arg1(), -12.0, 12.0), number(args.arg(2), -180.0, 180.0));
				}
				return LuaValue.NIL;
			});
			// Scans a cube of side 2r+1 around the origin, with r truncated into 0..4, so at most
			// 729 positions. Unloaded chunks count as dry, and the scan returns on the first
			// water.
			function(api, "nearby_water", args -> { int r = (int) number(args.arg1(), 0.0, 4.0); BlockPos center = BlockPos.containing(origin); for (BlockPos p : BlockPos.betweenClosed(center.offset(-r,-r,-r), center.offset(r,r,r))) if (world.hasChunkAt(p) && world.getFluidState(p).is(FluidTags.WATER)) return LuaValue.TRUE; return LuaValue.FALSE; });
			function(api, "held_item", args -> LuaValue.valueOf(BuiltInRegistries.ITEM.getKey(actor.getMainHandItem().getItem()).toString()));
			// Both IDs are validated before anything changes. "minecraft:air" as remainder gives
			// nothing back.
			function(api, "exchange_item", args -> {
				Item expected = item(args.arg1());
				Item remainder = item(args.arg(2));
				ItemStack held = actor.getMainHandItem();
				// Passing air as the expected item always fails, so an empty hand cannot be
				// exchanged.
				if (expected == Items.AIR || !held.is(expected)) return LuaValue.FALSE;
				// Creative players keep the held item and get no remainder, yet the call still
				// reports true.
				if (!actor.isCreative()) {
					held.shrink(1);
					if (remainder != Items.AIR) actor.getInventory().placeItemBackInInventory(new ItemStack(remainder), Prediction.SERVER_ONLY);
				}
				return LuaValue.TRUE;
			});
			// The ray ignores fluids and stops at collision shapes; hit tells a block hit from a
			// miss. An unloaded position reports air.
			function(api, "raycast", args -> { BlockHitResult ray = ray(number(args.arg1(), 0.0, 16.0)); BlockPos p = ray.getBlockPos(); LuaTable out = new LuaTable(); out.set("x", p.getX()); out.set("y", p.getY()); out.set("z", p.getZ()); out.set("hit", LuaValue.valueOf(ray.getType() == HitResult.Type.BLOCK)); out.set("block", world.hasChunkAt(p) ? BuiltInRegistries.BLOCK.getKey(world.getBlockState(p).getBlock()).toString() : "minecraft:air"); return out; });
			// Only simple particle types are accepted, because no options can be given. Points are
			// three per block, capped at 32 and starting after the eye. A 5-block segment gives n
			// = 15, at fractions 1/15 through 15/15.
			function(api, "beam", args -> { Identifier id = id(args.arg1()); ParticleType<?> type = BuiltInRegistries.PARTICLE_TYPE.getValue(id); if (type instanceof SimpleParticleType particle) { Vec3 start = actor.getEyePosition(); Vec3 end = ray(number(args.arg(2), 0.0, 16.0)).getLocation(); Vec3 delta = end.subtract(start); int n = Math.min(32, Math.max(1, (int) (delta.length()*3))); for (int i = 1; i <= n; i++) { Vec3 p = start.add(delta.scale(i/(double)n)); world.sendParticles(particle,p.x,p.y,p.z,1,.025,.025,.025,.01); } return LuaValue.NIL; } throw new LuaError("Particle needs a simple vanilla ID"); });
			// Coordinates are absolute, but a center more than 20 blocks from the origin (squared
			// 400) returns 0. Radius 0 or 1 covers 1 or 27 blocks. Fire blocks are removed and lit
			// campfires doused and unlit. Then up to 16 burning living entities in the inflated
			// box are cleared, each only where editable; the count sums both.
			function(api, "extinguish", args -> { BlockPos p = new BlockPos((int)number(args.arg1(),-3.0E7,3.0E7),(int)number(args.arg(2),-2048.0,2048.0),(int)number(args.arg(3),-3.0E7,3.0E7)); int r=(int)number(args.arg(4),0.0,1.0); int count=0; if (Vec3.atCenterOf(p).distanceToSqr(origin) > 400) return LuaValue.ZERO; for (BlockPos at : BlockPos.betweenClosed(p.offset(-r,-r,-r),p.offset(r,r,r))) { if (!editable(at)) continue; BlockState s=world.getBlockState(at); if (s.getBlock() instanceof BaseFireBlock) { world.removeBlock(at,false); count++; } else if (s.getBlock() instanceof CampfireBlock && s.getValue(CampfireBlock.LIT)) { CampfireBlock.douse(actor, world, at, s); world.setBlock(at, s.setValue(CampfireBlock.LIT,false), Block.UPDATE_ALL); count++; } } for (LivingEntity e : world.getEntitiesOfClass(LivingEntity.class, new AABB(p).inflate(r), living -> living.isOnFire()).stream().limit(16).toList()) if (editable(e.blockPosition())) { e.clearFire(); count++; } return LuaValue.valueOf(count); });
			// Offsets are relative to the origin within ±8, truncated toward zero; unloaded
			// positions report air rather than being read.
			function(api, "block", args -> { BlockPos p = BlockPos.containing(origin).offset((int)number(args.arg1(),-8.0,8.0),(int)number(args.arg(2),-8.0,8.0),(int)number(args.arg(3),-8.0,8.0)); return LuaValue.valueOf(world.hasChunkAt(p) ? BuiltInRegistries.BLOCK.getKey(world.getBlockState(p).getBlock()).toString() : "minecraft:air"); });
			// At most one body per event, never from inside a body, and at most 24 per owner nearby.
			function(api, "create_body", args -> { if (body != null || created++ >= 1) return LuaValue.ZERO; Vec3 velocity = new Vec3(number(args.arg1(),-40.0,40.0), number(args.arg(2),-40.0,40.0), number(args.arg(3),-40.0,40.0)); if (world.getEntitiesOfClass(ScriptBodyEntity.class, actor.getBoundingBox().inflate(128), e -> e.getOwner() == actor).size() >= 24) return LuaValue.ZERO; ScriptBodyEntity next = DrasaFen.SCRIPT_BODY.create(world, EntitySpawnReason.TRIGGERED); if (next == null) return LuaValue.ZERO; next.configure(d, actor, state); next.setPos(entity == null && block == null ? actor.getEyePosition().add(0,-.1,0) : origin.add(0,.5,0)); next.velocity(velocity); return world.addFreshEntity(next) ? LuaValue.valueOf(next.getId()) : LuaValue.ZERO; });
			// A body that is not the script's own is silently ignored; a target that is neither
			// "self" nor an integer raises.
			function(api, "velocity", args -> { ScriptBodyEntity b = bodyTarget(args.arg1()); if (b != null) b.velocity(new Vec3(number(args.arg(2),-40.0,40.0), number(args.arg(3),-40.0,40.0), number(args.arg(4),-40.0,40.0))); return LuaValue.NIL; });
			// Same targeting rules as velocity: discards only the firing body or an owned body of
			// this discovery within range.
			function(api, "remove", args -> { ScriptBodyEntity b = bodyTarget(args.arg1()); if (b != null) b.discard(); return LuaValue.NIL; });
			// Lists up to 12 living, non-spectator entities inside the sphere, nearest first, as a
			// 1-based array. Each id is cached so heal, damage and effect can target it by number
			// later in this event.
			function(api, "nearby", args -> { double radius=number(args.arg1(),0.0,8.0); LuaTable list = new LuaTable(); int i=1; for (LivingEntity e : world.getEntitiesOfClass(LivingEntity.class, new AABB(origin, origin).inflate(radius), living -> living.isAlive() && !living.isSpectator() && living.distanceToSqr(origin) <= radius*radius).stream().sorted(Comparator.comparingDouble(living -> living.distanceToSqr(origin))).limit(12).toList()) { nearby.put(e.getId(), e); LuaTable entry=new LuaTable(); entry.set("target", e.getId()); entry.set("user", LuaValue.valueOf(e == actor)); entry.set("x", LuaValue.valueOf(e.getX())); entry.set("y", LuaValue.valueOf(e.getY())); entry.set("z", LuaValue.valueOf(e.getZ())); entry.set("health", LuaValue.valueOf(e.getHealth())); list.set(i++, entry); } return list; });
			// Types needing options are built by parsing JSON with the ID and a color, defaulting
			// to the art's color(1). The alpha byte is forced on, so 0x3366FF becomes 0xFF3366FF.
			// Types needing other parameters fail to parse and raise. Particles appear 0.1 above
			// the origin.
			function(api, "particles", args -> { Identifier particleId = id(args.arg1()); if (!BuiltInRegistries.PARTICLE_TYPE.containsKey(particleId)) throw new LuaError("Unknown particle"); ParticleType<?> type = BuiltInRegistries.PARTICLE_TYPE.getValue(particleId); ParticleOptions particle; if (type instanceof SimpleParticleType simple) particle = simple; else { JsonObject options = new JsonObject(); options.addProperty("type", particleId.toString()); int rgb = args.arg(4).isnil() ? d.art().color(1) : (int) number(args.arg(4), 0.0, 16777215.0); options.addProperty("color", rgb | 0xff000000); particle = ParticleTypes.CODEC.parse(JsonOps.INSTANCE, options).result().orElseThrow(() -> new LuaError("Particle requires unsupported parameters")); } int count=(int)number(args.arg(2),1.0,64.0); double spread=number(args.arg(3),0.0,8.0); world.sendParticles(particle,origin.x,origin.y+.1,origin.z,count,spread,spread,spread,0.0); return LuaValue.NIL; });
			// Heals only a target that passed target()'s filters, by 0 to 20.
			function(api, "heal", args -> { LivingEntity e=target(args.arg1()); if (e != null) e.heal((float) number(args.arg(2),0.0,20.0)); return LuaValue.NIL; });
			// Another player is hurt only if the actor may harm them. The damage counts as the
			// actor's player attack, 0 to 20.
			function(api, "damage", args -> { LivingEntity e=target(args.arg1()); if (e != null && (!(e instanceof ServerPlayer other) || (other == actor || actor.canHarmPlayer(other)))) e.hurtServer(world, world.damageSources().playerAttack(actor), (float) number(args.arg(2),0.0,20.0)); return LuaValue.NIL; });
			// The effect ID must resolve even if the target was filtered out. Duration is in
			// seconds, so 2.5 becomes 50 ticks, and amplifier 0 to 3 is truncated. Beneficial
			// effects skip the player-harm check.
			function(api, "effect", args -> { LivingEntity e=target(args.arg1()); Holder.Reference<MobEffect> effect = BuiltInRegistries.MOB_EFFECT.get(id(args.arg(2))).orElseThrow(() -> new LuaError("Unknown status effect")); if (e != null && (effect.value().isBeneficial() || !(e instanceof ServerPlayer other) || (other == actor || actor.canHarmPlayer(other)))) e.addEffect(new MobEffectInstance(effect, (int)(20*number(args.arg(3),0.05,60.0)), (int)number(args.arg(4),0.0,3.0)), actor); return LuaValue.NIL; });
			function(api, "extinguish_entity", args -> { LivingEntity e=target(args.arg1()); if (e != null) e.clearFire(); return LuaValue.NIL; });
			// Only in block events; the argument must be boolean. A change sets POWERED and
			// SWITCHED and then notifies neighbors; an unchanged state does nothing.
			function(api, "power", args -> { if (block != null && editable(block.getBlockPos())) { BlockState s=block.getBlockState(); boolean powered=args.arg1().checkboolean(); if (s.getValue(DiscoveryBlock.POWERED) != powered) { world.setBlock(block.getBlockPos(), s.setValue(DiscoveryBlock.POWERED,powered).setValue(DiscoveryBlock.SWITCHED,true),Block.UPDATE_ALL); world.updateNeighborsAt(block.getBlockPos(), s.getBlock()); } } return LuaValue.NIL; });
			// Light level 0 to 12, truncated, written only when it differs from the current block
			// state.
			function(api, "light", args -> { if (block != null && editable(block.getBlockPos())) { int light=(int)number(args.arg1(),0.0,12.0); BlockState s=block.getBlockState(); if (s.getValue(DiscoveryBlock.LIGHT) != light) world.setBlock(block.getBlockPos(), s.setValue(DiscoveryBlock.LIGHT,light),Block.UPDATE_ALL); } return LuaValue.NIL; });
			// A null player excludes no listener. Volume must be 0 to 1 and pitch 0.5 to 2.
			function(api, "sound", args -> { Identifier id=id(args.arg1()); if (!BuiltInRegistries.SOUND_EVENT.containsKey(id)) throw new LuaError("Unknown sound"); world.playSound(null, BlockPos.containing(origin), BuiltInRegistries.SOUND_EVENT.getValue(id), SoundSource.PLAYERS, (float)number(args.arg(2),0.0,1.0), (float)number(args.arg(3),0.5,2.0)); return LuaValue.NIL; });
			// HUD messages are throttled to one every 10 ticks.
			function(api, "hud", args -> { String text=args.arg1().checkjstring(); if (text.length() > 120) throw new LuaError("HUD text too long"); if ((entity == null || actor.getVehicle() == entity || event.equals("on_interact")) && world.getGameTime() - state.getLongOr("_ic_hud", 0) >= 10) { NativeApi.message(actor, Component.literal(text), true); state.putLong("_ic_hud", world.getGameTime()); } return LuaValue.NIL; });
			return api;
		}

		/**
		 * Keys must be non-blank and at most 32 characters, and must avoid the "_ic_" prefix that
		 * holds runtime bookkeeping such as errors and HUD timing.
		 */
		String key(Varargs args) { String k=args.arg1().checkjstring(); if (k.isBlank() || k.length()>32 || k.startsWith("_ic_")) throw new LuaError("Invalid state key"); return k; }
		/**
		 * A position counts only if its chunk is loaded, it lies inside the world border, the
		 * actor may interact there and the actor may build.
		 */
		boolean editable(BlockPos p) { return world.hasChunkAt(p) && world.getWorldBorder().isWithinBounds(p) && world.mayInteract(actor,p) && actor.mayBuild(); }
		/**
		 * Casts from the actor's eyes along the look vector, stopping at collision shapes and
		 * passing through fluids.
		 */
		BlockHitResult ray(double distance) { Vec3 start=actor.getEyePosition(); return world.clip(new ClipContext(start,start.add(actor.getLookAngle().scale(distance)),ClipContext.Block.COLLIDER,ClipContext.Fluid.NONE,actor)); }
		/**
		 * "self" yields the firing body, or null outside body events. A numeric ID must name a
		 * body owned by the actor for this discovery and within 64 blocks (4096 squared).
		 */
		ScriptBodyEntity bodyTarget(LuaValue value) { if (value.type() == LuaValue.TSTRING && value.tojstring().equals("self")) return body; Entity e=world.getEntity(value.checkint()); return e instanceof ScriptBodyEntity b && b.ownedBy(actor, d.id()) && b.distanceToSqr(actor) < 4096 ? b : null; }
		/**
		 * Numbers resolve only through this event's nearby cache; "user" and "hit" name the actor
		 * and the hit entity, and other strings raise. The result must be alive, in this world and
		 * editable, and within 10 blocks of the origin unless it is the actor.
		 */
		LivingEntity target(LuaValue value) { LivingEntity entity = value.type() == LuaValue.TNUMBER ? nearby.get(value.checkint()) : switch (value.checkjstring()) { case "user" -> actor; case "hit" -> hit; default -> throw new LuaError("Unknown target"); }; return entity != null && entity.isAlive() && entity.level() == world && (entity == actor || entity.distanceToSqr(origin) < 100) && editable(entity.blockPosition()) ? entity : null; }
	}

	/**
	 * Does nothing during DreamTrials. The script works on a copied state, and the stack is
	 * rewritten only if the state differs from the snapshot taken before the run.
	 */
	public static boolean item(String event, ItemStack stack, ServerPlayer player, LivingEntity hit, double dt) { if (DreamTrials.active(player)) return false; dev.drasafen.core.Discovery d = LivePrograms.item(stack, player.level()); if (d == null || d.program() == null) return false; CompoundTag state = state(stack); CompoundTag before = state.copy(); boolean handled = d.program().apiVersion() == 2 ? JavaRuntime.invoke(stack, new BehaviorContext(event, d, player.level(), player, state, stack, null, null, null, hit, player.position(), dt)) : new Event(d, event, player, player.position(), state, null, null, hit, dt).run(); if (!state.equals(before)) state(stack, state); return handled; }
	/**
	 * Convenience overload that adds no extra context details.
	 */
	public static boolean entity(String event, RobotEntity entity, ServerPlayer player) { return entity(event, entity, player, c -> {}); }
	/**
	 * The details consumer applies only to version 2 programs. The Lua path requires a player and
	 * uses dt 0.05, one tick.
	 */
	public static boolean entity(String event, RobotEntity entity, ServerPlayer player, Consumer<BehaviorContext> details) { dev.drasafen.core.Discovery d = entity.discovery(); if (d == null || d.program() == null) return false; if (d.program().apiVersion() == 2) { BehaviorContext c = entityContext(event, entity, player); details.accept(c); return JavaRuntime.invoke(entity, c); } return player != null && new Event(d, event, player, entity.position(), entity.scriptState, entity, null, null, .05).run(); }
	/**
	 * setChanged runs after either path so script state edits on the block are saved. The Lua path
	 * uses dt 0.2.
	 */
	public static boolean block(String event, DiscoveryBlock.Data block, ServerPlayer player) { if (block.discovery.program().apiVersion() == 2) { boolean handled = JavaRuntime.invoke(block, blockContext(event, block, player)); block.setChanged(); return handled; } if (player == null) return false; boolean handled = new Event(block.discovery, event, player, Vec3.atCenterOf(block.getBlockPos()), block.scriptState, null, block, null, .2).run(); block.setChanged(); return handled; }
	/**
	 * Setting callback.body makes context() add motion and collision fields and makes create_body
	 * refuse to spawn.
	 */
	public static void body(String event, ScriptBodyEntity body, ServerPlayer player, LivingEntity hit) { if (body.discovery().program().apiVersion() == 2) { JavaRuntime.invoke(body, new BehaviorContext(event, body.discovery(), (ServerLevel)body.level(), player, body.scriptState, body.getItem(), null, null, body, hit, body.position(), .05)); return; } Event callback = new Event(body.discovery(), event, player, body.position(), body.scriptState, null, null, hit, .05); callback.body = body; callback.run(); }
	/**
	 * Robot context with no item stack and dt 0.05, exposed for callers that fill in details
	 * before invoking.
	 */
	public static BehaviorContext entityContext(String event, RobotEntity entity, ServerPlayer player) { return new BehaviorContext(event, entity.discovery(), (ServerLevel)entity.level(), player, entity.scriptState, ItemStack.EMPTY, entity, null, null, null, entity.position(), .05); }
	/**
	 * Block context centered on the block, with no item stack and dt 0.05.
	 */
	public static BehaviorContext blockContext(String event, DiscoveryBlock.Data block, ServerPlayer player) { return new BehaviorContext(event, block.discovery, (ServerLevel)block.getLevel(), player, block.scriptState, ItemStack.EMPTY, null, block, null, null, Vec3.atCenterOf(block.getBlockPos()), .05); }
	/**
	 * Only version 2 programs run here; Lua items return false. The consumer can fill context
	 * fields before the call, and state is saved back only when changed.
	 */
	public static boolean itemEvent(String event, ItemStack stack, ServerPlayer player, Consumer<BehaviorContext> details) { if (DreamTrials.active(player)) return false; dev.drasafen.core.Discovery d = LivePrograms.item(stack, player.level()); if (d == null || d.program() == null || d.program().apiVersion() != 2) return false; CompoundTag state = state(stack); CompoundTag before = state.copy(); BehaviorContext c = new BehaviorContext(event, d, player.level(), player, state, stack, null, null, null, null, player.position(), .05); details.accept(c); boolean handled = JavaRuntime.invoke(stack, c); if (!state.equals(before)) state(stack, state); return handled; }
	/**
	 * Non-numbers raise through checkdouble. NaN, infinities and out-of-range values raise instead
	 * of being clamped.
	 */
	private static double number(LuaValue value, double low, double high) { double n=value.checkdouble(); if (!Double.isFinite(n) || n < low || n > high) throw new LuaError("API number outside allowed range"); return n; }
	/**
	 * Only the minecraft namespace is accepted; an ID without a namespace parses into it.
	 */
	private static Identifier id(LuaValue value) { Identifier id=Identifier.tryParse(value.checkjstring()); if (id == null || !id.getNamespace().equals("minecraft")) throw new LuaError("Use a vanilla registry ID"); return id; }
	/**
	 * Unknown item IDs raise instead of falling back to air.
	 */
	private static Item item(LuaValue value) { Identifier id=id(value); if (!BuiltInRegistries.ITEM.containsKey(id)) throw new LuaError("Unknown item"); return BuiltInRegistries.ITEM.getValue(id); }
	private ScriptRuntime() {}
}
