/*
 * Runs server-supplied client visual programs in sessions kept in an insertion-ordered map, one
 * per held item, armor piece, rule, ridden robot, rendered model or short-lived effect. Network
 * messages enter through receive, which stores definitions, updates host script state, queues
 * sounds or opens effect sessions. tick refreshes sessions from the player's hands, armor, rules
 * and vehicle, sends the button bitmask, expires stale sessions and fires input and tick events.
 * world, hud and camera fire render events, and a model frame runs from beginModel through apply
 * and the native counters to endModel, sharing the static frame fields and active. Every event
 * passes through invoke, which loads or reloads the behavior under a runtime budget and pauses a
 * failing session.
 */
package dev.drasafen.client;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.drasafen.DrasaFen;
import dev.drasafen.core.Discovery;
import dev.drasafen.core.DiscoveryCodec;
import dev.drasafen.core.VisualDesign;
import dev.drasafen.game.DiscoveryBlock;
import dev.drasafen.game.LiveItemHosts;
import dev.drasafen.game.LiveNetwork;
import dev.drasafen.game.NativeApi;
import dev.drasafen.game.RobotEntity;
import dev.drasafen.game.ScriptBodyEntity;
import dev.drasafen.game.ScriptRuntime;
import dev.drasafen.game.Stacks;
import dev.drasafen.runtime.GeometryEvidence;
import dev.drasafen.runtime.JavaPrograms;
import dev.drasafen.runtime.RuntimeBudget;
import dev.drasafen.runtime.VisualBehavior;
import dev.drasafen.runtime.VisualContext;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.chat.Component;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * All state is static and client-wide; the private constructor keeps the class from being
 * instantiated.
 */
public final class LiveVisuals {
	/**
	 * Keys carry a prefix (hand:, equipment:, rule:, model:, effect:) and touch caps the map at
	 * 128 entries; insertion order decides which sessions world and hud reach before their time
	 * limit.
	 */
	private static final Map<String, Session> SESSIONS = new LinkedHashMap<>();
	/**
	 * Keyed by "id:visualHash"; the version field of effect and sound messages is looked up here,
	 * and only the visual_definition branch trims it to 256 entries.
	 */
	private static final Map<String, Discovery> DEFINITIONS = new LinkedHashMap<>();
	/**
	 * Every rule here gets a "rule:" session refreshed on each tick.
	 */
	private static final Map<String, Discovery> RULES = new LinkedHashMap<>();
	/**
	 * Per-rule state tag, created empty the first tick a rule has none.
	 */
	private static final Map<String, CompoundTag> RULE_STATES = new HashMap<>();
	/**
	 * Session of the model frame in progress, set by beginModel and nulled by endModel; null also
	 * when the definition is unsupported or DreamHud is active.
	 */
	private static Session active;

	/**
	 * A sound that arrived before its custom sound was defined; expires is a game tick, set 100
	 * ticks after arrival.
	 */
	private record PendingSound(Discovery definition, String hash, String name, Vec3 position, float volume, float pitch,
			long expires) {
	}

	/**
	 * Bounded at 64 entries by dropping the oldest when a new sound is queued.
	 */
	private static final Deque<PendingSound> PENDING_SOUNDS = new ArrayDeque<>();
	/**
	 * Non-null only between beginModel and endModel, and gates the native part and vertex
	 * counters.
	 */
	private static Discovery frameDefinition;
	private static String frameTarget = "", frameRole = "", frameVisualRole = "", frameView = "";
	private static int nativeParts;
	private static final GeometryEvidence NATIVE_GEOMETRY = new GeometryEvidence();
	/**
	 * Bitmask: 1 attack, 2 use, 4 primary, 8 secondary, 16 jump, 32 shift, 64 sprint; lastButtons
	 * starts at -1 so the first tick always counts as a change.
	 */
	private static int buttons, lastButtons = -1, ticks;
	/**
	 * Increments for each effect so every effect message gets its own session key.
	 */
	private static long serial;

	private LiveVisuals() {}

	/**
	 * Per-host runtime: the loaded behavior, its canvas, the tags handed to the program and
	 * bookkeeping for expiry and failure.
	 */
	private static final class Session {
		Discovery definition;
		/**
		 * hash is the active client source hash and failed the hash of a source that failed, so it
		 * is not retried; modelOutcome is one of pending, failed, untrusted, success or noop.
		 */
		String hash = "", failed = "", target = "", channel = "", instance = "", modelRole = "world",
				visualRole = "world", modelView = "world", modelOutcome = "pending";
		VisualBehavior behavior;
		LiveCanvas canvas;
		/**
		 * local survives between events and is restored if a reload fails; state is the host's
		 * tag, passed in by touch; data carries event payloads such as effect data or mouse and
		 * key fields.
		 */
		CompoundTag local = new CompoundTag(), state = new CompoundTag(), data = new CompoundTag();
		/**
		 * Count of consecutive budget overruns per event name; cleared on activation, and an
		 * event's entry is removed when it runs through.
		 */
		final Map<String, Integer> overruns = new HashMap<>();
		int modelLight;
		Entity entity;
		ItemStack stack = ItemStack.EMPTY;
		Vec3 origin = Vec3.ZERO;
		/**
		 * Game tick of the last touch; non-effect sessions are dropped once this is more than 3
		 * ticks old.
		 */
		long seen;
		long created;
		/**
		 * Only effect sessions get a finite expiry.
		 */
		long expires = Long.MAX_VALUE;
		/**
		 * Set for the throwaway sessions used to prepare sounds: invoke stops after initialization
		 * and no screen callback is installed.
		 */
		boolean effect, focused, modelSucceeded, audioOnly;

