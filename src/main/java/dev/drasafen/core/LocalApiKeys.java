package dev.drasafen.core;

/**
 * Reads a provider API key that another local tool has already saved, for the key import screen.
 * Nothing is read when this object is created: a key is only looked up after the player picks a
 * source on that screen, and it never leaves this computer except in requests to the provider
 * (see AISetup).
 */
public final class LocalApiKeys {
    public LocalApiKeys() {}
}
