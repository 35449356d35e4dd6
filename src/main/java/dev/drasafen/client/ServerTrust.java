package dev.drasafen.client;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.drasafen.DrasaFen;
import dev.drasafen.game.NativeApi;
import dev.drasafen.runtime.JavaPrograms;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;

/**
 * Consent to run AI-written client code from a remote server: effects, windows and animations of
 * generated items and world mods. On a non-singleplayer server the player is asked once; the answer is
 * remembered per address in <code>config/drasafen-trusted-servers.json</code> and passed on to
 * {@link JavaPrograms#trustRemote}.
 */
public final class ServerTrust {
	private static final Path FILE = FabricLoader.getInstance().getConfigDir()
			.resolve("drasafen-trusted-servers.json");
	/**
	 * Loaded lazily from the file, keyed by the normalised address.
	 */
	private static Map<String, Boolean> decisions;
	/**
	 * The one address waiting for a prompt. A later allowed call overwrites it.
	 */
	private static String asking;

	/**
	 * If the file cannot be read, the error is logged and the entries read so far are kept, so
	 * missing servers are asked again.
	 */
	private static synchronized Map<String, Boolean> decisions() {
		if (decisions == null) {
			decisions = new LinkedHashMap<>();
			try {
				if (Files.isRegularFile(FILE))
					for (var entry : JsonParser.parseString(Files.readString(FILE)).getAsJsonObject().entrySet())
						decisions.put(normal(entry.getKey()), entry.getValue().getAsBoolean());
			} catch (Exception exception) {
				DrasaFen.LOGGER.warn("Trusted servers file unreadable: {}", exception.toString());
			}
		}
		return decisions;
	}

	private static String normal(String address) {
		String lower = address.strip().toLowerCase(Locale.ROOT);
		// The default port is dropped so both spellings share one entry. For example, "
		// MyHost:25565" becomes "myhost".
		return lower.endsWith(":25565") ? lower.substring(0, lower.length() - ":25565".length()) : lower;
	}

	private static String address() {
		ServerData entry = Minecraft.getInstance().getCurrentServer();
		return entry == null ? null : normal(entry.ip);
	}

	/** The client may run the server's AI-written code: singleplayer, or a remembered "yes". */
	public static boolean allowed() {
		Minecraft client = Minecraft.getInstance();
		// Singleplayer is allowed without asking and without changing remote trust.
		if (client.hasSingleplayerServer()) return true;
		String address = address();
		if (address == null) return false;
		Boolean decided = decisions().get(address);
		// An undecided server counts as not allowed until the player answers.
		if (decided == null) asking = address; // ask the player once, when the screens calm down
		else JavaPrograms.trustRemote(decided);
		return decided != null && decided;
	}

	/** Ask for consent once the player is in the game and no other screen is open. */
	public static void tick() {
		Minecraft client = Minecraft.getInstance();
		String address = asking;
		// Waits until the player is in the game with no screen or overlay open.
		if (address == null || client.player == null || client.gui.screen() != null
				|| client.gui.overlay() != null) return;
		// Cleared before the checks, so the prompt fires at most once per request.
		asking = null;
		if (!address.equals(address()) || decisions().containsKey(address)) return; // stale or answered
		client.setScreenAndShow(new ConfirmScreen(yes -> {
			decide(address, yes);
			client.setScreenAndShow(null);
		}, Component.literal("Run this server's AI-written code?"),
				Component.literal(address + " sends Java code written by its AI: effects, windows and animations "
						+ "of generated items and world mods. It runs on your computer with the same rights as "
						+ "Minecraft. Trust only a server whose owner you know."),
				Component.literal("Trust this server"), Component.literal("Don't run it")));
	}

	private static void decide(String address, boolean trusted) {
		decisions().put(address, trusted);
		try {
			var json = new JsonObject();
			// The whole map is rewritten each time.
			decisions().forEach(json::addProperty);
			Files.createDirectories(FILE.getParent());
			Files.writeString(FILE, new GsonBuilder().setPrettyPrinting().create().toJson(json));
		} catch (Exception exception) {
			DrasaFen.LOGGER.warn("Trusted servers not saved: {}", exception.toString());
		}
		// Trust is applied even if saving failed.
		JavaPrograms.trustRemote(trusted);
		LocalPlayer player = Minecraft.getInstance().player;
		// Only a yes restarts the waiting rules.
		if (trusted) RemoteRules.retry();
		else if (player != null)
			NativeApi.message(player, Component.literal("Client code from " + address
					+ " stays off. Remove its line from config/drasafen-trusted-servers.json to be asked again."),
					false);
	}

	/** Per-server trust must not outlive the connection it was given for. */
	public static void disconnected() {
		asking = null;
		JavaPrograms.trustRemote(false);
	}

	private ServerTrust() {
	}
}