		Session(Discovery d) {
			definition = d;
			created = now();
		}

		/**
		 * Closing releases the canvas and drops the behavior.
		 */
		void close() {
			if (canvas != null)
				canvas.close();
			behavior = null;
		}
	}

	/**
	 * Game time in ticks, or 0 with no level loaded; all expiry arithmetic here is in ticks.
	 */
	private static long now() {
		var level = Minecraft.getInstance().level;
		return level == null ? 0 : level.getGameTime();
	}

	/**
	 * Only API version 2 programs that carry a client part are run.
	 */
	private static boolean supported(Discovery d) {
		return d != null && d.program() != null && d.program().apiVersion() == 2 && d.program().hasClient();
	}

	/**
	 * Gets or creates the session for key and refreshes its host fields and seen time, so calling
	 * it every tick keeps a session alive. Returns null for unsupported definitions, and for a new
	 * key once 128 sessions exist; existing keys are still updated at the cap.
	 */
	private static Session touch(String key, Discovery d, String target, ItemStack stack, Entity entity, Vec3 origin,
			CompoundTag state, boolean focused) {
		if (!supported(d))
			return null;
		Session s = SESSIONS.get(key);
		if (s == null) {
			if (SESSIONS.size() >= 128)
				return null;
			s = new Session(d);
			SESSIONS.put(key, s);
		}
		s.definition = d;
		s.target = target;
		s.stack = stack;
		s.instance = Stacks.instance(stack);
		s.entity = entity;
		s.origin = origin;
		s.state = state;
		s.seen = now();
		s.focused = focused;
		s.modelRole = modelRole(target, stack, entity);
		// Script bodies supply their own visual role; other hosts reuse the model role.
		s.visualRole = entity instanceof ScriptBodyEntity body ? body.visualRole() : s.modelRole;
		return s;
	}

	/**
	 * Checks run in order, so a script body is always "projectile" and hand targets are "held"
	 * even though the host is a player holding a stack; "equipment" is reached only for a player
	 * host with a stack and some other target, such as an armor slot.
	 */
	private static String modelRole(String target, ItemStack stack, Entity entity) {
		if (entity instanceof ScriptBodyEntity) return "projectile";
		if (target.equals("main") || target.equals("off")) return "held";
		if (target.equals("inventory")) return "inventory";
		if (target.startsWith("b:")) return "block";
		if (entity instanceof Player && !stack.isEmpty()) return "equipment";
		if (entity != null) return "entity";
		return stack.isEmpty() ? "world" : "item";
	}

