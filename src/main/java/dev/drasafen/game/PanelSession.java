/*
 * Tracks one open panel: a random token, the last JSON encoding and a revision that rises only
 * when that encoding changes. An action is accepted only when its token and revision match the
 * latest state, no other action was taken in the same tick, and the panel allows it. A failed host
 * check closes the session for good.
 */
package dev.drasafen.game;

import dev.drasafen.runtime.Panel;

import java.util.UUID;

public final class PanelSession {
	private final String token = UUID.randomUUID().toString();
	private Panel panel;
	private String json;
	private long revision;
	/**
	 * Long.MIN_VALUE is never a real tick, so the first action always passes the same-tick check.
	 */
	private long lastAction = Long.MIN_VALUE;
	private boolean closed;

	public PanelSession(Panel panel) {
		update(panel);
	}

	public boolean update(Panel next) {
		if (closed) return false;
		String encoded = next.toJson();
		if (encoded.equals(json)) return false;
		panel = next.snapshot();
		json = encoded;
		revision++;
		return true;
	}

	public boolean accept(String token, long revision, String action, long tick, boolean hostValid) {
		if (!hostValid) closed = true;
		if (closed || !this.token.equals(token) || this.revision != revision || lastAction == tick
				|| !panel.allows(action)) return false;
		lastAction = tick;
		return true;
	}

	public void close() { closed = true; }
	public boolean closed() { return closed; }
	public String token() { return token; }
	public long revision() { return revision; }
	public String json() { return json; }
	public String linkTarget(String action) { return panel.linkTarget(action); }
	public String browserTarget(String action) { return panel.browserTarget(action); }
}
