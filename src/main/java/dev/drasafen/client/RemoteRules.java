package dev.drasafen.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.drasafen.DrasaFen;
import dev.drasafen.game.NativeApi;
import dev.drasafen.game.WorldRules;
import dev.drasafen.patch.GamePatches;
import dev.drasafen.patch.PatchDispatcher;
import dev.drasafen.runtime.JavaPrograms;
import dev.drasafen.runtime.RuntimeBudget;
import dev.drasafen.runtime.WorldBehavior;
import dev.drasafen.runtime.WorldContext;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;

/**
 * Client part of world mods: the server sends a rule's source plus its hooks; once the server is
 * trusted, the client compiles the source, installs the hooks in its own classes and runs the rule's
 * behaviour on every hooked call.
 */
public final class RemoteRules {
	/**
	 * State of one server rule. started is set only once, and stopped is never cleared. behavior
	 * stays null until construction succeeds and becomes null again after a stop.
	 */
	private static final class Remote {
		final String id;
		final WorldRules.Rule rule;
		final String source;
		final List<GamePatches.Hook> hooks;
		WorldBehavior behavior;
		PatchDispatcher.Subscriber subscriber;
		boolean started, stopped;

		Remote(String id, String title, String source, List<GamePatches.Hook> hooks) {
			this.id = id;
			this.source = source;
			this.hooks = hooks;
			this.rule = WorldRules.remote(id, title);
		}
	}

	/**
	 * Keyed by rule id. Insertion order is kept, so retry starts rules in the order they arrived.
	 */
	private static final Map<String, Remote> RULES = new LinkedHashMap<>();
	private static final ExecutorService PATCHER = Executors.newSingleThreadExecutor(
			runnable -> {
				Thread thread = new Thread(runnable, "DrasaFen-client-patch");
				thread.setDaemon(true);
				return thread;
			});

	/** A rule arrived from the server. */
	public static void receive(String json) {
		JsonObject in = JsonParser.parseString(json).getAsJsonObject();
		String id = in.get("id").getAsString();
		remove(id); // a repeated message replaces the previous one: hooks are re-installed
		List<GamePatches.Hook> hooks = new ArrayList<>();
		for (JsonElement item : in.getAsJsonArray("hooks")) {
			JsonObject hook = item.getAsJsonObject();
			List<String> parameters = null;
			// parameters stays null, not empty, when the key is missing or is not an array.
			if (hook.has("parameters") && hook.get("parameters").isJsonArray()) {
				parameters = new ArrayList<>();
				for (JsonElement parameter : hook.getAsJsonArray("parameters"))
					parameters.add(parameter.getAsString());
			}
			hooks.add(new GamePatches.Hook(hook.get("className").getAsString(),
					hook.get("method").getAsString(), parameters,
					hook.has("at") ? hook.get("at").getAsString() : "head"));
		}
		// The earlier remove already dropped any previous rule with this id, so a message without
		// hooks or source simply withdraws it.
		if (hooks.isEmpty() || !in.has("source"))
			return; // nothing to run on the client
		Remote remote = new Remote(id, in.get("title").getAsString(), in.get("source").getAsString(), List.copyOf(hooks));
		RULES.put(id, remote);
		start(remote);
	}

	/** Trust in the current server was obtained: start rules that were waiting for it. */
	public static void retry() {
		// This iterates over a snapshot of the rules.
		for (Remote remote : List.copyOf(RULES.values())) start(remote);
	}

	private static void start(Remote remote) {
		// Without trust the method returns before started is set, so a later retry can still start
		// the rule.
		if (remote.started || remote.stopped || !ServerTrust.allowed()) return;
		remote.started = true;
		var client = Minecraft.getInstance();
		// Compilation completes asynchronously. Everything after it is handed to the client
		// thread.
		JavaPrograms.loadWorld(remote.source).whenComplete((type, error) -> client.execute(() -> {
			if (RULES.get(remote.id) != remote) return; // removed while the code was compiling
			if (error != null) {
				stop(remote, "compile", error);
				return;
			}
			// The constructor of the loaded code also runs under a runtime budget.
			RuntimeBudget.begin();
			try {
				remote.behavior = type.getDeclaredConstructor().newInstance();
			} catch (Throwable throwable) {
				stop(remote, "init", throwable);
				return;
			} finally {
				RuntimeBudget.end();
			}
			// Hooks are resolved and installed on the single patcher thread, one rule at a time,
			// off the client thread.
			PATCHER.execute(() -> {
				try {
					var resolved = new ArrayList<GamePatches.Resolved>();
					for (var hook : remote.hooks) {
						var place = GamePatches.resolve(hook);
						GamePatches.install(place);
						resolved.add(place);
					}
					client.execute(() -> {
						// Subscription is skipped if the rule was replaced or removed, was stopped
						// (behavior is null), or is already subscribed.
						if (RULES.get(remote.id) != remote || remote.behavior == null || remote.subscriber != null)
							return;
						remote.subscriber = new PatchDispatcher.Subscriber() {
							@Override
							public void call(PatchDispatcher.Call call) throws Throwable {
								RemoteRules.call(remote, resolved, call);
							}

							@Override
							public void failed(Throwable throwable) {
								// A failing hooked call stops the rule on the client thread.
								client.execute(() -> RemoteRules.stop(remote, "on_patch", throwable));
							}
						};
						for (var place : resolved) GamePatches.subscribe(place, remote.subscriber);
						DrasaFen.LOGGER.info("World mod {} hooked on this client: {}",
								WorldRules.title(remote.rule), resolved.stream().map(GamePatches.Resolved::signature).toList());
					});
				} catch (Throwable throwable) {
					client.execute(() -> stop(remote, "patch install", throwable));
				}
			});
		}));
	}

