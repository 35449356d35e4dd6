package dev.drasafen.game;

import dev.drasafen.DrasaFen;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import net.minecraft.server.MinecraftServer;

/** NPC replies, computed off the server thread.

Up to three replies are worked on at once, at most 40 are started per minute, and each host
has at most one reply pending. Results return on the server thread, where entity state is
touched. */
public final class NpcBrain {
	private NpcBrain() { }

	/**
	 * Daemon threads, so a pending reply does not keep the JVM alive at shutdown.
	 */
	private static final ExecutorService LANE = Executors.newFixedThreadPool(3, r -> {
		Thread t = new Thread(r, "DrasaFen-npc");
		t.setDaemon(true);
		return t;
	});
	/**
	 * Weak keys let a host that is gone leave the set. The map is synchronized because ask and the
	 * callbacks may run on different threads.
	 */
	private static final Set<Object> BUSY = Collections.newSetFromMap(Collections.synchronizedMap(new WeakHashMap<>()));
	/**
	 * Start times, in milliseconds, of replies begun in the last 60 s. Guarded by its own lock.
	 */
	private static final ArrayDeque<Long> RECENT = new ArrayDeque<>();

	/** Ask for a reply. {@code deliver} or {@code failed} runs on the server thread. False means
	nothing was started: this host is still waiting for a reply, or the per-minute limit was
	reached. */
	public static boolean ask(MinecraftServer server, Object host, String persona, String message,
			Consumer<String> deliver, Consumer<Throwable> failed) {
		if (persona == null || message == null || persona.length() > 6000 || message.length() > 3000)
			throw new IllegalArgumentException("ask: persona up to 6000 and message up to 3000 characters");
		synchronized (RECENT) {
			long now = System.currentTimeMillis();
			while (!RECENT.isEmpty() && now - RECENT.peekFirst() > 60_000) RECENT.pollFirst();
			// The limit is checked before BUSY.add, so a refused request never leaves the host
			// marked busy.
			if (RECENT.size() >= 40) return false;
			if (!BUSY.add(host)) return false;
			RECENT.addLast(now);
		}
		LANE.execute(() -> {
			try {
				String answer = GameServices.get(server).npcReply(persona, message);
				// BUSY is cleared just before the callback, so the callback may ask again for the
				// same host.
				server.execute(() -> {
					BUSY.remove(host);
					deliver.accept(answer);
				});
			} catch (Throwable error) {
				DrasaFen.LOGGER.warn("NPC reply failed: {}", error.toString());
				server.execute(() -> {
					BUSY.remove(host);
					failed.accept(error);
				});
			}
		});
		return true;
	}
}