	/**
	 * Dispatches on kind. Any exception from malformed JSON, a missing field or a bad number is
	 * logged by class name only and the message is dropped; unknown kinds are treated as an effect
	 * or sound event.
	 */
	public static void receive(String kind, String json) {
		try {
			// A revision replaces only the program of each session with the same id, keeping its
			// other definition fields; if the new program is unsupported, the session is removed
			// through the iterator and its open screen dismissed.
			if (kind.equals("visual_revision")) {
				Discovery d = DiscoveryCodec.decode(json);
				var mc = Minecraft.getInstance();
				for (var it = SESSIONS.values().iterator(); it.hasNext(); ) {
					Session s = it.next();
					if (!s.definition.id().equals(d.id()))
						continue;
					if (supported(d)) {
						s.definition = s.definition.withProgram(d.program());
						continue;
					}
					if (mc.gui.screen() instanceof ModuleScreen screen && screen.session == s)
						mc.setScreenAndShow(null);
					s.close();
					it.remove();
				}
				return;
			}
			// Target is "b:" plus a packed BlockPos long or "e:" plus an entity id; state is
			// applied only if that host's discovery id matches, otherwise the message does
			// nothing.
			if (kind.equals("visual_state")) {
				var root = JsonParser.parseString(json).getAsJsonObject();
				var level = Minecraft.getInstance().level;
				if (level == null)
					return;
				String target = root.get("target").getAsString(), id = root.get("id").getAsString();
				var state = TagParser.parseCompoundFully(root.get("state").getAsString());
				if (target.startsWith("b:") && level.getBlockEntity(BlockPos.of(Long.parseLong(target.substring(2)))) instanceof DiscoveryBlock.Data block && block.discovery != null && block.discovery.id().equals(id)) {
					block.scriptState = state;
					return;
				}
				if (target.startsWith("e:")) {
					var entity = level.getEntity(Integer.parseInt(target.substring(2)));
					if (entity instanceof RobotEntity mob && mob.discovery() != null && mob.discovery().id().equals(id)) {
						mob.scriptState = state;
						return;
					}
					if (entity instanceof ScriptBodyEntity body && body.discovery() != null && body.discovery().id().equals(id)) {
						// The body's tag is emptied key by key over a copied key set and then
						// merged, keeping the same tag object instead of replacing the field as
						// the block and robot branches do.
						for (String key : new HashSet<>(body.scriptState.keySet()))
							body.scriptState.remove(key);
						body.scriptState.merge(state);
						return;
					}
				}
				return;
			}
			// Registers the rule, stores its definition under its id:hash key, starts compiling
			// when the server is trusted and repoints an existing rule session.
			if (kind.equals("rule_definition")) {
				var root = JsonParser.parseString(json).getAsJsonObject();
				var d = DiscoveryCodec.decode(root.get("discovery").getAsString());
				if (!supported(d))
					return;
				RULES.put(d.id(), d);
				String key = d.id() + ":" + JavaPrograms.visualHash(d.program().clientSource());
				DEFINITIONS.put(key, d);
				if (ServerTrust.allowed())
					JavaPrograms.loadVisual(d.program().clientSource());
				var session = SESSIONS.get("rule:" + d.id());
				if (session != null)
					session.definition = d;
				return;
			}
			// The payload here is the bare rule id rather than JSON.
			if (kind.equals("rule_remove")) {
				RULES.remove(json);
				RULE_STATES.remove(json);
				RemoteRules.remove(json);
				var session = SESSIONS.remove("rule:" + json);
				var mc = Minecraft.getInstance();
				if (session != null) {
					if (mc.gui.screen() instanceof ModuleScreen screen && screen.session == session)
						mc.setScreenAndShow(null);
					session.close();
				}
				return;
			}
			if (kind.equals("rule_state")) {
				var root = JsonParser.parseString(json).getAsJsonObject();
				var state = TagParser.parseCompoundFully(root.get("state").getAsString());
				RULE_STATES.put(root.get("id").getAsString(), state);
				// RemoteRules receives a copy, so it does not share the tag kept in RULE_STATES.
				RemoteRules.state(root.get("id").getAsString(), state.copy());
				return;
			}
			if (kind.equals("visual_definition")) {
				var d = DiscoveryCodec.decode(json);
				if (!supported(d))
					return;
				String key = d.id() + ":" + JavaPrograms.visualHash(d.program().clientSource());
				DEFINITIONS.put(key, d);
				// Eviction follows insertion order: the 257th distinct key removes the earliest
				// one, and re-putting an existing key does not move it.
				while (DEFINITIONS.size() > 256)
					DEFINITIONS.remove(DEFINITIONS.keySet().iterator().next());
				if (ServerTrust.allowed())
					JavaPrograms.loadVisual(d.program().clientSource());
				return;
			}
			// Remaining messages name a definition by version; an unknown version is dropped
			// silently.
			var root = JsonParser.parseString(json).getAsJsonObject();
			String version = root.get("version").getAsString();
			var d = DEFINITIONS.get(version);
			if (d == null)
				return;
			Vec3 pos = new Vec3(root.get("x").getAsDouble(), root.get("y").getAsDouble(), root.get("z").getAsDouble());
			if (root.get("channel").getAsString().equals("_sound")) {
				var data = TagParser.parseCompoundFully(root.get("data").getAsString());
				// The hash is whatever follows the first colon of "id:hash".
				String hash = version.substring(version.indexOf(':') + 1);
				String name = data.getStringOr("name", "");
				float volume = data.getFloatOr("volume", 1f), pitch = data.getFloatOr("pitch", 1f);
				// Name must be 1 to 32 characters of lowercase letters, digits, underscore, dot or
				// dash; the finite sum rejects NaN or infinite volume or pitch, volume must be
				// positive and the position finite.
				if (name.matches("[a-z0-9_.-]{1,32}") && Float.isFinite(volume + pitch) && volume > 0 && Double.isFinite(pos.lengthSqr()) && ServerTrust.allowed()) {
					if (CustomSounds.defined(hash, name)) CustomSounds.play(hash, name, pos, volume, pitch);
					else {
						if (PENDING_SOUNDS.size() >= 64) PENDING_SOUNDS.removeFirst();
						// A sound not yet defined waits up to 100 ticks for tickSounds to prepare
						// it.
						PENDING_SOUNDS.addLast(new PendingSound(d, hash, name, pos, volume, pitch, now() + 100));
					}
				}
				return;
			}
			// Effects get a unique serial key, no entity, an empty stack and a fresh state tag, so
			// repeated effects never share a session.
			var s = touch("effect:" + ++serial, d, root.get("target").getAsString(), ItemStack.EMPTY, null, pos, new CompoundTag(), false);
			if (s == null)
				return;
			s.instance = root.has("instance") ? root.get("instance").getAsString() : "";
			s.effect = true;
			s.channel = root.get("channel").getAsString();
			s.data = TagParser.parseCompoundFully(root.get("data").getAsString());
			// Lifetime is clamped to 1 to 1200 ticks; a request for 5000 ticks lasts 1200 and one
			// for 0 lasts 1.
			s.expires = now() + Math.clamp(root.get("ticks").getAsInt(), 1, 1200);
		} catch (Exception e) {
			DrasaFen.LOGGER.warn("Visual message ignored: {}", e.getClass().getSimpleName());
		}
	}

