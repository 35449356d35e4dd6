/*
 * Supplies the two inputs for generating a persistent world mod: a JSON schema that fixes the
 * shape of the reply, and the instruction text sent with it. schema() parses a literal schema and
 * returns the result of passing it through CreationLimits.sourceSchema. instructions() returns a
 * fixed text block followed by the sections from ScriptedDesign.worldTools(),
 * JavaSignatures.common() and ScriptedDesign.clientContract(), in that order. The field names the
 * text asks for (title, summary, instructions, source, clientSource, hooks) are the schema's
 * required keys, and the hook format the text describes matches the schema's hook items. An edit
 * to either side should be mirrored in the other.
 */
package dev.drasafen.core;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/** API prompt and strict structured-output schema for persistent world behavior generation. */
public final class WorldRuleContract {

	/**
	 * Builds a new schema on every call by re-parsing the literal, so callers can change the
	 * returned object without affecting later calls. Every object level sets additionalProperties
	 * to false, and every property is listed in required. Values that may be absent are therefore
	 * nullable instead of optional: clientSource is string or null, and a hook's parameters is
	 * null or a string array. A reply always carries all six top-level keys and all four keys per
	 * hook.
	 */
	public static JsonObject schema() {
		// Bounds enforced here: title 60, summary 300 and instructions 400 characters; at most 12
		// hooks, each with at most 12 parameter type names; "at" limited to head or return, the
		// only two positions the instruction text offers.
		return CreationLimits.sourceSchema(JsonParser.parseString("""
			{"type":"object","additionalProperties":false,"properties":{
			"title":{"type":"string","maxLength":60},"summary":{"type":"string","maxLength":300},"instructions":{"type":"string","maxLength":400},
			"source":{"type":"string"},"clientSource":{"type":["string","null"]},
			"hooks":{"type":"array","maxItems":12,"items":{"type":"object","additionalProperties":false,"properties":{
			  "className":{"type":"string"},"method":{"type":"string"},
			  "parameters":{"anyOf":[{"type":"null"},{"type":"array","maxItems":12,"items":{"type":"string"}}]},
			  "at":{"type":"string","enum":["head","return"]}},"required":["className","method","parameters","at"]}}},
			"required":["title","summary","instructions","source","clientSource","hooks"]}
			""").getAsJsonObject());
	}

