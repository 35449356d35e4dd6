package dev.drasafen.client;

import dev.drasafen.game.SoloModes;

/** Accessor for the imagine mode chosen for a world. */
public interface WorldModeSelection {
	/**
	 * Read with no argument; the overload below sets the mode.
	 */
	SoloModes.Mode imagineMode();

	void imagineMode(SoloModes.Mode mode);
}