	/**
	 * Runs once per client tick; primary and secondary come from the caller and fill bits 4 and 8.
	 */
	public static void tick(boolean primary, boolean secondary) {
		tickSounds();
		// While DreamHud is active nothing runs, and lastButtons is reset so input is sent again
		// when it ends.
		if (DreamHud.active()) {
			buttons = 0;
			lastButtons = -1;
			return;
		}
		Minecraft mc = Minecraft.getInstance();
		if (mc.level == null || mc.player == null)
			return;
		ticks++;
		// Buttons read as 0 while any screen is open.
		boolean input = mc.gui.screen() == null;
		buttons = input ? (mc.options.keyAttack.isDown() ? 1 : 0) | (mc.options.keyUse.isDown() ? 2 : 0) | (primary ? 4 : 0) | (secondary ? 8 : 0) | (mc.options.keyJump.isDown() ? 16 : 0) | (mc.options.keyShift.isDown() ? 32 : 0) | (mc.options.keySprint.isDown() ? 64 : 0) : 0;
		// Focus is cleared and set again only by this tick's touches; model sessions regain it
		// only through beginModel.
		for (Session s : SESSIONS.values()) s.focused = false;
		touchHand("main", mc.player.getMainHandItem());
		touchHand("off", mc.player.getOffhandItem());
		for (EquipmentSlot slot : LiveItemHosts.ARMOR) {
			ItemStack stack = mc.player.getItemBySlot(slot);
			Discovery d = Stacks.definition(stack);
			if (!supported(d))
				continue;
			String target = LiveItemHosts.armorTarget(slot);
			touch("equipment:" + target + ":" + d.id() + ":" + Stacks.instance(stack), d, target, stack, mc.player, mc.player.position(), ScriptRuntime.state(stack), true);
		}
		for (var rule : RULES.values())
			touch("rule:" + rule.id(), rule, "r:" + rule.id(), ItemStack.EMPTY, mc.player, mc.player.position(), RULE_STATES.computeIfAbsent(rule.id(), ignored -> new CompoundTag()), true);
		if (mc.player.getVehicle() instanceof RobotEntity mob && supported(mob.discovery()))
			touch("model:e:" + mob.getId() + ":" + mob.discovery().id(), mob.discovery(), "e:" + mob.getId(), ItemStack.EMPTY, mob, mob.position(), mob.scriptState, true);
		boolean inputChanged = buttons != lastButtons;
		// Input goes out on every change and otherwise every 5 ticks.
		if (inputChanged || ticks % 5 == 0) {
			ClientPlayNetworking.send(new LiveNetwork.Input(buttons));
			lastButtons = buttons;
		}
		for (var it = SESSIONS.values().iterator(); it.hasNext(); ) {
			Session s = it.next();
			// While a session's screen is open its seen time is refreshed; the screen closes if
			// the host item now has no supported program or a different instance.
			if (mc.gui.screen() instanceof ModuleScreen screen && screen.session == s) {
				ItemStack current = LiveItemHosts.resolve(mc.player, s.target);
				if (current != null && (!supported(Stacks.definition(current)) || !Stacks.instance(current).equals(s.instance)))
					mc.setScreenAndShow(null);
				else s.seen = now();
			}
			// Effects end only at their expiry; other sessions end when untouched for more than 3
			// ticks, so one last seen at 100 is removed at tick 104.
			if (now() >= s.expires || (!s.effect && now() - s.seen > 3)) {
				if (mc.gui.screen() instanceof ModuleScreen screen && screen.session == s)
					mc.setScreenAndShow(null);
				s.close();
				it.remove();
			} else {
				// on_input goes only to focused sessions and only on a change, while on_tick
				// reaches every live session.
				if (inputChanged && s.focused) invoke(s, "on_input", 0, null, null, null, false);
				invoke(s, "on_tick", 0, null, null, null, false);
			}
		}
	}