	private static void call(Remote remote, List<GamePatches.Resolved> resolved, PatchDispatcher.Call call)
			throws Throwable {
		var behavior = remote.behavior;
		// behavior is read once into a local, so a stop during the call cannot null it halfway.
		if (behavior == null || remote.stopped) return;
		// hook stays empty when no resolved place matches the call's key.
		String hook = "";
		for (var place : resolved) if (place.key().equals(call.key)) {
			hook = place.hook().className() + "." + place.hook().method();
			break;
		}
		var level = Minecraft.getInstance().level;
		// Game time is 0 when no level is loaded.
		var context = new WorldContext(remote.rule, level == null ? 0 : level.getGameTime());
		context.hook = hook;
		context.at = call.at;
		context.self = call.self;
		context.args = call.args;
		context.returnValue = call.result;
		// A fresh budget for every event
		RuntimeBudget.begin(3_000_000L, 30_000L);
		try {
			behavior.onEvent(context);
		} finally {
			RuntimeBudget.end();
		}
		// Only head calls can cancel, using the value the behaviour left in returnValue. A return
		// call always takes returnValue back; it starts as the call's own result.
		if (call.at.equals("head") && context.cancelled) {
			call.cancelled = true;
			call.cancelValue = context.returnValue;
		}
		if (call.at.equals("return")) call.result = context.returnValue;
	}

	/**
	 * Unlike remove, this keeps the rule in RULES. The stopped flag keeps retry from starting it
	 * again.
	 */
	private static void stop(Remote remote, String event, Throwable throwable) {
		if (remote.stopped) return;
		remote.stopped = true;
		remote.behavior = null;
		if (remote.subscriber != null) {
			GamePatches.unsubscribe(remote.subscriber);
			remote.subscriber = null;
		}
		Throwable cause = throwable;
		while (cause.getCause() != null && cause.getCause() != cause) cause = cause.getCause();
		String message = cause.getClass().getSimpleName() + ": " + cause.getMessage();
		if (message.length() > 200) message = message.substring(0, 200);
		DrasaFen.LOGGER.warn("Client part of world mod {} stopped at {}: {}",
				WorldRules.title(remote.rule), event, message, throwable);
		LocalPlayer player = Minecraft.getInstance().player;
		if (player != null)
			NativeApi.message(player, Component.literal("World mod \"" + WorldRules.title(remote.rule)
					+ "\" stopped its client part on your game (" + message + ")."), false);
	}

	/** A state update arrived from the server: it replaces the rule's whole state. */
	public static void state(String id, CompoundTag data) {
		Remote remote = RULES.get(id);
		if (remote == null) return;
		// Keys are removed through a snapshot, then the incoming data is merged, so no old key
		// survives.
		for (String key : Set.copyOf(remote.rule.state.keySet())) remote.rule.state.remove(key);
		remote.rule.state.merge(data);
	}

	/** Stops and forgets the rule with this id. */
	public static void remove(String id) {
		// Once the entry is gone, the identity checks in pending callbacks fail.
		Remote remote = RULES.remove(id);
		if (remote == null) return;
		remote.stopped = true; // a still-compiling callback will see this and stand down
		remote.behavior = null;
		if (remote.subscriber != null) {
			GamePatches.unsubscribe(remote.subscriber);
			remote.subscriber = null;
		}
	}

	/** Removes every rule. */
	public static void clear() {
		// Uses a snapshot because remove changes RULES.
		for (String id : List.copyOf(RULES.keySet())) remove(id);
	}

	private RemoteRules() {
	}
}