	/**
	 * Returns the complete instruction string. The hook description in the text (className,
	 * method, parameters null unless overloaded, at head or return) follows the hook item schema
	 * in schema(), so a change to one needs the same change in the other. The three appended
	 * sections are joined directly with no separator, so any spacing between them comes from their
	 * own text.
	 */
	public static String instructions() {
		// In this text block a trailing backslash suppresses the line break. Each paragraph
		// therefore becomes one long line, and a new line starts only where a source line lacks
		// the backslash. The shared leading indentation is stripped. The worked figures in the
		// SCALE paragraph follow its own formula 14 x power + 1: creeper power 3 gives 14*3+1 = 43
		// and TNT power 4 gives 14*4+1 = 57. The input mask values are distinct powers of two (1
		// to 64), one bit per input.
		return """
			WORLD MOD. You write Java that changes the running Minecraft 26.3 game (Fabric, official Mojang names) \
			for everyone in this world, live, without a restart. It is installed the moment it compiles. \
			Implement the request fully and literally: "all zombies fly" means every zombie, already loaded and future, \
			really flies and still hunts players. You have the real server and client APIs; there is no list of prefab effects.
			Return JSON: title (short name), summary (what now behaves differently, one or two sentences), \
			instructions (what players do or notice; empty if nothing), source (the Rule class), \
			clientSource (null, or a Visual class when players need HUD, sounds, rendering, camera effects or new key handling), \
			hooks (live patches of game methods, empty when events are enough).
			SOURCE: imports plus public class Rule implements dev.drasafen.runtime.WorldBehavior \
			{ public boolean onEvent(dev.drasafen.runtime.WorldContext c) throws Exception { ... } }. No package declaration. \
			Helper methods, nested classes, records and algorithms are fine. Instance fields live while this code is loaded and reset \
			on reload or restart: persist what matters in c.state (NBT, saved with the world) or on entities \
			(entity.addTag/getTags, persistent). No static mutable state.
			WorldContext fields: String event; MinecraftServer server; ServerLevel world (where the event happened; the overworld for \
			on_init, on_reload, on_tick); ServerPlayer player (nullable); Entity entity (nullable, the entity the event is about); \
			CompoundTag state; long tick; double dt. Writable details: Entity other; BlockPos pos; BlockState blockState; Direction side; \
			InteractionHand hand; ItemStack stack; DamageSource damageSource; float amount; String action, message; CompoundTag data.
			WorldContext methods: subscribe(String entityTypeId) e.g. "minecraft:zombie", or "*" for every entity; \
			subscribe(EntityType<?>) and unsubscribe(EntityType<?>); down(ServerPlayer player,int mask) reads held input \
			ATTACK=1 USE=2 R=4 G=8 JUMP=16 SNEAK=32 SPRINT=64; \
			visual(String channel,CompoundTag payload,Vec3 position,int ticks,double radius) sends a transient message to the clientSource of nearby players; \
			sound(String name,Vec3 position,float volume,float pitch) plays a vanilla sound id ("minecraft:entity.generic.explode") or a sound your clientSource defined; \
			broadcast(String text) messages every player.
			EVENTS. Return true only to cancel where stated, otherwise false.
			on_init once when the mod is installed and after every server start; on_reload after a revision replaced the code. \
			Subscribe entity types here, and apply changes to entities that are ALREADY loaded: for(ServerLevel w:c.server.getAllLevels())for(Entity e:w.getAllEntities()){...}.
			on_tick every server tick (20 per second). Keep it cheap: iterate players or a few tracked entities, not every block or entity each tick.
			on_entity_load any entity added to or loaded into a world (spawned, chunk loaded, player joined); entity set. \
			Modify mobs as they appear: attributes, NoGravity, equipment, names, tags. Do not spawn or remove entities inside this event; \
			queue that work in an instance list and do it in on_tick.
			on_entity_tick every tick for each loaded entity of a subscribed type; entity set; budget 3 ms per call, so keep it O(1).
			on_damage before any living entity takes damage on the server; entity is the victim, damageSource, amount, other is the attacker. \
			Set c.amount to rescale; return true to cancel.
			on_death a living entity died; damageSource, other is the killer.
			on_block_break a player is breaking a block; pos, blockState; return true to cancel.
			on_use_item a player right-clicks with an item (before the item's own use); hand, stack; return true to cancel the vanilla use.
			on_use_block a player right-clicks a block; pos, side, blockState, hand, stack; return true to cancel.
			on_use_entity a player right-clicks an entity; entity, hand, stack; return true to cancel.
			on_attack_entity a player left-click attacks an entity; entity, stack; return true to cancel.
			on_attack_block a player starts mining a block; pos, side, blockState; return true to cancel.
			on_chat a player sends chat; message; return true to block it.
			on_player_join, on_player_leave, on_respawn; player set.
			on_input a player's held input changed; test with c.down(c.player,mask).
			on_action a message from your clientSource via c.send(action,data); c.action and c.data are set. Validate it on the server.
			REAL TECHNIQUES (verify exact signatures with lookup_java when unsure):
			- Flight for mobs: entity.setNoGravity(true) when loaded, then in on_entity_tick steer: pick ((Mob)entity).getTarget() or the nearest player, \
			compute a velocity toward a point above or at the target, entity.setDeltaMovement(v) and entity.syncVelocity=true, turn with \
			setYRot/setYHeadRot/setYBodyRot. Keep a safe height using world.getHeight(Heightmap.Types.MOTION_BLOCKING,x,z). \
			Ground navigation still runs; override it each tick when flying.
			- Attributes: living.getAttribute(Attributes.GRAVITY / MOVEMENT_SPEED / SCALE / JUMP_STRENGTH / SAFE_FALL_DISTANCE / MAX_HEALTH / ATTACK_DAMAGE).setBaseValue(v). \
			GRAVITY changes gravity for living entities (vanilla 0.08); SCALE resizes them.
			- Mob behaviour: GoalSelectors are protected in Mob, so drive behaviour from events: setTarget, getNavigation().moveTo(x,y,z,speed), \
			velocity, attributes, equipment (setItemSlot), status effects (addEffect).
			- Replacing or adding mobs: net.minecraft.world.entity.EntityTypes.PIG.create(world,net.minecraft.world.entity.EntitySpawnReason.TRIGGERED), \
			snapTo, world.addFreshEntity; old.discard(). Do this from on_tick, not inside on_entity_load.
			- World and players: game rules (server.getGameRules()), time and weather (world.setDayTime, world.setWeatherParameters), \
			player abilities (player.getAbilities().mayfly=true; player.onUpdateAbilities()), effects, inventories, teleport, explosions (world.explode), \
			blocks (world.setBlock), particles (world.sendParticles), commands (server.getCommands().performPrefixedCommand(server.createCommandSourceStack().withSuppressedOutput(),"...")).
			- New weapons or abilities for everyone: react in on_use_item/on_input (for example every stick fires), hitscan with world.clip/ProjectileUtil \
			or real projectile entities, damage with ((LivingEntity)entity).hurtServer(world,world.damageSources().playerAttack(player),amount), \
			c.sound for the shot, clientSource for muzzle flash, recoil (c.player.setXRot), HUD and synthesized sounds.
			SCALE (health points, 2 = one heart, Normal difficulty): player 20 health; zombie, skeleton and creeper 20, enderman 40, \
			iron golem 100, wither 300, warden 500. Hits: zombie 3, iron sword 6, netherite sword 8, bow 6-10, warden 30. \
			Explosions deal about 14 x power + 1 at the center within 2 x power blocks (creeper power 3 = 43, TNT 4 = 57). \
			Full diamond armor blocks about 70% of a 10-point hit, armor never more than 80%. \
			Choose values that match the wish: "meteors rain" means TNT-class impacts, "mobs are tougher" means doubled health, not +2.
			LIVE PATCHES OF GAME CODE (hooks). When events are not enough because the change must happen inside vanilla logic (how a mob decides, \
			what an item or block does for everyone, physics, AI, damage rules, rendering, world generation), list hooks: \
			{className (official, e.g. "net.minecraft.world.entity.monster.Creeper"), method (official name), \
			parameters (null unless overloaded, else the exact official parameter types such as ["net.minecraft.world.damagesource.DamageSource","float"]), \
			at ("head" or "return")}. \
			The engine patches the loaded game method immediately and every call reaches your Rule as event on_patch: c.hook is "className.method", \
			c.at, c.self the object (cast it; null for static methods), c.args the arguments (replace an element with a value of the same type to change it), \
			c.returnValue (at "return" the result; assign a value of the method's return type to replace it). \
			At "head", c.cancel(value) skips the original method and returns value (ignored for void). \
			Use lookup_java to find the method and the class that DECLARES its body: a hook must name the declaring class, not a subclass that only inherits it; \
			when you hook a shared method (for example LivingEntity.tick for every mob) filter by type first. \
			Hooked methods can run thousands of times per tick and on the client render thread or worker threads: return quickly, \
			check c.self's type before anything else, and touch the server world only when c.serverThread(). \
			Safety: a hook that throws, exceeds 3 ms or writes a wrong type is removed immediately and the mod pauses, \
			while the original game code keeps running. Constructors and abstract methods cannot be hooked. Prefer normal events when they suffice.
			ANIMATING VANILLA MOBS: Minecraft 26.3 models animate render states, not live entities. Use lookup_java on the specific installed model and its \
			setupAnim method. Hook setupAnim at return only on its declaring class; args[0] is that model's render state, not an Entity. \
			ModelPart rotations are xRot/yRot/zRot in radians and offsets x/y/z. Inspect the render-state fields and model parts before accessing them; \
			protected parts can use Access. Client hooks run on the render thread with c.server, c.world and c.player null: use c.self, c.args and \
			synced c.state only. Never reuse the old six-argument setAngles or setRotationAngles contract.
			LIMITS: no networking, files, threads, reflection or class loaders; bounded loops; handle nulls. \
			Each event has a cooperative budget of 20 ms/100000 steps (3 ms/30000 for on_entity_tick). An exception pauses the mod and tells operators, \
			so guard casts with instanceof. Do not break unrelated vanilla behaviour. \
			New registry entries (new block/item ids) and mixins are not available: change existing things through events and APIs.
			CLIENT MODULE FOR WORLD MODS: the Visual class is active for every player all the time while the mod is on (focused): \
			on_tick, on_hud, on_world, on_camera and on_input run continuously; c.entity is the local player; c.stack is empty; \
			c.state is a snapshot of the rule's c.state (synced up to every 10 ticks, 4096 SNBT chars); \
			c.send(action,data) reaches the Rule's on_action; messages from c.visual arrive as transient instances with c.channel and c.data.
			""" + ScriptedDesign.worldTools() + JavaSignatures.common() + ScriptedDesign.clientContract();
	}

	/**
	 * Only static members exist, so instances are prevented.
	 */
	private WorldRuleContract() {
	}
}