	/**
	 * Retries queued sounds each tick; on an untrusted server the queue is dropped. Compilation is
	 * polled without blocking, at most two preparations run per tick and each hash is prepared
	 * once, and a sound still undefined afterwards is discarded.
	 */
	private static void tickSounds() {
		Minecraft mc = Minecraft.getInstance();
		if (mc.level == null || mc.player == null || PENDING_SOUNDS.isEmpty()) return;
		if (!ServerTrust.allowed()) {
			PENDING_SOUNDS.clear();
			return;
		}
		HashSet<String> attempted = new HashSet<>();
		int initialized = 0;
		for (var it = PENDING_SOUNDS.iterator(); it.hasNext(); ) {
			PendingSound sound = it.next();
			if (now() >= sound.expires()) {
				it.remove();
				continue;
			}
			if (!CustomSounds.defined(sound.hash(), sound.name())) {
				var script = JavaPrograms.loadVisual(sound.definition().program().clientSource());
				if (!script.isDone() || initialized >= 2) continue;
				if (attempted.add(sound.hash())) {
					// The temporary session has no behavior, so invoke loads the program and runs
					// its on_init, then returns because audioOnly is set; the event name passed is
					// never dispatched.
					Session s = new Session(sound.definition());
					s.audioOnly = true;
					s.origin = sound.position();
					try {
						invoke(s, "_prepare_audio", 0, null, null, null, false);
					} finally {
						s.close();
					}
					initialized++;
				}
				if (!CustomSounds.defined(sound.hash(), sound.name())) {
					it.remove();
					continue;
				}
			}
			CustomSounds.play(sound.hash(), sound.name(), sound.position(), sound.volume(), sound.pitch());
			it.remove();
		}
	}

	/**
	 * Keys include the program id and stack instance, so swapping to another item starts a new
	 * session and the old one expires.
	 */
	private static void touchHand(String target, ItemStack stack) {
		var mc = Minecraft.getInstance();
		var d = Stacks.definition(stack);
		if (!supported(d))
			return;
		touch("hand:" + target + ":" + d.id() + ":" + Stacks.instance(stack), d, target, stack, mc.player, mc.player.position(), ScriptRuntime.state(stack), true);
	}

	/**
	 * Single entry point for events: loads or swaps the behavior when needed, runs the event under
	 * a budget, tracks model outcome and pauses the session on failure.
	 */
	private static void invoke(Session s, String event, float deltaTicks, PoseStack matrices, GeometryBuffer consumers, GuiGraphicsExtractor hud, boolean modelGeometry) {
		// Model state is reset before any early return, so a frame with no level reports
		// "pending".
		if (modelGeometry) {
			s.modelSucceeded = false;
			s.modelOutcome = "pending";
			if (s.canvas != null) s.canvas.resetModel();
		}
		Minecraft mc = Minecraft.getInstance();
		if (mc.level == null || mc.player == null)
			return;
		String hash = JavaPrograms.visualHash(s.definition.program().clientSource());
		boolean failed = hash.equals(s.failed);
		// Skips when this source already failed and either no behavior exists or the failed source
		// is the active one; if a revision failed while older code is loaded, the older behavior
		// keeps running.
		if (failed && (s.behavior == null || hash.equals(s.hash))) {
			if (modelGeometry) s.modelOutcome = "failed";
			return;
		}
		try {
			// Loads when there is no behavior yet or the source changed and has not already
			// failed.
			if (s.behavior == null || (!hash.equals(s.hash) && !failed)) {
				if (!ServerTrust.allowed()) { if (modelGeometry) s.modelOutcome = "untrusted"; return; }
				var script = JavaPrograms.loadVisual(s.definition.program().clientSource());
				// Compilation is not awaited; events are skipped until it completes.
				if (!script.isDone()) return;
				var type = script.join();
				var canvas = new LiveCanvas(hash);
				if (!s.audioOnly) canvas.screen = (title, open) -> {
					if (open) mc.setScreenAndShow(new ModuleScreen(s, title));
					else if (mc.gui.screen() instanceof ModuleScreen screen && screen.session == s) mc.setScreenAndShow(null);
				};
				// Snapshot of the previous canvas, behavior, hash and local tag for rollback.
				var oldCanvas = s.canvas;
				var oldBehavior = s.behavior;
				String oldHash = s.hash;
				var oldLocal = s.local.copy();
				// Initialization gets twice the per-event budget figures used below.
				RuntimeBudget.begin(8_000_000, 100_000);
				try {
					s.canvas = canvas;
					s.behavior = type.getDeclaredConstructor().newInstance();
					// Initialization runs without a render target.
					canvas.begin(null, null, null, false);
					// First load gets on_init; replacing a live behavior gets on_reload.
					s.behavior.onEvent(context(s, oldBehavior == null ? "on_init" : "on_reload", deltaTicks));
					s.hash = hash;
					s.overruns.clear();
					if (oldCanvas != null) oldCanvas.close();
					DrasaFen.LOGGER.info("Client module {} activated {}", s.definition.id().substring(0, 12), hash.substring(0, 12));
				} catch (Throwable failure) {
					canvas.close();
					s.canvas = oldCanvas;
					s.behavior = oldBehavior;
					s.hash = oldHash;
					s.local = oldLocal;
					throw failure;
				} finally {
					RuntimeBudget.end();
				}
			}
			if (s.audioOnly) return;
			s.canvas.begin(matrices, consumers, hud, modelGeometry, s.modelLight);
			RuntimeBudget.begin(4_000_000, 50_000);
			s.behavior.onEvent(context(s, event, deltaTicks));
			if (modelGeometry) {
				s.canvas.flushModel();
				s.modelSucceeded = true;
				s.modelOutcome = s.canvas.modelGeometry > 0 ? "success" : "noop";
			}
			s.overruns.remove(event);
		} catch (Throwable failure) {
			if (modelGeometry) s.modelOutcome = "failed";
			Throwable cause = failure;
			while (cause.getCause() != null) cause = cause.getCause();
			// The root cause is found by unwrapping; budget overruns are tolerated twice per
			// event, so counts 1 and 2 return quietly and the third pauses the session.
			if (cause instanceof RuntimeBudget.Exceeded && s.overruns.merge(event, 1, Integer::sum) < 3) return;
			s.failed = hash;
			DrasaFen.LOGGER.warn("Client module {} paused at {}: {}", s.definition.id(), event, cause.toString());
			// The message tells whether older code is still running or the module is paused.
			NativeApi.message(mc.player, Component.literal(s.definition.readableName() + (s.behavior != null && !hash.equals(s.hash) ? ": client update could not activate; previous code retained." : ": client code paused. /ic revise can update it.")), false);
		} finally {
			RuntimeBudget.end();
			// The canvas is always ended, and model geometry from a failed or skipped model event
			// is discarded.
			if (s.canvas != null) {
				if (modelGeometry && !s.modelSucceeded) s.canvas.resetModel();
				s.canvas.end();
			}
		}
	}

