/*
 * Registers the robot control packet and the knowledge book request and response packets, and
 * answers requests on the server thread. Control input is checked, clamped and copied into the
 * robot the player rides. Requests are dispatched by kind: panel and dream actions go straight
 * through, while the other kinds share a 100 ms per-player throttle kept in LAST, which is cleared
 * on disconnect. Catalog reads run inside GameServices.inspect, and their completion hops back
 * through server.execute before the player is touched. Each reply goes out as a Response carrying
 * a kind and a JSON string.
 */
package dev.drasafen.game;

import dev.drasafen.DrasaFen;
import dev.drasafen.core.Catalog;
import dev.drasafen.core.Discovery;
import dev.drasafen.core.DiscoveryCodec;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;

/** Client/server packets for the knowledge book and robot controls.

The client sends only typed commands and a page number; it never decides the size of a
page. The server validates every field and queries the catalog when discoveries are shown. */
public final class Network {
	/**
	 * Time of each player's last throttled request, from System.nanoTime.
	 */
	private static final Map<UUID, Long> LAST = new HashMap<>();
	public static void init() {
		LiveNetwork.init();
		PayloadTypeRegistry.serverboundPlay().register(Controls.ID, Controls.CODEC);
		ServerPlayNetworking.registerGlobalReceiver(Controls.ID, (payload, context) -> context.server().execute(() -> {
			// Math.clamp returns NaN for a NaN input, so non-finite values are dropped here before
			// clamping.
			if (!Float.isFinite(payload.forward) || !Float.isFinite(payload.strafe)) return;
			// Input is ignored unless the player rides a RobotEntity that either has javaBehavior
			// or is owned by this player.
			if (!(context.player().getVehicle() instanceof RobotEntity robot) || !robot.javaBehavior() && !robot.ownedBy(context.player())) return;
			robot.inputForward = Math.clamp(payload.forward, -1, 1);
			robot.inputStrafe = Math.clamp(payload.strafe, -1, 1);
			robot.inputPrimary = payload.primary;
			robot.inputSecondary = payload.secondary;
			robot.inputJump = payload.jump;
			robot.inputAt = robot.level().getGameTime();
		}));
		PayloadTypeRegistry.serverboundPlay().register(Request.ID, Request.CODEC);
		PayloadTypeRegistry.clientboundPlay().register(Response.ID, Response.CODEC);
		ServerPlayNetworking.registerGlobalReceiver(Request.ID, (payload, context) -> context.server().execute(() -> {
			// Panel and dream requests return before the throttle, so LAST does not limit them.
			if (payload.kind.equals("panel")) {
				PanelSessions.action(context.player(), payload.value);
				return;
			}
			if (payload.kind.equals("dream")) {
				DreamTrials.control(context.player(), payload.value);
				return;
			}
			ServerPlayer player = context.player();
			long now = System.nanoTime();
			// The timestamp is stored before any check, so dropped requests also reset it:
			// requests at 0, 50 and 100 ms pass only the first, because each later one is within
			// 100 ms of the one before.
			Long last = LAST.put(player.getUUID(), now);
			// While a dream trial is active, every throttled kind is ignored, though the timestamp
			// above is still refreshed.
			if (DreamTrials.active(player)) return;
			if (last != null && now - last < 100_000_000L) return;

			ResearchState state = ResearchState.get(context.server());
			ResearchState.Profile profile = state.profile(player.getUUID());
			switch (payload.kind) {
				case "book" -> page(player, payload.value, payload.page);
				case "take" -> {
					// Taking needs gamemaster permission, or creative mode plus having seen that
					// id, and the id must be 64 lowercase hex characters; take checks the
					// permission again once the lookup finishes.
					if ((player.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER)
								|| player.isCreative() && profile.seen.contains(payload.value))
							&& payload.value.matches("[a-f0-9]{64}")) take(player, payload.value);
				}
				case "favorite" -> {
					if (payload.value.matches("[a-f0-9]{64}")) {
						// Toggles the id: it is removed if present, otherwise added while fewer
						// than 256 favorites exist.
						if (!profile.favorites.remove(payload.value)
								&& profile.favorites.size() < 256) profile.favorites.add(payload.value);
						state.setDirty();
					}
					// The full favorites list is sent back even when the id failed the format
					// check, so the client can resync.
					send(player, "favorites", Discovery.JSON.toJson(profile.favorites));
				}
				case "wish" -> WishRitual.make(player, payload.value, payload.page);
				case "lineage" -> {
					if (payload.value.matches("[a-f0-9]{64}")) lineage(player, payload.value);
				}
				default -> {}
			}
		}));
		ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> LAST.remove(handler.player.getUUID()));
	}
	public static void send(ServerPlayer player, String kind, String json) {
		ServerPlayNetworking.send(player, new Response(kind, json));
	}
	public static void page(ServerPlayer player, String query, int index) {
		MinecraftServer server = player.level().getServer();
		ResearchState state = ResearchState.get(server);
		ResearchState.Profile profile = state.profile(player.getUUID());
		// The query has the form search|family|favorites, split into at most three parts:
		// "fire||favorites" gives search "fire", family "" and favorites only, while "fire" alone
		// gives an empty family.
		String[] parts = query.split("\\|", 3);
		String search = parts.length > 0 ? parts[0] : "";
		String family = parts.length > 1 ? parts[1] : "";
		boolean onlyFavorites = parts.length > 2 && parts[2].equals("favorites");
		// Copied here so the catalog query reads a snapshot rather than the live profile set.
		Set<String> favorites = new HashSet<>(profile.favorites);
		// The clamp keeps page * 6 within int range: the top page gives an offset of 6,000,000.
		int page = Math.clamp(index, 0, 1_000_000);
		Map<String, Object> progress = new LinkedHashMap<>();
		progress.put("seen", profile.seen.size());
		progress.put("favorites", favorites);
		progress.put("page", page);
		GameServices.get(server).inspect(() -> {
			Catalog catalog = GameServices.get(server).catalog;
			List<Discovery> definitions = new ArrayList<>();
			// Seven rows are asked for from offset page * 6 so that a seventh row can signal a
			// next page; page 2 reads rows 12 to 18.
			for (Discovery definition : catalog.page(search, family, onlyFavorites ? favorites : null, page * 6, 7)) {
				definitions.add(definition.withParents(namedParents(catalog, definition)));
			}
			return definitions;
		}).whenComplete((definitions, error) -> server.execute(() -> {
			// The player may have left while the catalog was queried.
			if (player.hasDisconnected()) return;
			if (error != null) {
				send(player, "error", Discovery.JSON.toJson("The book is busy. Try opening it again."));
				return;
			}
			boolean operator = player.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER);
			progress.put("creative", player.isCreative() || operator);
			// Only the first six rows are shown, and an id counts as known only for operators or
			// if it is in the player's seen set.
			progress.put("known", definitions.stream().limit(6)
					.map(Discovery::id)
					.filter(id -> operator || profile.seen.contains(id)).toList());
			progress.put("hasNext", definitions.size() > 6);
			progress.put("discoveries", definitions.stream().limit(6)
					.map(DiscoveryCodec::packet).toList());
			send(player, "book", Discovery.JSON.toJson(progress));
		}));
	}

	/**
	 * Loads the discovery off the server thread, then gives the stack to the player through
	 * WishRitual.deliver.
	 */
	private static void take(ServerPlayer player, String id) {
		MinecraftServer server = player.level().getServer();
		GameServices.get(server).inspect(() -> GameServices.get(server).catalog.get(id))
				.whenComplete((discovery, error) -> server.execute(() -> {
			// Permission and seen state are checked again after the lookup, since they may have
			// changed while it ran.
			if (player.hasDisconnected() || !player.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER)
					&& (!player.isCreative() || !ResearchState.get(server).profile(player.getUUID()).seen.contains(id))) return;
			if (error == null && discovery != null) {
				WishRitual.deliver(server, player.getUUID(), Stacks.create(discovery), "discovery taken during dream");
				NativeApi.message(player, Component.literal("Taken: " + discovery.readableName()), true);
			} else {
				// The string is already a quoted JSON string literal, so it is not passed through
				// Discovery.JSON.
				send(player, "error", "\"Could not load this discovery.\"");
			}
		}));
	}

	/**
	 * Walks a discovery's ancestry breadth-first through its ic: parents and sends each node's
	 * readable name with its named parents as one JSON list.
	 */
	private static void lineage(ServerPlayer player, String id) {
		MinecraftServer server = player.level().getServer();
		GameServices.get(server).inspect(() -> {
			List<Object> nodes = new ArrayList<>();
			Set<String> visited = new HashSet<>();
			ArrayDeque<String> todo = new ArrayDeque<>();
			todo.add(id);
			// Stops after 48 nodes even if ids remain queued; the visited set keeps shared
			// ancestors and cycles from being expanded twice.
			while (!todo.isEmpty() && nodes.size() < 48) {
				String next = todo.remove();
				if (!visited.add(next)) continue;
				Discovery definition = GameServices.get(server).catalog.get(next);
				// Ids missing from the catalog are skipped and do not count toward the 48.
				if (definition == null) continue;
				nodes.add(Map.of("name", definition.readableName(), "parents",
						namedParents(GameServices.get(server).catalog, definition)));
				for (Discovery.Ingredient parent : definition.parents()) {
					// Only ic: keys refer to other catalog discoveries, so the prefix is cut off
					// to get the id: "ic:ab12" queues "ab12".
					if (parent.key().startsWith("ic:")) todo.add(parent.key().substring(3));
				}
			}
			return Discovery.JSON.toJson(nodes);
		}).whenComplete((json, e) -> server.execute(() -> {
			if (!player.hasDisconnected()) send(player, e == null ? "lineage" : "error", e == null ? json : "\"Could not load the discovery history\"");
		}));
	}
	/**
	 * Rebuilds each parent ingredient with a display name: the referenced discovery's readable
	 * name for ic: keys found in the catalog, otherwise Stacks.ingredientName.
	 */
	private static List<Discovery.Ingredient> namedParents(Catalog catalog, Discovery definition)
			throws IOException {
		List<Discovery.Ingredient> parents = new ArrayList<>();
		for (Discovery.Ingredient ingredient : definition.parents()) {
			String name = Stacks.ingredientName(ingredient);
			if (ingredient.key().startsWith("ic:")) {
				Discovery parent = catalog.get(ingredient.key().substring(3));
				if (parent != null) name = parent.readableName();
			}
			// Every field is carried over, and only the display name slot is replaced.
			parents.add(new Discovery.Ingredient(ingredient.key(), ingredient.name(), ingredient.family(),
					ingredient.tags(), ingredient.abilities(), ingredient.depth(), name, ingredient.stats(),
					ingredient.traits()));
		}
		return parents;
	}
	/**
	 * Movement axes and button states from a rider; the codec writes two floats and then three
	 * booleans, and the decoder must read them in that same order.
	 */
	public record Controls(float forward, float strafe, boolean primary, boolean secondary, boolean jump)
			implements CustomPacketPayload {
		public static final CustomPacketPayload.Type<Controls> ID =
				new CustomPacketPayload.Type<>(DrasaFen.id("controls"));
		public static final StreamCodec<RegistryFriendlyByteBuf, Controls> CODEC = CustomPacketPayload.codec(
				(value, buf) -> {
					buf.writeFloat(value.forward);
					buf.writeFloat(value.strafe);
					buf.writeBoolean(value.primary);
					buf.writeBoolean(value.secondary);
					buf.writeBoolean(value.jump);
				}, buf -> new Controls(buf.readFloat(), buf.readFloat(), buf.readBoolean(),
						buf.readBoolean(), buf.readBoolean()));
		@Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return ID; }
	}
	public record Request(String kind, String value, int page) implements CustomPacketPayload {
		public static final CustomPacketPayload.Type<Request> ID =
				new CustomPacketPayload.Type<>(DrasaFen.id("request"));
		public static final StreamCodec<RegistryFriendlyByteBuf, Request> CODEC = CustomPacketPayload.codec(
				(value, buf) -> {
					// The same limits apply on decode, so a kind over 32 characters or a value
					// over 512 characters fails to read.
					buf.writeUtf(value.kind, 32);
					buf.writeUtf(value.value, 512);
					buf.writeVarInt(value.page);
				}, buf -> new Request(buf.readUtf(32), buf.readUtf(512), buf.readVarInt()));
		@Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return ID; }
	}
	public record Response(String kind, String json) implements CustomPacketPayload {
		public static final CustomPacketPayload.Type<Response> ID =
				new CustomPacketPayload.Type<>(DrasaFen.id("response"));
		public static final StreamCodec<RegistryFriendlyByteBuf, Response> CODEC = CustomPacketPayload.codec(
				(value, buf) -> {
					buf.writeUtf(value.kind, 32);
					// Book pages and lineage trees can be large, so the JSON may be up to 262144
					// characters.
					buf.writeUtf(value.json, 262144);
				}, buf -> new Response(buf.readUtf(32), buf.readUtf(262144)));
		@Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return ID; }
	}
}