	/**
	 * Times are seconds from ticks: at game time 200 with delta 0.5, the clock is 200.5 / 20 =
	 * 10.025. on_tick always reports 0.05 as its frame time. Actions are sent only with a target,
	 * an action of 1 to 48 allowed characters and data whose text is at most 4096 characters.
	 */
	private static VisualContext context(Session s, String event, float deltaTicks) {
		Minecraft mc = Minecraft.getInstance();
		return new VisualContext(event, s.channel, s.definition, mc.level, mc.player, s.entity, s.stack, s.origin, s.state, s.local, s.data, s.canvas, (now() + deltaTicks) / 20.0, (now() - s.created + deltaTicks) / 20.0, event.equals("on_tick") ? 0.05 : mc.getDeltaTracker().getGameTimeDeltaTicks() / 20.0, buttons, mc.getWindow().getGuiScaledWidth(), mc.getWindow().getGuiScaledHeight(), s.focused, (action, data) -> {
			if (s.target.isEmpty() || action == null || !action.matches("[a-zA-Z0-9_.:-]{1,48}") || data == null || data.toString().length() > 4096)
				return;
			ClientPlayNetworking.send(new LiveNetwork.Action(s.target, s.definition.id(), s.instance, action, data.toString()));
		}, s.modelRole, s.visualRole, s.modelView);
	}

	/**
	 * All sessions draw into one buffer closed after the loop; iteration runs over a snapshot and
	 * stops after 8 ms of wall time.
	 */
	public static void world(LevelRenderContext context) {
		if (DreamHud.active()) return;
		try (GeometryBuffer buffers = new GeometryBuffer(context.submitNodeCollector())) {
			long start = System.nanoTime();
			for (Session s : List.copyOf(SESSIONS.values())) {
				if (System.nanoTime() - start > 8_000_000) return;
				invoke(s, "on_world", Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false), context.poseStack(), buffers, null, false);
			}
		}
	}

	/**
	 * Only focused and effect sessions draw HUD, within the same 8 ms limit.
	 */
	public static void hud(GuiGraphicsExtractor draw, float delta) {
		if (DreamHud.active()) return;
		long start = System.nanoTime();
		for (Session s : List.copyOf(SESSIONS.values())) {
			if (System.nanoTime() - start > 8_000_000) break;
			if (s.focused || s.effect) invoke(s, "on_hud", delta, null, null, draw, false);
		}
	}

	/** Summed yaw/pitch/roll offsets from focused or effect live visual sessions. */
	public static float[] camera(float delta) {
		float[] offsets = new float[3];
		if (DreamHud.active()) return offsets;
		// Each qualifying session runs on_camera, then its canvas angles are added; a session
		// without a canvas adds nothing.
		for (Session s : List.copyOf(SESSIONS.values())) {
			if (!s.focused && !s.effect) continue;
			invoke(s, "on_camera", delta, null, null, null, false);
			if (s.canvas != null) {
				offsets[0] += s.canvas.yaw;
				offsets[1] += s.canvas.pitch;
				offsets[2] += s.canvas.roll;
			}
		}
		return offsets;
	}

	/**
	 * Light defaults to the level light at the origin.
	 */
	public static void beginModel(Discovery d, String target, ItemStack stack, Entity entity, Vec3 origin, CompoundTag state, PoseStack matrices, GeometryBuffer consumers, float delta) {
		beginModel(d, target, stack, entity, origin, state, matrices, consumers, delta, null, hostLight(origin));
	}

	public static void beginModel(Discovery d, String target, ItemStack stack, Entity entity, Vec3 origin, CompoundTag state, PoseStack matrices, GeometryBuffer consumers, float delta, String modelRole) {
		beginModel(d, target, stack, entity, origin, state, matrices, consumers, delta, modelRole, hostLight(origin));
	}

	/**
	 * Uses the light at the block containing origin, or a fixed packed value when there is no
	 * level or origin.
	 */
	private static int hostLight(Vec3 origin) {
		Minecraft mc = Minecraft.getInstance();
		return mc.level != null && origin != null ? LightCoordsUtil.getLightCoords(mc.level, BlockPos.containing(origin)) : 0xF000F0;
	}

	public static void beginModel(Discovery d, String target, ItemStack stack, Entity entity, Vec3 origin, CompoundTag state, PoseStack matrices, GeometryBuffer consumers, float delta, String modelRole, int modelLight) {
		beginModel(d, target, stack, entity, origin, state, matrices, consumers, delta, modelRole, modelLight, null);
	}

	/**
	 * A stack that is the same object as a hand stack counts as held, and its target becomes
	 * "main" or "off", so model renders and tick events share the "hand:" session touchHand uses.
	 */
	public static void beginModel(Discovery d, String target, ItemStack stack, Entity entity, Vec3 origin, CompoundTag state, PoseStack matrices, GeometryBuffer consumers, float delta, String modelRole, int modelLight, String modelView) {
		Minecraft mc = Minecraft.getInstance();
		boolean held = mc.player != null && !stack.isEmpty() && (stack == mc.player.getMainHandItem() || stack == mc.player.getOffhandItem());
		String actualTarget = held ? (stack == mc.player.getOffhandItem() ? "off" : "main") : target;
		frameDefinition = d;
		frameTarget = actualTarget;
		frameRole = modelRole == null ? modelRole(actualTarget, stack, entity) : modelRole;
		frameVisualRole = entity instanceof ScriptBodyEntity body ? body.visualRole() : frameRole;
		nativeParts = 0;
		NATIVE_GEOMETRY.reset();
		String key = held ? "hand:" + actualTarget + ":" + d.id() + ":" + Stacks.instance(stack) : "model:" + target + ":" + d.id();
		// The session is focused when held or when the host entity is the player's vehicle.
		active = DreamHud.active() ? null : touch(key, d, actualTarget, stack, entity, origin, state, held || entity != null && mc.player != null && mc.player.getVehicle() == entity);
		frameView = modelView == null ? frameRole : modelView;
		if (active != null) {
			active.modelRole = frameRole;
			active.visualRole = frameVisualRole;
			active.modelView = frameView;
			active.modelLight = modelLight;
		}
		// The model event runs first, then the root pose is applied to the matrices.
		if (active != null) {
			invoke(active, "on_model", delta, matrices, consumers, null, true);
			apply(-1, matrices);
		}
	}

	/** Applies the current model-frame animation pose; index {@code -1} selects the root pose. */
	public static void apply(int part, PoseStack matrices) {
		if (active == null || active.canvas == null) return;
		var pose = active.canvas.poses.get(part);
		if (pose == null) return;
		Vec3 pivot = Vec3.ZERO;
		var art = active.definition.art();
		if (part >= 0 && art != null && art.parts() != null && part < art.parts().size()) {
			List<Float> pixels = art.parts().get(part).pivot();
			if (pixels != null) pivot = new Vec3(pixels.get(0) / 16.0, pixels.get(1) / 16.0, pixels.get(2) / 16.0);
		}
		pose.apply(matrices, pivot);
	}

	/** True when the client module drew its own model geometry this frame. */
	public static boolean drewOwnModel() {
		return active != null && active.modelSucceeded && active.canvas != null && active.canvas.modelGeometry > 0;
	}

	/** Counts a native model part rendered during the current model frame. */
	public static void nativePartRendered() {
		if (frameDefinition != null) nativeParts++;
	}

	public static int nativePartsRendered() {
		return nativeParts;
	}

	/** Records a native model vertex transformed by the current pose. */
	public static void nativeModelVertex(PoseStack matrices, float x, float y, float z) {
		// Transforms the point by the pose's affine part, with the translation in m30 to m32 and
		// no perspective divide.
		if (frameDefinition == null) return;
		var m = matrices.last().pose();
		double px = x, py = y, pz = z;
		NATIVE_GEOMETRY.vertex(m.m00() * px + m.m10() * py + m.m20() * pz + m.m30(), m.m01() * px + m.m11() * py + m.m21() * pz + m.m31(), m.m02() * px + m.m12() * py + m.m22() * pz + m.m32());
	}

	/** Records a render receipt for the current model frame, then ends it. */
	public static void endModel(boolean fallbackDrawn, String fallbackKind, boolean sourceCopyDrawn, boolean velocityAligned) {
		if (frameDefinition != null) {
			var custom = active != null && active.canvas != null ? active.canvas.modelEvidence.snapshot() : new GeometryEvidence().snapshot();
			ModelRenderReceipts.record(now(), frameTarget, frameDefinition.id(), frameDefinition.artKey(), frameRole, frameVisualRole, frameView, active == null ? "" : active.hash, active == null ? "unsupported" : active.modelOutcome, active != null && active.canvas != null ? active.canvas.modelGeometry : 0, nativeParts, fallbackDrawn, fallbackKind, sourceCopyDrawn, velocityAligned, custom, NATIVE_GEOMETRY.snapshot(), active != null && active.canvas != null ? active.canvas.modelMinLight : -1, active != null && active.canvas != null ? active.canvas.modelMaxLight : -1);
		}
		endModel();
	}

	/** Clears the current model frame. */
	public static void endModel() {
		active = null;
		frameDefinition = null;
	}

	/**
	 * Non-pausing screen that forwards mouse, key and character input to its session through the
	 * data tag and fires on_screen each frame.
	 */
	private static final class ModuleScreen extends Screen {
		final Session session;

		ModuleScreen(Session session, String title) {
			super(Component.literal(title));
			this.session = session;
		}

		@Override
		public boolean isPauseScreen() {
			return false;
		}

		@Override
		public void added() {
			super.added();
			// Marks the screen as taking text input until removed.
			minecraft.onTextInputFocusChange(this, true);
		}

		public boolean isInputCaptured() {
			return true;
		}

		@Override
		public void extractRenderState(GuiGraphicsExtractor draw, int mouseX, int mouseY, float delta) {
			session.data.putDouble("mouseX", mouseX);
			session.data.putDouble("mouseY", mouseY);
			invoke(session, "on_screen", delta, null, null, draw, false);
		}

		@Override
		public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
			// Both pointer handlers consume the event after forwarding.
			pointer(event.x(), event.y(), event.button(), true);
			return true;
		}

		@Override
		public boolean mouseReleased(MouseButtonEvent event) {
			pointer(event.x(), event.y(), event.button(), false);
			return true;
		}

		private void pointer(double x, double y, int button, boolean pressed) {
			session.data.putDouble("mouseX", x);
			session.data.putDouble("mouseY", y);
			session.data.putInt("button", button);
			session.data.putBoolean("pressed", pressed);
			invoke(session, "on_pointer", 0, null, null, null, false);
		}

		@Override
		public boolean keyPressed(KeyEvent event) {
			int key = event.key(), modifiers = event.modifiers();
			// Key code 41 closes the screen rather than being forwarded.
			if (key == 41) {
				this.onClose();
				return true;
			}
			// Fields from earlier events, such as button, stay in data because they are
			// overwritten, never cleared.
			session.data.putInt("key", key);
			session.data.putInt("modifiers", modifiers);
			session.data.putBoolean("pressed", true);
			invoke(session, "on_key", 0, null, null, null, false);
			return true;
		}

		@Override
		public boolean keyReleased(KeyEvent event) {
			int key = event.key(), modifiers = event.modifiers();
			session.data.putInt("key", key);
			session.data.putInt("modifiers", modifiers);
			session.data.putBoolean("pressed", false);
			invoke(session, "on_key", 0, null, null, null, false);
			return true;
		}

		@Override
		public boolean charTyped(CharacterEvent event) {
			// Supplementary code points become a two-char surrogate pair.
			session.data.putString("character", new String(Character.toChars(event.codepoint())));
			invoke(session, "on_character", 0, null, null, null, false);
			return true;
		}

		@Override
		public void removed() {
			minecraft.onTextInputFocusChange(this, false);
			invoke(session, "on_close", 0, null, null, null, false);
			super.removed();
		}
	}

	/**
	 * Closes every session and empties all shared state; lastButtons returns to -1 so the next
	 * tick sends input.
	 */
	public static void clear() {
		for (Session s : SESSIONS.values())
			s.close();
		SESSIONS.clear();
		PENDING_SOUNDS.clear();
		DEFINITIONS.clear();
		RULES.clear();
		RULE_STATES.clear();
		CustomSounds.clear();
		ModelRenderReceipts.clear();
		active = null;
		frameDefinition = null;
		buttons = 0;
		lastButtons = -1;
	}
}
